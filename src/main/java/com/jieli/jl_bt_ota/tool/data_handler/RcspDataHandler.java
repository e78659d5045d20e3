/*
 * Moves RCSP packets between the app and Bluetooth devices. Outgoing SendDataInfo is written
 * through IBtProxy with retries, and incoming bytes are split into packets, matched to pending
 * requests and dispatched. Sends, receives and timeout checks run on a private HandlerThread,
 * while callbacks are moved to the main thread. A request that expects a reply stays in
 * waitingList, with its command in commandCache, until a response with the same opCode, sequence
 * number and device arrives or its timeouts and resends run out. release() drops all pending work
 * and quits the worker thread.
 */
package com.jieli.jl_bt_ota.tool.data_handler;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.jieli.jl_bt_ota.interfaces.CommandCallback;
import com.jieli.jl_bt_ota.interfaces.bt.IBtProxy;
import com.jieli.jl_bt_ota.interfaces.command.OnDataHandlerListener;
import com.jieli.jl_bt_ota.model.OTAError;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.base.BasePacket;
import com.jieli.jl_bt_ota.model.base.BaseParameter;
import com.jieli.jl_bt_ota.model.base.CommandBase;
import com.jieli.jl_bt_ota.model.base.CommonResponse;
import com.jieli.jl_bt_ota.model.data.ReceivedDataInfo;
import com.jieli.jl_bt_ota.model.data.SendDataInfo;
import com.jieli.jl_bt_ota.tool.ParseHelper;
import com.jieli.jl_bt_ota.util.BluetoothUtil;
import com.jieli.jl_bt_ota.util.CHexConver;
import com.jieli.jl_bt_ota.util.CommonUtil;
import com.jieli.jl_bt_ota.util.JL_Log;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class RcspDataHandler implements IDataHandler {

    private final String tag = RcspDataHandler.class.getSimpleName();

    private final IBtProxy btProxy;
    private final OnDataHandlerListener listener;
    private final CommandCache commandCache;
    private final RcspParser parser;

    private final HandlerThread handlerThread;
    private final Handler workHandler;
    private final Handler mainHandler;

    /**
     * Last device-initiated command seen; handleCommand compares against it to drop an immediate
     * repeat.
     */
    private CommandBase lastCommand;

    /**
     * Requests sent with a reply expected that have not yet been answered. As a copy-on-write
     * list, it can be iterated while entries are added or removed without
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<SendDataInfo<?>> waitingList = new CopyOnWriteArrayList<>();

    public RcspDataHandler(IBtProxy btProxy, OnDataHandlerListener listener) {
        handlerThread = new HandlerThread(RcspDataHandler.class.getSimpleName());
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.btProxy = CommonUtil.checkNotNull(btProxy, "IBtProxy can not be null.");
        this.listener = listener;
        this.commandCache = new CommandCache();
        this.parser = new RcspParser();
        // The thread must be started before getLooper(), which returns null for a thread that is
        // not alive.
        this.handlerThread.start();
        // MessageCallback runs the Runnable held in each message's obj; this is how the delayed
        // TimeOutCheck messages run on the worker thread.
        this.workHandler = new Handler(handlerThread.getLooper(), new MessageCallback());
        JL_Log.i(tag, "init", this + "");
    }

    /**
     * These static methods give CallbackTask, DataTask, ErrorWriteTask and MessageCallback access
     * to this class's private members.
     */
    public static void notifyCommandResponse(CommandCallback callback, SendDataInfo info) {
        invokeCommandResponse(callback, info);
    }

    public static void sendInternal(RcspDataHandler handler, SendDataInfo info) {
        handler.sendData(info);
    }

    public static boolean runMessage(Message msg) {
        return runPostedRunnable(msg);
    }

    public static void notifyError(RcspDataHandler handler, CommandCallback callback, BaseError error, SendDataInfo info) {
        handler.deliverError(callback, error, info);
    }

    public static void processReceived(RcspDataHandler handler, ReceivedDataInfo info) {
        handler.handleReceived(info);
    }

    @Override
    public void addSendData(SendDataInfo<?> info) {
        // Sending is queued onto the worker thread, so sends, receives and timeout checks are
        // handled one at a time.
        workHandler.post(() -> sendData(info));
    }

    @Override
    public void addRecvData(ReceivedDataInfo recvData) {
        workHandler.post(() -> handleReceived(recvData));
    }

    @Override
    public void release() {
        // Removing all queued work and clearing waitingList means pending requests get neither a
        // response nor a timeout error after this.
        lastCommand = null;
        workHandler.removeCallbacksAndMessages(null);
        mainHandler.removeCallbacksAndMessages(null);
        commandCache.release();
        parser.release();
        waitingList.clear();
        if (!handlerThread.isInterrupted()) {
            handlerThread.quitSafely();
        }
        JL_Log.i(tag, "release", this + "");
    }

    private int getMessageWhat(SendDataInfo<?> info) {
        if (info == null) return Integer.MAX_VALUE;
        // Packs the sequence number above the opCode, so each pending request gets its own timeout
        // message id; for example, sn 2 and opCode 0x05 give 0x20005.
        return (info.getSn() << 16) | info.getOpCode();
    }

    /**
     * Returns false without writing when the packed data is empty or larger than the device's
     * receive MTU. Otherwise it calls writeData up to three times, sleeping 10 ms after each
     * failure.
     */
    private boolean sendWithRetry(SendDataInfo<?> info) {
        byte[] sendData = info.getSendData();
        if (sendData == null || sendData.length == 0) {
            JL_Log.i(tag, "sendData", "Failed to pack data.");
            return false;
        }
        int deviceReceiveMtu = info.getDeviceReceiveMtu();
        if (sendData.length > deviceReceiveMtu) {
            JL_Log.e(tag, "sendData", CommonUtil.formatString("Data size(%d) exceeds communication mtu(%d).", sendData.length, deviceReceiveMtu));
            return false;
        }
        int reTryCount = 0;
        boolean result = false;
        while (reTryCount < 3) {
            result = btProxy.writeData(info.getDevice(), sendData);
            if (result) {
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            reTryCount++;
        }
        JL_Log.i(tag, "sendData", result + "");
        return result;
    }

    private static boolean runPostedRunnable(Message msg) {
        if (msg.obj instanceof Runnable) {
            ((Runnable) msg.obj).run();
        }
        // Returning true marks the message handled even when obj is not a Runnable, so such
        // messages are consumed with no effect.
        return true;
    }

    /**
     * Runs on the worker thread. A failed write reports error 12290 to the request's callback. A
     * request that expects a reply is cached and given a timeout; one that does not is treated as
     * answered at once with status 0.
     */
    private void sendData(SendDataInfo<?> dataInfo) {
        boolean result = sendWithRetry(dataInfo);
        if (!result) {
            callError(dataInfo, OTAError.buildError(12290));
            return;
        }
        BluetoothDevice device = dataInfo.getDevice();
        JL_Log.d(tag, "TX", "device : " + device + ", " + dataInfo.getCommand());
        dataInfo.setSendTime(now());
        BasePacket packet = dataInfo.getBasePacket();
        if (packet.getHasResponse() == 1) {
            commandCache.putCommandBase(device, dataInfo.getCommand());
            // TimeOutCheck resends the same object, so this check keeps a resent request from
            // being listed twice.
            if (!waitingList.contains(dataInfo)) {
                waitingList.add(dataInfo);
            }
            int what = getMessageWhat(dataInfo);
            // Removing any earlier message with the same id first makes a resend restart the timer
            // rather than leave two timeout checks running.
            workHandler.removeMessages(what);
            workHandler.sendMessageDelayed(workHandler.obtainMessage(what, new TimeOutCheck(dataInfo)), dataInfo.getTimeoutMs());
        } else {
            dataInfo.getCommand().setStatus(0);
            notifyResponse(dataInfo);
        }
    }

    /**
     * Each parsed packet is either a command started by the device (type 1) or a response. A
     * response with no matching waiting request is logged and skipped. A matched response is
     * parsed into its cached command and delivered, then cleared from waitingList, the timeout
     * queue and the cache whether or not parsing succeeded.
     */
    private void handleReceived(ReceivedDataInfo data) {
        BluetoothDevice device = data.getDevice();
        byte[] rawData = data.getData();
        ArrayList<BasePacket> list = parser.findPacketData(data.getDeviceSendMtu(), rawData);
        if (list == null || list.isEmpty()) {
            JL_Log.w(tag, "addRecvData", "Not found Command. data : " + CHexConver.byte2HexStr(rawData));
            return;
        }
        for (BasePacket packet : list) {
            if (packet.getType() == 1) {//命令
                CommandBase command = ParseHelper.convert2Command(packet, null);
                handleCommand(device, command);
            } else {
                SendDataInfo<?> info = findWaitingInfo(device, packet);
                if (info == null) {
                    JL_Log.w(tag, "addRecvData", "Not found cache send data. " + packet);
                    continue;
                }
                CommandBase command = findCommand(device, packet);
                command = ParseHelper.convert2Command(packet, command);
                if (command == null) {
                    // A response that cannot be converted is reported as error 12293 on the
                    // waiting request.
                    callError(info, OTAError.buildError(12293).setOpCode(packet.getOpCode()));
                } else {
                    // The response reaches the listener through handleCommand before the request's
                    // callback is notified.
                    handleCommand(device, command);
                    info.setCommand(command);
                    notifyResponse(info);
                }
                waitingList.remove(info);
                workHandler.removeMessages(getMessageWhat(info));//清除超时任务
                removeCommandBase(device, packet.getOpCode(), packet.getOpCodeSn());
            }
        }
    }

    private CommandBase<?, ?> findCommand(BluetoothDevice device, BasePacket packet) {
        if (packet == null) return null;
        // Returns the command sent earlier with this opCode and sequence number to this device, so
        // the response can be parsed into it.
        return commandCache.getCommand(device, packet.getOpCode(), packet.getOpCodeSn());
    }

    private long now() {
        return System.currentTimeMillis();
    }

    private void removeCommandBase(BluetoothDevice device, int opCode, int opCodeSn) {
        commandCache.removeCommandBase(device, opCode, opCodeSn);
    }

    private SendDataInfo<?> findWaitingInfo(BluetoothDevice device, BasePacket packet) {
        // A match needs the command id to equal the packet's opCode, the same opCodeSn and an
        // equal device. Requests without a command are ignored, and the first match in list order
        // wins.
        if (waitingList.isEmpty() || packet == null) return null;
        for (SendDataInfo<?> waitingInfo : waitingList) {
            CommandBase<?, ?> locCommand = waitingInfo.getCommand();
            if (locCommand != null
                    && locCommand.getId() == packet.getOpCode()
                    && locCommand.getOpCodeSn() == packet.getOpCodeSn()) {
                if (!BluetoothUtil.deviceEquals(device, waitingInfo.getDevice())) continue;
                return waitingInfo;
            }
        }
        return null;
    }

    /**
     * Runs on the worker thread when a reply has not arrived within the request's timeout. While
     * reSendCount is below reSendMax, it increments the count and queues the same request again;
     * otherwise it drops the request and reports error 12295. With reSendMax 2, the request is
     * sent three times and the third timeout reports the error.
     */
    public class TimeOutCheck implements Runnable {
        private final SendDataInfo<?> sendInfo;

        public TimeOutCheck(SendDataInfo<?> dataInfo) {
            this.sendInfo = dataInfo;
            sendInfo.setSendTime(now());
        }

        @Override
        public void run() {
            int opCode = sendInfo.getOpCode();
            int sn = sendInfo.getSn();
            int reSendMax = sendInfo.getReSendMax();
            int reSendCount = sendInfo.getReSendCount();
            JL_Log.w(tag, "COMMAND TIMEOUT", CommonUtil.formatString("Waiting for reply command timeout. opCode : %s, sn : %s, reSendMax : %d,  reSendCount : %d.",
                    CommonUtil.formatInt(opCode), CommonUtil.formatInt(sn), reSendMax, reSendCount));
            if (reSendCount < reSendMax) {
                sendInfo.setReSendCount(reSendCount + 1);
                // addSendData posts the resend, and sendData then replaces this timeout with a
                // fresh one.
                addSendData(sendInfo);
            } else {
                waitingList.remove(sendInfo);
                removeCommandBase(sendInfo.getDevice(), opCode, sn);
                callError(sendInfo, OTAError.buildError(12295).setOpCode(opCode));
            }
        }
    }

    /**
     * Runs the task inline when already on the main thread and otherwise posts it there, so every
     * callback runs on the main thread; a null task is ignored.
     */
    private void runOnMain(Runnable run) {
        if (run == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            mainHandler.post(run);
        }
    }

    /**
     * Stamps the request's opCode and sequence number onto the error, replacing any opCode set
     * earlier, then delivers it on the main thread. A null request or error means nothing is
     * reported.
     */
    private void callError(SendDataInfo<?> dataInfo, BaseError error) {
        if (dataInfo == null) return;
        if (error == null) {
            JL_Log.d(tag, "callError", "error is null");
            return;
        }
        error.setOpCode(dataInfo.getOpCode()).setCmdSn(dataInfo.getSn());
        CommandCallback<?> callback = dataInfo.getCallback();
        JL_Log.w(tag, "callError", "device : " + dataInfo.getDevice() + ", " + error);
        runOnMain(() -> deliverError(callback, error, dataInfo));
    }

    /**
     * The request's callback hears the error first, then the listener with the request's device;
     * info must be non-null for the listener call.
     */
    private void deliverError(CommandCallback<?> callback, BaseError error, SendDataInfo<?> info) {
        if (callback != null) {
            callback.onErrCode(error);
        }
        if (listener != null) {
            listener.onRCSPError(info.getDevice(), error);
        }
    }

    /**
     * Only the request's callback is told, through a CallbackTask that ends in
     * invokeCommandResponse; a request without a callback gets no notification here.
     */
    private <C extends CommandBase<? extends BaseParameter, ? extends CommonResponse>> void notifyResponse(SendDataInfo<C> dataInfo) {
        if (dataInfo == null) return;
        CommandCallback<C> callback = dataInfo.getCallback();
        if (callback != null) {
            runOnMain(new CallbackTask(callback, dataInfo, CallbackTask.INVOKE_TYPE_RESPONSE));
        }
    }

    private static void invokeCommandResponse(CommandCallback callback, SendDataInfo<?> dataInfo) {
        callback.onCommandResponse(dataInfo.getCommand());
    }

    /**
     * A device-initiated command equal to lastCommand, as judged by CommandBase.equals, is
     * dropped; otherwise it becomes lastCommand. Responses skip this check, leave lastCommand
     * unchanged and always reach the listener.
     */
    private void handleCommand(BluetoothDevice device, CommandBase<?, ?> command) {
        if (command == null) return;
        JL_Log.d(tag, "RX", "device : " + device + ", " + command);
        if (!command.isResponseCmd()) {
            if (command.equals(lastCommand)) {
                JL_Log.w(tag, "RX", "Same as the previous command, skip this commands. opCode : " +
                        CommonUtil.formatInt(command.getId()) + ", sn : " + CommonUtil.formatInt(command.getOpCodeSn()));
                return;
            }
            lastCommand = command;
        }
        if (listener != null) {
            listener.onReceivedCmd(device, command);
        }
    }
}
