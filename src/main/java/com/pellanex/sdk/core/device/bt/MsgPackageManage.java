/*
 * Reassembles multi-frame BLE messages on a dedicated looper thread and answers the sender with
 * acknowledgement bitmaps. Incoming frames are grouped by message id, and each frame's sequence
 * number sets a "1" in a per-id flag array that is padded to whole bytes. Once frame 0 through
 * frameTotal have all arrived, the frames are sorted, their payloads are joined into the first
 * frame, and that frame is posted to the distribute handler with the command type as the message
 * code. Command 0x7F during a strip-width test is further accumulated across several completed
 * rounds before delivery. init must run and its thread must have started before frames or acks can
 * be posted.
 */
package com.pellanex.sdk.core.device.bt;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.pellanex.sdk.business.DebugLogger;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.asr.PrefixLogger;
import com.pellanex.sdk.core.device.bt.entity.BleData;
import com.pellanex.sdk.core.device.bt.entity.BleHeader;
import com.pellanex.sdk.core.device.bt.entity.BlePayload;
import com.pellanex.sdk.core.device.bt.http.StripWidthTestManage;
import com.pellanex.sdk.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class MsgPackageManage {
    private String TAG = "MsgPackageManage";
    private final int MSG_PACKAGEING = 1001;
    private final int MSG_FILE_SENDACK = 1002;
    private static MsgPackageManage instance;
    /**
     * Frames received so far for each message id, in arrival order. A duplicate sequence is stored
     * only once.
     */
    private HashMap<Integer, ArrayList<BleData>> packageMap = new HashMap<>();
    /**
     * Per-message-id receive flags, one "0" or "1" string per frame sequence, padded to a multiple
     * of 8. They feed sendAck and are not removed when a message completes.
     */
    private HashMap<Integer, String[]> pkgFlagMap = new HashMap<>();
    private MsgPackageLooperThread msgPackageLooperThread;
    /**
     * When set, the next frame of a known message with command 0x42 resets that message's flags
     * before it is recorded.
     */
    private boolean isSend4203 = false;
    private Handler mDistributeHandler;
    private Handler mPkgHandler;
    private final int msgTimeInterval = 60;
    private Handler mAckHandler;
    /**
     * Counts acks sent by mAckHandler, which keeps reposting the ack every 10 ms until this count
     * reaches 4.
     */
    private int ackSendNum = 0;


    /**
     * Frames still expected per message id: it starts at frameTotal + 1 and drops by one for each
     * frame after the first.
     */
    private HashMap<Integer, Integer> pkgSizeMap = new HashMap<>();

    public MsgPackageManage() {

    }

    /**
     * Lazily created shared instance. The constructor is also public, so other instances can still
     * be built directly.
     */
    public static MsgPackageManage getInstance() {
        if (instance == null) {
            instance = new MsgPackageManage();
        }
        return instance;
    }

    /**
     * Builds the ack as a hex string: the command type as one byte, then "0000", then one byte for
     * each group of 8 receive flags. For example, cmdType 0x42 with 16 flags gives "42" + "0000" +
     * two bitmap bytes.
     */
    private void sendAck(int cmdType, String[] ackFlag, int id) {
        LogUtils.f(TAG, "sendAck--sendAck--" + cmdType + "-ackFlag-" + +ackFlag.length + "--id--" + id);
        StringBuffer ackStrSend = new StringBuffer();
        ackStrSend.append(ByteTools.byteArrToHex(ByteTools.int2Bytes(cmdType, 1)));
        ackStrSend.append("0000");
        StringBuffer binaryStringBuffer = new StringBuffer();
        for (int i = 0; i < ackFlag.length; i++) {
            binaryStringBuffer.append(ackFlag[i]);
            // Emits a byte after flags 7, 15, 23 and so on. Flags in a trailing partial group
            // would be dropped, but newAckFlack always pads the array to a multiple of 8.
            if (i != 0 && (i + 1) % 8 == 0) {
                // Reverses the 8 collected flags, so the group's last flag comes first in the bit
                // string handed to bitToByte.
                binaryStringBuffer.reverse();
                LogUtils.f(TAG, "distributeBleData--，进行ackFlag赋值--" + binaryStringBuffer.toString());
                ackStrSend.append(ByteTools.byteToHex(ByteTools.bitToByte(binaryStringBuffer.toString())));
                binaryStringBuffer.delete(0, binaryStringBuffer.length());
            }

        }
        AckQueue.getInstance().addAck(ackStrSend.toString(),id);
    }

    /**
     * Drops all partial messages and their flags. pkgSizeMap and stripWidthList are left as they
     * are.
     */
    public void clear() {
        packageMap.clear();
        pkgFlagMap.clear();
    }

    /**
     * Payload bytes from completed 0x7F messages, accumulated during a strip-width test until a
     * delivery round ends.
     */
    private byte[] stripWidthList;

    /**
     * Hands a frame to the looper thread (code 1001, the same as MSG_PACKAGEING), so all
     * reassembly state is touched on that single thread. mPkgHandler is only set after the thread
     * has run.
     */
    public void handlePackageMsg(BleData bleData) {
        Message msg0 = new Message();
        msg0.obj = bleData;
        msg0.what = 1001;
        mPkgHandler.sendMessage(msg0);
    }

    /**
     * Each call replaces the handler that receives finished messages. The worker thread is created
     * and started only on the first call.
     */
    public void init(Handler mBleHandler) {
        mDistributeHandler = mBleHandler;
        LogUtils.f(TAG, "mDistributeHandler---" + mDistributeHandler);
        if (msgPackageLooperThread == null) {
            msgPackageLooperThread = new MsgPackageLooperThread("MsgPackageLooperThread");
            // 启动工作线程
            msgPackageLooperThread.start();
        }
    }

    public class MsgPackageLooperThread extends HandlerThread {
        public MsgPackageLooperThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            // The looper is prepared here on the worker thread, so both handlers below are created
            // with the no-argument Handler constructor and bind to this thread's looper.
            Looper.prepare();
            // Sends the ack carried in the message and, while ackSendNum is below 4, schedules the
            // same ack again 10 ms later.
            mAckHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == MSG_FILE_SENDACK) {
                        LogUtils.w(TAG, "接收完成，发送ack");
                        ackSendNum++;
                        String[] ackFlag = (String[]) msg.obj;
                        int cmdType = msg.arg1;
                        int id = msg.arg2;
                        LogUtils.f(TAG, "handle--ack--" + ackSendNum);
                        sendAck(cmdType, ackFlag, id);
                        if (ackSendNum < 4) {
                            Message msg0 = new Message();
                            msg0.what = MSG_FILE_SENDACK;
                            msg0.obj = ackFlag;
                            msg0.arg1 = cmdType;
                            msg0.arg2 = id;
                            mAckHandler.sendMessageDelayed(msg0, 10);
                        }
                    }
                }
            };
            // Reassembly step for one frame: the first frame of a msgId starts a new entry, and
            // later frames are checked, flagged, stored and, once the set is complete, joined and
            // delivered.
            mPkgHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    BleData bleDataMsgTemp = null;
                    BlePayload blePayload = null;
                    BleHeader blueHeader = null;
                    try {
                        bleDataMsgTemp = (BleData) msg.obj;
                        if (bleDataMsgTemp != null) {
                            blePayload = bleDataMsgTemp.getBlePayload();
                            blueHeader = bleDataMsgTemp.getHeader();
                        }
                    } catch (Exception e) {
                    }
                    if (msg.what == MSG_PACKAGEING) {
                        LogUtils.f(TAG, "distributeBleData--需要组包");
                        BleHeader header = bleDataMsgTemp.getHeader();
                        // Each new frame cancels any ack repeats still pending from an earlier
                        // message.
                        mAckHandler.removeMessages(MSG_FILE_SENDACK);
                        if (packageMap.containsKey(header.getMsgId())) {
                            ArrayList<BleData> dataArrayList = packageMap.get(header.getMsgId());
                            // The command type comes from the first stored frame. The list can be
                            // empty after a strip-width round reset, and then the current frame's
                            // type is used.
                            int cmdType = dataArrayList.isEmpty() ? bleDataMsgTemp.getBlePayload().getCmdType() : dataArrayList.get(0).getBlePayload().getCmdType();
                            if (isSend4203) {
                                if (cmdType == 0x42) {
                                    isSend4203 = false;
                                    newAckFlack(header.getMsgId(), header.getFrameTotal());
                                }
                            }
                            String[] ackFlag = pkgFlagMap.get(header.getMsgId());
                            // A sequence that falls outside the flag array is discarded before any
                            // state changes.
                            if (header.getFrameSeq() >= ackFlag.length) {
                                LogUtils.f(TAG, "数据 seq大于tol --拒绝处理--" + ByteTools.byteArrToHex(blePayload.getDatas()));
                                return;
                            }

                            // The duplicate check must read the flag before it is set, so the
                            // frame is recorded once but the ack logic still runs.
                            boolean isDuplicate = "1".equals(ackFlag[header.getFrameSeq()]);
                            ackFlag[header.getFrameSeq()] = "1";

                            int allNum = pkgSizeMap.get(header.getMsgId());
                            --allNum;
                            pkgSizeMap.put(header.getMsgId(), allNum);

                            // Only sequences up to frameTotal are processed. A frame with a higher
                            // sequence is logged and nothing more.
                            if (header.getFrameTotal() >= header.getFrameSeq()) {
                                LogUtils.f(TAG, "distributeBleData--处理 分包数据");
                                //最后一包数据
                                boolean ackSend = false;
                                // Arrival of the last sequence number triggers an ack even if
                                // earlier frames are missing. The bitmap then shows the sender
                                // which frames are absent.
                                if (header.getFrameSeq() == header.getFrameTotal()) {
                                    LogUtils.f(TAG, "distributeBleData--组包完成，进行消息处理 并进行ack回复");
                                    sendAck(cmdType, ackFlag, header.getMsgId());
                                    ackSend = true;
                                }
                                if (!isDuplicate) {
                                    dataArrayList.add(bleDataMsgTemp);
                                }
                                packageMap.put(header.getMsgId(), dataArrayList);
                                // The message is complete when the list holds frameTotal + 1
                                // frames. For example, frameTotal 2 needs sequences 0, 1 and 2.
                                if (dataArrayList.size() == header.getFrameTotal() + 1) {
                                    if (!ackSend) {
                                        sendAck(cmdType, ackFlag, header.getMsgId());
                                    }
                                    // Frames may arrive out of order, so they are sorted by
                                    // sequence before their payloads are joined.
                                    Collections.sort(dataArrayList, new Comparator<BleData>() {
                                        @Override
                                        public int compare(BleData o1, BleData o2) {
                                            return o1.getHeader().getFrameSeq() - o2.getHeader().getFrameSeq();
                                        }
                                    });
                                    LogUtils.f(TAG, "组包数据收取完成--dataArrayList--" + dataArrayList.size());
                                    BleData bleData = dataArrayList.get(0);
                                    BlePayload packageBle = bleData.getBlePayload();
                                    byte[] packageBleDatas = packageBle.getDatas();
                                    // The payloads of frames 1..n are appended in order to frame
                                    // 0's data, and frame 0 then carries the whole message.
                                    for (int i = 1; i < dataArrayList.size(); i++) {
                                        BleData bleData1 = dataArrayList.get(i);
                                        byte[] tempBuf = bleData1.getBlePayload().getDatas();
                                        packageBleDatas = ByteTools.addBytes(packageBleDatas, tempBuf);
                                    }
                                    LogUtils.f(TAG, "组包完成--" + packageBleDatas.length);
                                    packageBle.setDatas(packageBleDatas);
                                    bleData.setBlePayload(packageBle);

                                    //如果是带宽测试
                                    if (packageBle.getCmdType() == 0x7F && StripWidthTestManage.getInstance().getStripWidthTest() != null) {
                                        if (stripWidthList == null) {
                                            stripWidthList = packageBle.getDatas();
                                        } else {
                                            stripWidthList = ByteTools.addBytes(stripWidthList, packageBle.getDatas());
                                        }
                                        DebugLogger.appendAndLog(new StringBuilder("CMD_CUSTOM_DATA--stripWidthList--"), stripWidthList.length, TAG);
                                        // While the accumulated length is below the test's upLenth
                                        // and above the device memory, the round is reset to
                                        // receive more. Otherwise the accumulated bytes are
                                        // delivered and the buffer is cleared.
                                        if (stripWidthList.length < StripWidthTestManage.getInstance().getStripWidthTest().getUpLenth() && stripWidthList.length > BtMsgReceiverHandler.getInstance().getBleDeviceInfo().getDeviceMemory()) {

                                            LogUtils.f(TAG, "CMD_CUSTOM_DATA还未接收完成--但已接收88组数据--重置ack-");
                                            // The packageMap entry stays with an empty list and
                                            // fresh flags, so the next round under the same msgId
                                            // goes through the known-message branch.
                                            dataArrayList.clear();
                                            newAckFlack(header.getMsgId(), header.getFrameTotal());
                                        } else {
                                            LogUtils.f(TAG, "CMD_CUSTOM_DATA已接收完一组数据");
                                            packageBle.setDatas(stripWidthList);
                                            packageOver(bleData);
                                            stripWidthList = null;
                                        }

                                    } else {
                                        packageOver(bleData);
                                    }
                                }
                            } else {
                                LogUtils.f(TAG, "distributeBleData--msgId相同，但是cmdType不同--不做处理");
                            }
                        } else {
                            LogUtils.f(TAG, "distributeBleData--第一次收到该msgId的分包");

                            // The first frame is stored without any range check. Its flag is set
                            // only if its sequence fits the newly created array, and pkgSizeMap is
                            // not decremented for it.
                            ArrayList<BleData> dataArrayList = new ArrayList<>();
                            dataArrayList.add(bleDataMsgTemp);
                            packageMap.put(header.getMsgId(), dataArrayList);
                            newAckFlack(header.getMsgId(), header.getFrameTotal());
                            String[] firstAckFlag = pkgFlagMap.get(header.getMsgId());
                            if (header.getFrameSeq() < firstAckFlag.length) {
                                firstAckFlag[header.getFrameSeq()] = "1";
                            }

                            // A 0x7F frame with data type 1 that opens a new message id starts the
                            // strip-width test's receiving phase for that id.
                            if (blePayload.getCmdType() == 0x7F
                                    && blePayload.getDataType() == 1) {
                                StripWidthTestManage.getInstance().startReciverData(blueHeader.getMsgId());
                            }
                        }
                    }
                }
            };
            Looper.loop();
        }
    }
    /**
     * Presetting ackSendNum to 3 makes mAckHandler send this ack exactly once: the count becomes 4
     * and no repeat is scheduled.
     */
    private void handleAck(String[] ackFlag, int cmdType, int id) {
        mAckHandler.removeMessages(MSG_FILE_SENDACK);
        ackSendNum = 3;
        Message msg0 = new Message();
        msg0.what = MSG_FILE_SENDACK;
        msg0.obj = ackFlag;
        msg0.arg1 = cmdType;
        msg0.arg2 = id;
        mAckHandler.sendMessage(msg0);
    }

    /**
     * Rounds the flag count up to a multiple of 8 so that sendAck emits whole bytes. For example,
     * frameTotal 9 gives 10 frames and 16 flags. Calling it again replaces any flags and remaining
     * count already stored for the id.
     */
    private void newAckFlack(int msgId, int frameTotal) {
        int length = frameTotal + 1;
        int length2 = (length) % 8;
        if (length2 != 0) {
            length2 = length + 8 - length2;
        } else {
            length2 = length;
        }
        String[] ackFlag = new String[length2];
        for (int i = 0; i < length2; i++) {
            ackFlag[i] = "0";
        }
       PrefixLogger.logWithIndex("新建ackflag--", length2, TAG);
        pkgFlagMap.put(msgId, ackFlag);
        pkgSizeMap.put(msgId, length);
    }

    /**
     * Delivers the finished message with what set to its command type, then forgets the frame list
     * for that id. Flags and the remaining count stay in their maps.
     */
    private void packageOver(BleData bleData) {
        Message message = new Message();
        message.what = bleData.getBlePayload().getCmdType();
        message.obj = bleData;
        mDistributeHandler.sendMessage(message);
        packageMap.remove(bleData.getHeader().getMsgId());
    }
}
