/*
 * Moves received Bluetooth data and outgoing commands through two background threads. Public add
 * calls post each item to the WorkThread looper, which forwards it into the DataHandlerThread
 * queue. That thread drains the queue into a received list and a send list, parses received bytes
 * into packets, matches responses to waiting commands by opcode and sequence number, handles
 * timeouts and resends, and writes the next unsent command through the IBtProxy. Command callbacks
 * and error reports are posted to the main-thread Handler, and a TimerThread wakes the data thread
 * every 500 ms while commands await responses.
 */
package com.jieli.jl_bt_ota.tool.data_handler;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.jieli.jl_bt_ota.interfaces.CommandCallback;
import com.jieli.jl_bt_ota.interfaces.bt.IBtProxy;
import com.jieli.jl_bt_ota.interfaces.command.OnDataHandlerListener;
import com.jieli.jl_bt_ota.model.OTAError;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.base.BasePacket;
import com.jieli.jl_bt_ota.model.base.BaseParameter;
import com.jieli.jl_bt_ota.model.base.CommandBase;
import com.jieli.jl_bt_ota.model.base.CommonResponse;
import com.jieli.jl_bt_ota.model.data.DataInfo;
import com.jieli.jl_bt_ota.model.data.ReceivedDataInfo;
import com.jieli.jl_bt_ota.model.data.SendDataInfo;
import com.jieli.jl_bt_ota.tool.ParseHelper;
import com.jieli.jl_bt_ota.util.CHexConver;
import com.jieli.jl_bt_ota.util.CommonUtil;
import com.jieli.jl_bt_ota.util.JL_Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 数据处理类(数据接收与解析、检查响应结果、更新状态)
 */
@Deprecated
public class DataHandler implements IDataHandler {
    private static final String TAG = "DataHandler";
    /**
     * Bound to the main looper. Command callbacks and error reports go through it to reach callers
     * on the main thread, but onReceivedCmd is called directly on the data thread.
     */
    private final Handler mainHandler;
    private final IBtProxy btProxy;
    /**
     * Looked up by device, opcode and sequence number when packets are converted to commands; its
     * entries are removed once a response is handled or a command times out.
     */
    private final CommandCache commandCache;
    private final OnDataHandlerListener dataListener;
    /**
     * Set to null by the data thread itself when its run loop exits, which is what lets
     * ensureThreads create a new one.
     */
    private DataHandlerThread dataHandlerThread;
    /**
     * Cleared by quitWorkThread, so the next add call builds and starts a fresh work thread.
     */
    private WorkThread workThread;

    /**
     * 获取数据处理线程
     * @return 数据处理线程
     */
    public static DataHandlerThread getDataHandlerThread(DataHandler handler) {
        // Static accessors like this one let the inner thread classes reach the outer fields. This
        // result is null between the data thread exiting and ensureThreads creating a new one, so
        // callers check it first.
        return handler.dataHandlerThread;
    }

    /**
     * 设置数据处理线程
     * @param handler 实例
     * @param dataHandlerThread 数据处理线程
     * @return 实例
     */
    public static DataHandlerThread setDataHandlerThread(DataHandler handler, DataHandlerThread dataHandlerThread) {
        // In the shown code, only the exiting data thread calls this, and it passes null.
        handler.dataHandlerThread = dataHandlerThread;
        return handler.dataHandlerThread;
    }

    /**
     * 获得命令缓存
     * @return 命令缓存
     */
    public static CommandCache getCommandCache(DataHandler handler) {
        return handler.commandCache;
    }

    /**
     * 获取蓝牙代理
     * @return 蓝牙代理
     */
    public static IBtProxy getBtProxy(DataHandler handler) {
        return handler.btProxy;
    }

    /**
     * 获取主线程Handler
     * @return 主线程Handler
     */
    public static Handler getMainHandler(DataHandler handler) {
        return handler.mainHandler;
    }

    /**
     * 获得数据处理监听器
     * @param handler 数据处理
     * @return 监听器
     */
    public static OnDataHandlerListener getDataListener(DataHandler handler) {
        return handler.dataListener;
    }

    /**
     * The proxy must be non-null, while the listener may be null because every use checks it
     * first. Both threads start here, so items can be added right after construction.
     */
    public DataHandler(IBtProxy btProxy, OnDataHandlerListener listener) {
        this.btProxy = CommonUtil.checkNotNull(btProxy, "IBtProxy can not be null.");
        this.dataListener = listener;
        this.commandCache = new CommandCache();
        this.mainHandler = new Handler(Looper.getMainLooper());
        ensureThreads();
    }

    /**
     * Delivery is asynchronous: the item is posted to the work looper and only later placed in the
     * data thread's queue. After release, this call rebuilds the threads.
     */
    @Override
    public void addRecvData(ReceivedDataInfo dataInfo) {
        if (workThread == null) {
            ensureThreads();
        }
        workThread.tryToAddRecvData(dataInfo);
    }

    @Override
    public void addSendData(SendDataInfo<?> dataInfo) {
        if (workThread == null) {
            ensureThreads();
        }
        workThread.tryToAddSendData(dataInfo);
    }

    /**
     * Stopping is asynchronous. The data thread leaves its loop once it sees running cleared, then
     * discards every pending received chunk and queued command without calling any callback.
     */
    @Override
    public void release() {
        JL_Log.e(TAG, "release", "");
        stopThreads();
    }

    /**
     * TimerThread reports its own thread id through this, so the owner can tell whether a
     * finishing timer is still the current one.
     */
    public interface ThreadStateListener {
        void onStart(long threadId);

        void onFinish(long threadId);
    }

    /**
     * Creates the work thread only when the field is null, then starts it. Its looper is prepared
     * on the new thread, which is why WorkThread also builds its Handler lazily.
     */
    private void startWorkThread() {
        if (workThread == null) {
            workThread = new WorkThread("Work_Thread");
        }
        workThread.start();
    }

    /**
     * The data thread is only signalled here; it finishes its current pass before exiting.
     */
    private void stopThreads() {
        if (dataHandlerThread != null) {
            dataHandlerThread.stopThread();
        }
        quitWorkThread();
    }

    private void quitWorkThread() {
        if (workThread != null) {
            // quitSafely still handles messages already due, so items posted just before release
            // are forwarded before the looper ends.
            workThread.quitSafely();
            workThread = null;
        }
    }

    private void ensureThreads() {
        // The work thread is started together with a new data thread; if the data thread
        // still exists, a missing work thread is recreated on its own.
        if (dataHandlerThread == null) {
            dataHandlerThread = new DataHandlerThread();
            dataHandlerThread.start();
            startWorkThread();
        } else if (workThread == null) {
            startWorkThread();
        }
    }

    /**
     * A looper thread at background priority. It hands items from caller threads to the data
     * thread one at a time, so callers never touch the data thread's queue directly.
     */
    public class WorkThread extends HandlerThread implements Handler.Callback {
        /**
         * Both message kinds end up in the same data queue. The data thread later tells them apart
         * by DataInfo type, not by this code.
         */
        private static final int MSG_SEND_DATA = 1;
        private static final int MSG_RECV_DATA = 2;
        /**
         * Created by whichever path runs first. getLooper blocks until the looper is prepared, so
         * the lazy creation in the add methods also works right after start.
         */
        private Handler workHandler;

        public WorkThread(String name) {
            super(name, Process.THREAD_PRIORITY_BACKGROUND);
        }

        public Handler getWorkHandler() {
            if (null == workHandler) {
                workHandler = new Handler(getLooper(), this);
            }
            return workHandler;
        }

        /**
         * Replaces any handler made earlier by the add methods. Both target the same looper and
         * callback, so messages sent through the older one still arrive.
         */
        @Override
        public void onLooperPrepared() {
            super.onLooperPrepared();
            workHandler = new Handler(getLooper(), this);
        }

        /**
         * Called from the caller's thread. obtainMessage takes a Message from the shared pool
         * instead of allocating one.
         */
        public void tryToAddRecvData(DataInfo data) {
            if (workHandler == null) {
                workHandler = new Handler(getLooper(), this);
            }
            Message msg = workHandler.obtainMessage();
            msg.what = MSG_RECV_DATA;
            msg.obj = data;
            workHandler.sendMessage(msg);
        }

        public void tryToAddSendData(DataInfo data) {
            if (workHandler == null) {
                workHandler = new Handler(getLooper(), this);
            }
            Message msg = workHandler.obtainMessage();
            msg.what = MSG_SEND_DATA;
            msg.obj = data;
            workHandler.sendMessage(msg);
        }

        /**
         * Returning false lets the Handler's own handleMessage run afterwards, which does nothing
         * for a plain Handler.
         */
        @Override
        public boolean handleMessage(Message msg) {
            DataInfo data;

            switch (msg.what) {
                case MSG_RECV_DATA:
                    data = (DataInfo) msg.obj;
                    // If the data thread has exited, the field is null and the item is dropped.
                    // Null received items are dropped here, while null send items are forwarded
                    // and then rejected by offerData.
                    if (getDataHandlerThread(DataHandler.this) != null && data != null) {
                        getDataHandlerThread(DataHandler.this).tryToAddRecvData(data);
                    }
                    break;
                case MSG_SEND_DATA:
                    data = (DataInfo) msg.obj;
                    if (getDataHandlerThread(DataHandler.this) != null) {
                        getDataHandlerThread(DataHandler.this).tryToAddSendData(data);
                    }
                    break;
            }
            return false;
        }
    }

    /**
     * 数据处理线程(数据收发)
     */
    public class DataHandlerThread extends Thread {
        private final String tag = DataHandlerThread.class.getSimpleName();
        /**
         * Cleared by stopThread. The loop checks it once per item or wake-up.
         */
        private volatile boolean running;

        /**
         * An inbox filled from the work thread. It is also the monitor the run loop waits on, so
         * wakeUp must hold its lock to notify.
         */
        private final LinkedBlockingQueue<DataInfo> dataQueue;
        /**
         * Raw received chunks stay here until ParseHelper finds at least one packet in them.
         * Chunks that yield none are kept and parsed again on later passes.
         */
        private final CopyOnWriteArrayList<ReceivedDataInfo> receivedList;
        /**
         * Commands in the order they were added. An entry's isSend flag splits it into unsent
         * (next to write) or waiting for a response. An entry leaves on a response, a failure, a
         * final timeout, or right after a send that expects no reply.
         */
        private final CopyOnWriteArrayList<SendDataInfo<?>> sendList;
        /**
         * Created on demand by startTimer and cleared by the timer's own onFinish callback.
         */
        private TimerThread timerThread;


        public DataHandlerThread() {
            super("DataHandlerThread");
            this.dataQueue = new LinkedBlockingQueue<>();
            this.receivedList = new CopyOnWriteArrayList<>();
            this.sendList = new CopyOnWriteArrayList<>();
        }

        /**
         * Holds dataQueue's monitor for the whole loop and gives it up only inside wait(). Each
         * pass either moves one queued item into a list and dispatches, or, if the queue is empty,
         * dispatches (which still checks timeouts) and then sleeps. A single pass writes at most
         * one packet.
         */
        @Override
        public void run() {
            synchronized (dataQueue) {
                while (running) {
                    if (dataQueue.isEmpty()) {
                        // Set before dispatchNext and wait, so a wakeUp racing with this pass can
                        // see that a notify is needed.
                        waiting = true;
                        dispatchNext();
                        JL_Log.d(TAG, tag, "Thread is waiting...");
                        try {
                            // The wait has no timeout. Progress depends on offerData, stopThread
                            // or TimerThread ticks calling wakeUp.
                            dataQueue.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        waiting = false;
                        DataInfo data = dataQueue.poll();
                        enqueue(data);
                        dispatchNext();
                    }
                }
            }
            // After the loop ends, all lists are dropped without notifying callbacks. Clearing the
            // outer field last lets ensureThreads create a fresh thread.
            JL_Log.e(TAG, tag, "exit...");
            receivedList.clear();
            sendList.clear();
            dataQueue.clear();
            running = false;
            stopTimer();
            setDataHandlerThread(DataHandler.this, null);
        }

        /**
         * running must be true before super.start, or the loop in run could exit at once.
         */
        @Override
        public synchronized void start() {
            running = true;
            super.start();
            JL_Log.i(TAG, tag, "start....");
        }

        /**
         * wakeUp only notifies when the thread is waiting. A busy thread sees running cleared at
         * its next loop check instead.
         */
        public void stopThread() {
            JL_Log.w(TAG, tag, "stopThread");
            running = false;
            wakeUp();
        }

        /**
         * Read once without the lock so wakeUp skips locking while the thread is busy, then read
         * again under the lock before notifying.
         */
        private volatile boolean waiting;

        public static void wakeUpThread(DataHandlerThread dataHandlerThread) {
            dataHandlerThread.wakeUp();
        }

        private void wakeUp() {
            if (waiting) {
                synchronized (dataQueue) {
                    if (waiting) {
                        JL_Log.i(TAG, "wakeUpThread", "notifyAll");
                        dataQueue.notifyAll();
                    }
                }
            }
        }

        /**
         * Used when a response matches a waiting command but cannot be converted into a command.
         */
        public static void reportSendError(CommandCallback<?> callback, SendDataInfo<?> dataInfo) {
            notifySendError(callback, dataInfo);

        }

        /**
         * Builds an OTAError carrying the command's opcode and sequence number and passes it to
         * the callback only. The listener is not told, unlike in reportCommandError. With no
         * callback, nothing happens.
         */
        private static void notifySendError(CommandCallback<?> callback, SendDataInfo<?> dataInfo) {
            if (callback != null) {
                callback.onErrCode(OTAError.buildError(12293)
                        .setOpCode(dataInfo.getOpCode())
                        .setCmdSn(dataInfo.getSn()));
            }
        }

        /**
         * Used through failSend when packing, size or write checks fail. The error goes to both
         * the callback and the listener.
         */
        private void reportCommandError(SendDataInfo<?> dataInfo, CommandCallback<?> callback) {
            BaseError error = OTAError.buildError(12290)
                    .setOpCode(dataInfo.getOpCode())
                    .setCmdSn(dataInfo.getSn());
            if (callback != null) {
                callback.onErrCode(error);
            }
            if (getDataListener(DataHandler.this) != null) {
                getDataListener(DataHandler.this).onRCSPError(dataInfo.getDevice(), error);
            }
        }

        public static void notifyCommandResponse(CommandCallback<?> callback, SendDataInfo<?> dataInfo) {
            deliverCommandResponse(callback, dataInfo);
        }

        /**
         * For commands that expect no reply, the callback receives null instead of a command once
         * the write succeeds.
         */
        private static void notifyEmptyResponse(CommandCallback<?> callback) {
            callback.onCommandResponse(null);
        }

        /**
         * The raw callback type accepts whatever command checkResponses stored on the info with
         * setCommand.
         */
        private static void deliverCommandResponse(CommandCallback callback, SendDataInfo<?> dataInfo) {
            callback.onCommandResponse(dataInfo.getCommand());
        }

        public void tryToAddRecvData(DataInfo data) {
            boolean result = offerData(data);
            JL_Log.d(TAG, "tryToAddRecvData", result + ",isWaiting = " + waiting);
        }

        public void tryToAddSendData(DataInfo dataInfo) {
            boolean result = offerData(dataInfo);
            JL_Log.d(TAG, "tryToAddSendData", result + ",isWaiting = " + waiting);
        }

        /**
         * Null items are rejected. The queue is created without a capacity, so offer normally
         * succeeds at once; it fails only if interrupted during the wait.
         */
        private boolean offerData(DataInfo data) {
            boolean offer = false;
            if (data != null) {
                try {
                    offer = dataQueue.offer(data, 3, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            // The data thread is woken only when an item was actually queued.
            if (offer) {
                wakeUp();
                return true;
            }
            return false;
        }

        private void enqueue(DataInfo data) {
            if (data == null) return;
            // Type 1 marks received data. Any other type is cast to SendDataInfo and queued for
            // sending.
            if (data.getType() == 1) {
                receivedList.add((ReceivedDataInfo) data);
                wakeUp();
            } else {
                sendList.add((SendDataInfo<?>) data);
            }
        }

        /**
         * Received data is handled first, so responses can complete waiting commands before the
         * next write. While commands are waiting, the 500 ms timer keeps waking the thread so
         * timeouts are checked even when no traffic arrives.
         */
        private void dispatchNext() {
            handleReceived();
            SendDataInfo<?> sendDataInfo = nextUnsent();
            if (sendDataInfo == null) {
                if (!getWaitingSendList().isEmpty()) {
                    startTimer(500);
                } else {
                    stopTimer();
                }
                return;
            }
            //发送数据
            sendPacket(sendDataInfo);
        }

        private void sendPacket(SendDataInfo<?> dataInfo) {
            byte[] bytes = dataInfo.getSendData();
            // Empty or missing packed data fails the command at once, without any write attempt.
            if (bytes == null || bytes.length == 0) {
                JL_Log.i(TAG, "sendData", "pack data error.");
                failSend(dataInfo);
                return;
            }
            int sendMtu = dataInfo.getDeviceReceiveMtu();
            JL_Log.i(TAG, "sendData", "data : [" + CHexConver.byte2HexStr(bytes) + "], sendMtu = " + sendMtu);
            // Data may exceed the device MTU by up to 8 bytes. For example, with an MTU of 20, 28
            // bytes pass and 29 bytes fail.
            if (bytes.length > sendMtu + 8) {
                JL_Log.e(TAG, "sendData", "data over communication mtu [" + sendMtu + "] limit.");
                failSend(dataInfo);
                return;
            }
            boolean success = false;
            int count = 0;
            // Up to three writes are tried, with a 10 ms sleep after each failure, including the
            // last. A device that never accepts data delays this thread about 30 ms before
            // failSend.
            while (count < 3) {
                success = getBtProxy(DataHandler.this).writeData(dataInfo.getDevice(), bytes);
                if (success) {
                    break;
                }
                count++;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            JL_Log.i(TAG, "sendData", success + "");
            if (!success) {
                failSend(dataInfo);
                return;
            }
            // Commands that expect a response are marked sent and stamped, so they join the
            // waiting list and their timeout counts from this moment. A resend stamps the time
            // again.
            if (dataInfo.getBasePacket().getHasResponse() == 1) {
                dataInfo.setSend(true);
                dataInfo.setSendTime(Calendar.getInstance().getTimeInMillis());
            } else {
                // Commands without a response are completed here: the callback is notified through
                // the main handler and the entry leaves sendList.
                CommandCallback<?> callback = dataInfo.getCallback();
                if (callback != null) {
                    getMainHandler(DataHandler.this).post(() -> notifyEmptyResponse(callback));
                }
                // 发出无响应数据的命令，从发送队列中直接删除
                sendList.remove(dataInfo);
            }
        }

        /**
         * Each buffered chunk is parsed with its device's send MTU. Chunks that yield packets are
         * removed afterwards. Type 1 packets are commands sent by the device and go to the
         * listener; all others are collected as responses for checkResponses.
         */
        private void handleReceived() {
            ArrayList<BasePacket> rspList = new ArrayList<>();
            if (!receivedList.isEmpty()) {
                ArrayList<DataInfo> matchList = new ArrayList<>();
                for (ReceivedDataInfo receivedDataInfo : receivedList) {
                    BluetoothDevice device = receivedDataInfo.getDevice();
                    ArrayList<BasePacket> packetList = ParseHelper.findPacketData(device, receivedDataInfo.getDeviceSendMtu(), receivedDataInfo.getData());
                    if (packetList == null || packetList.isEmpty()) {
                        continue;
                    }
                    matchList.add(receivedDataInfo);
                    for (BasePacket basePacket : packetList) {
                        if (basePacket.getType() == 1) {
                            // A cached command with the same opcode and sequence number, if any,
                            // serves as the template for conversion.
                            CommandBase<?, ?> findCmd = findCommand(device, basePacket);
                            CommandBase<?, ?> newCmd = ParseHelper.convert2Command(basePacket, findCmd);
                            if (newCmd == null) continue;
                            if (getDataListener(DataHandler.this) != null) {
                                getDataListener(DataHandler.this).onReceivedCmd(device, newCmd);
                            }
                        } else {
                            rspList.add(basePacket);
                        }
                    }
                }
                if (!matchList.isEmpty()) {
                    receivedList.removeAll(matchList);
                }
                checkResponses(rspList);
            } else {
                // With nothing received, checkResponses still checks waiting commands for
                // timeouts.
                checkResponses(null);
            }
        }

        /**
         * Each response completes the first waiting command with the same opcode and sequence
         * number; responses that match nothing are ignored. Then every waiting command not
         * completed is checked against its timeout.
         */
        private void checkResponses(ArrayList<BasePacket> responseList) {
            if (responseList == null) responseList = new ArrayList<>();
            ArrayList<SendDataInfo<?>> waitList = getWaitingSendList();
            if (waitList.isEmpty()) return;
            JL_Log.d(TAG, "checkHaveResponseList", "waitList size : " + waitList.size());
            ArrayList<SendDataInfo<?>> completed = new ArrayList<>();
            long time = Calendar.getInstance().getTimeInMillis();
            for (BasePacket response : responseList) {
                if (response == null) continue;
                for (SendDataInfo info : waitList) {
                    if (info.getOpCode() == response.getOpCode() && info.getSn() == response.getOpCodeSn()) {
                        CommandBase<?, ?> findCmd = findCommand(info.getDevice(), response);
                        CommandBase<?, ?> newCmd = ParseHelper.convert2Command(response, findCmd);
                        CommandCallback<?> callback = info.getCallback();
                        JL_Log.d(TAG, "checkHaveResponseList", "callback command -> " + newCmd);
                        // The cached command is removed even when conversion fails, because the
                        // entry is completed either way.
                        removeCommand(info.getDevice(), info.getOpCode(), info.getSn());//处理了响应命令，从缓存中删除对应的原始命令
                        //通知调用者发出的命令已收到响应的回调
                        if (newCmd == null) {
                            // A failed conversion reports an error to the callback only, on the
                            // main thread.
                            getMainHandler(DataHandler.this).post(() -> reportSendError(callback, info));
                        } else {
                            info.setCommand(newCmd);
                            postCommandResponse(info);
                        }
                        completed.add(info);
                        break;
                    }
                }
            }
            for (SendDataInfo<?> info : waitList) {
                if (completed.contains(info)) continue;
                // Timeouts below 500 ms are raised to 500 and saved on the info. For example, 200
                // becomes 500, so a send at time T times out only after T+500.
                if (info.getTimeoutMs() < 500) {//排除特殊情况
                    info.setTimeoutMs(500);
                }
                if (time - info.getSendTime() <= info.getTimeoutMs()) {
                    continue;
                }
                //已超时
                int resendCount = info.getReSendCount();
                //超过一定次数就提示失败
                JL_Log.e(TAG, "checkHaveResponseList", "wait for response timeout !!! reSend count : " + resendCount + ", data : " + info);
                // Below 3, each timeout adds one to the count and clears isSend, so nextUnsent
                // picks the entry again. For example, at count 2 a timeout makes it 3 and resends;
                // the next timeout then fails the command.
                if (resendCount >= 3) {
                    JL_Log.e(TAG, "checkHaveResponseList", "retry count over time, callbackTimeOutError.");
                    failWithTimeout(info);
                    completed.add(info);
                } else {
                    info.setReSendCount(resendCount + 1);
                    info.setSend(false);
                }
            }
            // Completed and finally failed entries leave sendList together, after both loops have
            // read the snapshot.
            if (!completed.isEmpty()) {
                sendList.removeAll(completed);
            }
        }

        // ****************************** 命令数据缓存处理相关方法 ****************************************************

        /**
         * 获取已发送、等待响应的数据列表
         * @return 等待响应的数据列表
         */
        private ArrayList<SendDataInfo<?>> getWaitingSendList() {
            // Returns a new list of entries flagged as sent. Iterating the copy-on-write list
            // works on a snapshot, so later removals do not disturb callers.
            if (sendList.isEmpty()) return new ArrayList<>();
            ArrayList<SendDataInfo<?>> waitList = new ArrayList<>();
            for (SendDataInfo<?> sendDataInfo : sendList) {
                if (sendDataInfo.isSend()) {
                    waitList.add(sendDataInfo);
                }
            }
            return waitList;
        }

        /**
         * 获得下一个未发送的数据
         * @return 未发送的数据
         */
        private SendDataInfo<?> nextUnsent() {
            // Returns the first unsent entry in list order. A resent command keeps its position,
            // so it goes out before commands added after it.
            if (sendList.isEmpty()) return null;
            for (SendDataInfo<?> item : sendList) {
                if (!item.isSend()) {
                    return item;
                }
            }
            return null;
        }

        // ****************************** 命令数据缓存处理相关方法 ****************************************************

        private <C extends CommandBase<? extends BaseParameter, ? extends CommonResponse>> void postCommandResponse(SendDataInfo<C> info) {
            // The response is delivered on the main thread. A null info or a missing callback
            // means nothing is posted.
            if (info == null) return;
            CommandCallback<C> callback = info.getCallback();
            if (callback != null) {
                getMainHandler(DataHandler.this).post(() -> notifyCommandResponse(callback, info));
            }
        }

        /**
         * The cached command is removed on the data thread, while the error is reported later on
         * the main thread.
         */
        private void failWithTimeout(SendDataInfo<?> info) {
            if (info == null) return;
            CommandCallback<?> callback = info.getCallback();
            removeCommand(info.getDevice(), info.getOpCode(), info.getSn());//超时从缓存清除
            getMainHandler(DataHandler.this).post(() -> reportRcspError(info, callback));
        }

        /**
         * The error goes to both the callback and the listener, carrying the command's opcode and
         * sequence number.
         */
        private void reportRcspError(SendDataInfo<?> info, CommandCallback<?> callback) {
            BaseError error = OTAError.buildError(12295)
                    .setOpCode(info.getOpCode())
                    .setCmdSn(info.getSn());
            if (callback != null) {
                callback.onErrCode(error);
            }
            if (getDataListener(DataHandler.this) != null) {
                getDataListener(DataHandler.this).onRCSPError(info.getDevice(), error);
            }
        }

        /**
         * The entry leaves sendList at once, so it is never retried. Unlike a timeout, this path
         * does not touch the command cache.
         */
        private void failSend(SendDataInfo<?> data) {
            if (data == null) return;
            sendList.remove(data);
            CommandCallback<?> callback = data.getCallback();
            getMainHandler(DataHandler.this).post(() -> reportCommandError(data, callback));
        }

        /**
         * A null packet yields null, which convert2Command then receives as its template.
         */
        private CommandBase<?, ?> findCommand(BluetoothDevice device, BasePacket basePacket) {
            if (basePacket == null) return null;
            return getCommandCache(DataHandler.this).getCommand(device, basePacket.getOpCode(), basePacket.getOpCodeSn());
        }

        private void removeCommand(BluetoothDevice device, int opCode, int opCodeSn) {
            getCommandCache(DataHandler.this).removeCommandBase(device, opCode, opCodeSn);
        }

        // ****************************** Timer操作方法 ****************************************************

        private void startTimer(int intervalMs) {
            // A new timer is created only when none exists. A cancelled timer that has not yet
            // finished its current sleep is revived by setting running back to true. Once a timer
            // exits, its onFinish clears the field, so the next call creates a new one.
            if (timerThread == null) {
                timerThread = new TimerThread(intervalMs, new ThreadStateListener() {
                    @Override
                    public void onStart(long threadId) {
                        //do nothing
                    }

                    @Override
                    public void onFinish(long threadId) {
                        // The id check stops an old timer that is just finishing from clearing the
                        // field after a newer timer has replaced it.
                        if (getTimerThread(DataHandlerThread.this) != null
                                && getTimerThread(DataHandlerThread.this).getId() == threadId) {
                            setTimerThread(DataHandlerThread.this, null);
                        }
                    }
                });
                timerThread.start();
            } else {
                if (!TimerThread.isRunning(timerThread)) {
                    TimerThread.setRunning(timerThread, true);
                }
            }
        }

        /**
         * cancel only clears the flag. The timer ends after its current sleep, up to one interval
         * later, and then reports onFinish.
         */
        private void stopTimer() {
            if (timerThread != null && TimerThread.isRunning(timerThread)) {
                JL_Log.i(TAG, "stopTimer", "");
                timerThread.cancel();
            }
        }

        public static TimerThread getTimerThread(DataHandlerThread dataHandlerThread) {
            return dataHandlerThread.timerThread;
        }

        public static TimerThread setTimerThread(DataHandlerThread dataHandlerThread, TimerThread timerThread) {
            dataHandlerThread.timerThread = timerThread;
            return timerThread;
        }
    }

    /**
     * 计时线程
     */
    public class TimerThread extends Thread {
        private final String tag = "TimerThread";
        private volatile boolean running;
        /**
         * Sleep between ticks; startTimer always passes 500 ms.
         */
        private final long intervalMs;
        private final ThreadStateListener listener;

        public TimerThread(long intervalMs, ThreadStateListener listener) {
            super("TimerThread");
            this.intervalMs = intervalMs;
            this.listener = listener;
        }

        /**
         * After each interval the timer wakes the data thread so it re-checks timeouts and sends
         * pending resends. It stops when running is cleared or the data thread is gone.
         */
        @Override
        public void run() {
            while (running) {
                try {
                    Thread.sleep(intervalMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // A null field means the data thread has exited, so the timer ends instead of
                // waking it.
                if (getDataHandlerThread(DataHandler.this) == null) {
                    break;
                }
                DataHandlerThread.wakeUpThread(getDataHandlerThread(DataHandler.this));
            }
            running = false;
            JL_Log.w(TAG, tag, "end....id : " + getId());
            if (listener != null) {
                listener.onFinish(getId());
            }
        }

        /**
         * running is set before super.start so the loop runs at least once. onStart is reported on
         * the caller's thread after the timer thread has started.
         */
        @Override
        public synchronized void start() {
            running = true;
            super.start();
            JL_Log.w(TAG, tag, " start.... id : " + getId());
            if (listener != null) {
                listener.onStart(getId());
            }
        }

        public synchronized void cancel() {
            running = false;
        }

        /**
         * Returns the value just set, which the shown callers ignore.
         */
        public static boolean setRunning(TimerThread timerThread, boolean running) {
            timerThread.running = running;
            return timerThread.running;
        }

        public static boolean isRunning(TimerThread timerThread) {
            return timerThread.running;
        }
    }
}
