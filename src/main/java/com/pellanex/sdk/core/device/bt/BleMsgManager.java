/*
 * Frames outgoing Bluetooth messages, queues them, and hands the finished byte arrays to an
 * IBtMsgCallback from one looper thread. A payload below the MTU limit becomes a single frame in
 * msgList, and each MSG_CHECKSENDMSG pass sends one entry from that list. A longer payload is cut
 * into indexed frames in msgSplitList, which MSG_CHECKSLPITSENDMSG sends as a timed burst. Each
 * message's frames are also kept in msgListMap, so a device ack that lists missing frames can
 * trigger MSG_RESEND. The init handshake repeats an auth request once per second until initSuccess
 * or the retry limit, and until then the request and answer senders drop every command type except
 * 79 and 96. The text-sync methods build timestamped text frames, split long text into chunks and
 * pass each frame to BleMsgSender.
 */
package com.pellanex.sdk.core.device.bt;


import app.link.SdkManager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.pellanex.sdk.business.BusinessLogger;
import com.pellanex.sdk.business.DebugLogger;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.asr.BleMsgSender;
import com.pellanex.sdk.core.asr.PrefixLogger;
import com.pellanex.sdk.core.device.bt.api.IBtMsgCallback;
import com.pellanex.sdk.core.device.bt.api.IOnBtInitStateListener;
import com.pellanex.sdk.core.device.bt.entity.BleFileDataAck;
import com.pellanex.sdk.core.device.bt.http.StripWidthTestManage;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.utils.LogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Used as a process-wide singleton through getInstance; its fields are shared by callers' threads
 * and the looper thread.
 */
public class BleMsgManager {

    private static final String TAG = "BleMsgManager";

    /**
     * Message codes for mSendMsgHandle; every case is handled on MsgLooperThread, so posted work
     * runs one message at a time in post order.
     */
    private final int MSG_SEND = 101;
    private final int MSG_CHECKSENDMSG = 102;
    private final int MSG_CHECKSLPITSENDMSG = 105;
    private final int MSG_SENDSPLIT_TIMEOUT = 106;
    private final int MSG_SENDINIT = 107;
    private final int MSG_RESEND = 108;
    private final int INIT_TIMEOUT = 109;
    /**
     * Created inside MsgLooperThread.run and bound to that thread's Looper; it is null until run
     * has executed, and closeAllTask is the only method that checks for that.
     */
    private Handler mSendMsgHandle;
    private static BleMsgManager sInstance;
    // Filled by the senders' threads and drained by the looper thread, so the list is synchronized.
    private java.util.List<byte[]> msgList = java.util.Collections.synchronizedList(new ArrayList<>());
    /**
     * Pause in milliseconds after each frame of a burst; with the default 6, a 10-frame burst
     * holds the looper thread for at least 60 ms.
     */
    private int msgInterval = 6;
    private IOnBtInitStateListener mInitStateListener;
    /**
     * Counts MSG_SENDINIT rounds. Because it starts at -1, the first handshake after construction
     * sends 11 requests (counter -1 through 9) before failing, while later runs start from 0 and
     * send 10.
     */
    private int sendInitNum = -1;
    /**
     * Gate for the request and answer senders: until it is true they drop every command type
     * except 79 and 96.
     */
    public boolean btInitSuccess = false;
    /**
     * Command type used for the init auth request; its default 0x4F is 79, one of the two types
     * allowed before init succeeds, and closeAllTask restores it.
     */
    public static int sBaseCmdAppDeviceAuth = 0x4F;

    /**
     * 异步发送消息
     */
    private ArrayList<byte[]> msgSplitList = new ArrayList<>();

    private MsgLooperThread msgLooperThread;
    /**
     * Index into msgSplitMap of the page now being sent; MSG_RESEND advances it when an ack
     * reports no missing frames.
     */
    private int msgSendPage = 0;

    /**
     * Maps a page index to that page's frames, filled by fillData for paged sends.
     */
    private HashMap<Integer,ArrayList<byte[]>> msgSplitMap = new HashMap<>();
    /**
     * Maps a page index to the message id fillData gave that page, so the page's frames can be
     * found again in msgListMap under that id.
     */
    private HashMap<Integer,Integer> splitIdMap = new HashMap<>();
    /**
     * Maps a message id to its full frame list. MSG_RESEND reads it to pick the frames an ack
     * marks missing, and an id absent here makes the ack only log.
     */
    private HashMap<Integer,ArrayList<byte[]>> msgListMap = new HashMap<>();
    /**
     * True from the moment a burst is queued until its frames have been handed to the callback;
     * MSG_RESEND is ignored while it is set.
     */
    private boolean isSplitSend = false;
    /**
     * Frame size in bytes; setMsgMtu caps it at 515, and every split size below is derived from
     * it.
     */
    private int msgMtu = 498;

    /**
     * Last issued message id, advanced by addMsgId and kept within 0..0xffff.
     */
    private int msgId = 0;

    /**
     * Receiver of finished frames; every send site checks it for null and drops the frame when it
     * is.
     */
    private IBtMsgCallback mIBtMsgCallback;

    /**
     * Bundle key under which init messages carry their target device.
     */
    public static final String KEY_BLUETOOTH_DEVICE = "BluetoothDeviceBean";

    /**
     * Volatile because callers write it while the looper thread reads it through
     * resolveInitCallbackDevice.
     */
    private volatile BluetoothDeviceBean mLastInitTargetDevice;

    public static boolean FEATURE_IS_SYNC_TEXT = false;
    /**
     * Makes initTextSplitNum compute textSplitNum once per process, so later MTU changes do not
     * alter it.
     */
    private static boolean isTextSplitNumInited = false;
    /**
     * Maximum characters per text-sync chunk; 48 applies only until initTextSplitNum has run, and
     * every text-sync entry point calls that first.
     */
    private static int textSplitNum = 16*3;


    /**
     * Starts the looper thread at construction; mSendMsgHandle is assigned asynchronously on that
     * thread once run executes.
     */
    public BleMsgManager() {
        
        LogUtils.debug(TAG,"-----BleMsgManager---creat--" + msgLooperThread);
        if (null == msgLooperThread) {
            msgLooperThread = new MsgLooperThread();
            msgLooperThread.start();
        }
    }

    /**
     * Lazily creates the shared instance under a class lock, checking null again inside the lock
     * so two racing callers still build only one.
     */
    public static BleMsgManager getInstance() {
        if (null == sInstance) {
            synchronized (BleMsgManager.class) {
                if (null == sInstance) {
                    sInstance = new BleMsgManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Stores the callback that receives every frame, and a later call replaces it. The looper
     * thread is started only when none exists.
     */
    public void init(IBtMsgCallback mIBtMsgCallback2) {
        LogUtils.debug(TAG,"-----BleMsgManager---init--" + msgLooperThread);
        if (null == msgLooperThread) {
            msgLooperThread = new MsgLooperThread();
            msgLooperThread.start();
        }

        mIBtMsgCallback = mIBtMsgCallback2;
    }

    /**
     * Advances the shared id and wraps it: after 0xffff the next id is 0, e.g. 65535, then 0, then
     * 1. It is not synchronized itself; the senders here call it while holding this object's lock.
     */
    public int addMsgId(){
        msgId++;
        if (msgId > 0xffff) {
            msgId = 0;
        }
        return msgId;
    }

    /**
     * 关闭所有的任务
     */
    public void closeAllTask() {
        // Resets handshake and id state first, so afterwards every non-auth request is dropped
        // until init succeeds again.
        btInitSuccess = false;
        sendInitNum = 0;
        sBaseCmdAppDeviceAuth = 0x4f;
        msgId = 0;
        // Drops unsent single frames, stored resend lists and any burst not yet taken by the
        // looper thread; a burst already running keeps going because it sends from its own copy.
        msgList.clear();
        msgListMap.clear();
        synchronized (msgSplitList) { msgSplitList.clear(); }
        isSplitSend = false;
        // Without a handler only the field reset applies.
        if (null == mSendMsgHandle) {
            return;
        }
        mSendMsgHandle.removeMessages(MSG_SEND);
        mSendMsgHandle.removeMessages(MSG_CHECKSLPITSENDMSG);
        mSendMsgHandle.removeMessages(MSG_CHECKSENDMSG);
        // removeCallbacksAndMessages(null) removes every pending message, including init retries
        // and resend requests.
        mSendMsgHandle.removeCallbacksAndMessages(null);
    }

    /**
     * Restarts draining msgList if frames are waiting; removing any pending pass first keeps a
     * single MSG_CHECKSENDMSG in the queue.
     */
    public void continueSendMsg(){
        LogUtils.debug(TAG,"continueSendMsg----");
        if (msgList.size() > 0) {
            mSendMsgHandle.removeMessages(MSG_CHECKSENDMSG);
            mSendMsgHandle.sendEmptyMessage(MSG_CHECKSENDMSG);
        }
    }

    /**
     * Only stores the listener that is told about init success or failure; it sends nothing, so
     * sendInit or getDeviceInit must still start the handshake.
     */
    public void sendDeviceInit(IOnBtInitStateListener listener) {
        this.mInitStateListener = listener;
    }

    /**
     * Picks the device reported to the init listener: the given one, else the last init target,
     * else the master device from ConnectedDeviceManager. A message built without a device, or
     * sendInit called with null, reaches the fallbacks.
     */
    private BluetoothDeviceBean resolveInitCallbackDevice(BluetoothDeviceBean tcpDevice) {
        if (tcpDevice != null) {
            return tcpDevice;
        }
        if (mLastInitTargetDevice != null) {
            return mLastInitTargetDevice;
        }
        return ConnectedDeviceManager.getInstance().getMasterDevice();
    }

    /**
     * Cancels any pending init round and posts one at once. The device travels in the message
     * bundle, and each retry copies that bundle, so every round addresses the same device.
     * sendInitNum is not reset here, so the existing count continues.
     */
    public void sendInit(BluetoothDeviceBean tcpDevice){
        mLastInitTargetDevice = tcpDevice;
        mSendMsgHandle.removeMessages(INIT_TIMEOUT);
        mSendMsgHandle.removeMessages(MSG_SENDINIT);
        Message msg = mSendMsgHandle.obtainMessage(MSG_SENDINIT);
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_BLUETOOTH_DEVICE, tcpDevice);
        msg.setData(bundle);
        mSendMsgHandle.sendMessage(msg);
    }

    /**
     * Sends a fixed three-byte payload with the auth command type, then schedules the MSG_SENDINIT
     * loop to start 6 seconds later unless initSuccess cancels it first. Because it goes through
     * sendRequestMsgNoEncryption2, the request is dropped before init succeeds unless the auth
     * type is 79 or 96.
     */
    public void getDeviceInit(BluetoothDeviceBean tcpDevice){
        mLastInitTargetDevice = tcpDevice;
        byte[] msg = ByteTools.hexToByteArr("F10000");
        getInstance().sendRequestMsgNoEncryption2(tcpDevice, sBaseCmdAppDeviceAuth, msg);
        mSendMsgHandle.removeMessages(INIT_TIMEOUT);
        Message msg2 = mSendMsgHandle.obtainMessage(MSG_SENDINIT);
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_BLUETOOTH_DEVICE, tcpDevice);
        msg2.setData(bundle);
        mSendMsgHandle.sendMessageDelayed(msg2, 6*1000);
    }

    /**
     * Caps the size at 515: a request for 600 stores 515, while 200 is stored as is. Text chunking
     * ignores any later change once initTextSplitNum has run.
     */
    public void setMsgMtu(int msgMtu) {
        PrefixLogger.logWithIndex("BleMsgManager setMsgMtu---",msgMtu,TAG);
        this.msgMtu = msgMtu > 515 ? 515 : msgMtu;
    }

    public int getMsgMtu(){
        DebugLogger.logWithValue(new StringBuilder("BleMsgManager getMsgMtu---"), msgMtu, TAG);
        return this.msgMtu;
    }


    /**
     * Owns the Looper on which every handler case runs, so the queues are drained one message at a
     * time; a case that sleeps delays every later case.
     */
    public class MsgLooperThread extends Thread {

        private MsgLooperThread() {
        }

        public void run() {
            Looper.prepare();
            // The no-argument Handler binds to the Looper that Looper.prepare has just created on
            // this thread.
            mSendMsgHandle = new Handler() {
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Messages created with new Message() return an empty bundle here, so
                    // MSG_SEND, bursts and resend acks see a null device, and toSend receives null
                    // for them.
                    Bundle bundle = msg.getData();
                    BluetoothDeviceBean tcpDevice = null;
                    if (bundle != null) {
                        tcpDevice = (BluetoothDeviceBean) bundle.getSerializable(KEY_BLUETOOTH_DEVICE);
                    }
                    switch (msg.what) {
                        case MSG_SEND:
                            byte[] sendMsg = (byte[]) msg.obj;
                            if (null != sendMsg) {
                                LogUtils.debug(TAG,"MSG_SEND---" + ByteTools.byteArrToHex(sendMsg));
                                if (null != mIBtMsgCallback) {
                                    mIBtMsgCallback.toSend(tcpDevice, sendMsg);
                                }
                            }
                            break;
                        // Moves the oldest frame into a MSG_SEND posted ahead of the next pass, so
                        // frames leave in FIFO order and other queued messages can run between two
                        // frames.
                        case MSG_CHECKSENDMSG:
                            if (msgList.size() > 0) {
                                Message smsg = new Message();
                                smsg.what = MSG_SEND;
                                smsg.obj = msgList.get(0);
                                mSendMsgHandle.sendMessage(smsg);
                                msgList.remove(0);
                            }
                            LogUtils.debug(TAG,"MSG_CHECKSENDMSG---" + msgList.size());
                            // Re-posts itself while frames remain, so each pass handles one frame;
                            // removing first keeps at most one pass pending.
                            if (msgList.size() > 0) {
                                mSendMsgHandle.removeMessages(MSG_CHECKSENDMSG);
                                mSendMsgHandle.sendEmptyMessage(MSG_CHECKSENDMSG);
                            } else {
                                mSendMsgHandle.removeMessages(MSG_CHECKSENDMSG);
                            }
                            break;
                        case MSG_CHECKSLPITSENDMSG:
                            // Each burst arms a 5-second MSG_SENDSPLIT_TIMEOUT, whose case only
                            // logs, and a new burst moves that deadline.
                            mSendMsgHandle.removeMessages(MSG_SENDSPLIT_TIMEOUT);
                            mSendMsgHandle.sendEmptyMessageDelayed(MSG_SENDSPLIT_TIMEOUT, 5000);
                            LogUtils.info(TAG,"msgInterval---" + msgInterval + "--size--" + msgSplitList.size());
                            int msgSendSize = -1;
                            ArrayList<byte[]> burstList;
                            // Copies and clears the shared list under its lock, so producers can
                            // append the next frames while this burst is sent from the copy.
                            synchronized (msgSplitList) {
                                burstList = new ArrayList<>(msgSplitList);
                                msgSplitList.clear();
                            }
                            // An empty copy, e.g. after closeAllTask cleared the list, sends
                            // nothing and leaves isSplitSend as it was.
                            if (burstList.size() > 0) {
                                // Takes the queued frames out of msgSplitList and sends them back
                                // to back with msgInterval ms between them, then ends split mode
                                // so MSG_RESEND is honoured again.
                                do {
                                    // The counter starts at -1 and is pre-incremented, so it walks
                                    // indexes 0..size-1: with 3 frames it sends 0, 1 and 2, and
                                    // sleeps after each one, the last included.
                                    msgSendSize++;
                                    if (null != mIBtMsgCallback) {
                                        mIBtMsgCallback.toSend(tcpDevice, burstList.get(msgSendSize));
                                    }
                                    if (msgSendSize < burstList.size()) {
                                        try {
                                            Thread.sleep(msgInterval);
                                        } catch (InterruptedException e) {
                                            // An interrupt during the pause is rethrown unchecked.
                                            // This ends handleMessage and leaves isSplitSend true
                                            // and the rest of the burst unsent.
                                            throw new RuntimeException(e);
                                        }
                                    }

                                } while (msgSendSize < (burstList.size() - 1));
                                isSplitSend = false;
                                LogUtils.debug(TAG,"msgSendSize---" + (msgSendSize+1));

                            }
                            break;
                        case MSG_SENDSPLIT_TIMEOUT:
                            LogUtils.debug(TAG,"MSG_SENDSPLIT_TIMEOUT");
                            break;
                        case MSG_SENDINIT:
                            boolean isInitSuccess = btInitSuccess;
                            LogUtils.debug(TAG,"---MSG_SENDINIT---" + isInitSuccess);
                            // Sends one auth request per second while the counter is below 10. At
                            // 10 it reports failure to the listener and resets the counter to 0.
                            if (sendInitNum < 10) {
                                sendInitNum++;
                                // Command type 96 gets a different two-byte payload from every
                                // other auth type.
                                if ( BleMsgManager.sBaseCmdAppDeviceAuth == 96){
                                    sendRequestMsgNoEncryption(tcpDevice, sBaseCmdAppDeviceAuth, ByteTools.hexToByteArr("0100"));
                                }else {
                                    sendRequestMsgNoEncryption(tcpDevice, sBaseCmdAppDeviceAuth, ByteTools.hexToByteArr("0000"));
                                }
                                mSendMsgHandle.removeMessages(MSG_SENDINIT);
                                // The retry keeps the message's device.
                                Message retry = mSendMsgHandle.obtainMessage(MSG_SENDINIT);
                                retry.setData(bundle);
                                mSendMsgHandle.sendMessageDelayed(retry, 1000);
                            } else {
                                if (null != mInitStateListener) {
                                    mInitStateListener.onFail(resolveInitCallbackDevice(tcpDevice));
                                }
                                LogUtils.debug(TAG,"---init fail---");
                                mSendMsgHandle.removeMessages(MSG_SENDINIT);
                                sendInitNum = 0;
                            }
                            break;
                        case MSG_RESEND:
                            // Ignored while a burst is pending, so an ack cannot queue frames on
                            // top of one already scheduled; such an ack is dropped, not deferred.
                            if (!isSplitSend) {
                                int msgIdKey = msg.arg1;
                                BleFileDataAck ack = (BleFileDataAck) msg.obj;
                                // Each ack string covers eight frames: a '0' at position j of
                                // string i marks frame i*8+j as missing. For ["11011111", "0"],
                                // frames 2 and 8 are resent if the stored list is long enough, and
                                // a non-digit character makes Integer.parseInt throw.
                                ArrayList<String> lost = ack.getAckFlag();
                                if (msgListMap.containsKey(msgIdKey)) {
                                    ArrayList<byte[]> resendMsgList = new ArrayList<>();
                                    ArrayList<byte[]> mMsgList = (ArrayList<byte[]>) msgListMap.get(msgIdKey);
                                    LogUtils.debug(TAG,"resendMsg---resendMsgList---");
                                    boolean needResend = false;
                                    for (int i = 0; i < lost.size(); i++) {
                                        char[] chars = lost.get(i).toCharArray();
                                        for (int j = 0; j < chars.length; j++) {
                                            int index = Integer.parseInt("" + chars[j]);
                                            if (index == 0) {
                                                int real = i*8+j;
                                                // Positions past the stored frame count are skipped,
                                                // so extra bits in the last string do nothing.
                                                if (mMsgList != null && real <  mMsgList.size()) {
                                                    LogUtils.debug(TAG,"resendMsg---index---" + real);
                                                    needResend = true;
                                                    resendMsgList.add(mMsgList.get(real));
                                                }
                                            }
                                        }
                                    }
                                    LogUtils.debug(TAG,"resendMsg---resendMsgList---" + mMsgList.size());
                                    // The missing frames are resent alone as a new burst and
                                    // msgSendPage stays put, so the next ack for this id judges
                                    // the same page again.
                                    if (needResend) {
                                        isSplitSend = true;
                                        synchronized (msgSplitList) { msgSplitList.addAll(resendMsgList); }
                                        mSendMsgHandle.removeMessages(MSG_CHECKSLPITSENDMSG);
                                        mSendMsgHandle.sendEmptyMessage(MSG_CHECKSLPITSENDMSG);
                                    }else {
                                        LogUtils.debug(TAG,"resendMsg---无需重发--" + msgSendPage);
                                        // A complete page is confirmed to the device before the
                                        // next page is queued, and the 3 ms sleep blocks the
                                        // looper thread between the two.
                                        sendAckrsp(tcpDevice,ack,msgIdKey);
                                        try {
                                            Thread.sleep(3);
                                        } catch (InterruptedException e) {
                                            throw new RuntimeException(e);
                                        }
                                        // fillData numbers pages 0, 1, 2, ..., so incrementing
                                        // msgSendPage selects the next one. The new page's frames
                                        // are stored under the id fillData gave it, so that page's
                                        // acks find them.
                                        msgSendPage++;
                                        if (msgSplitMap.containsKey(msgSendPage)){
                                            LogUtils.debug(TAG, "resendMsg---无需重发--111" );
                                            synchronized (msgSplitList) { msgSplitList.addAll(msgSplitMap.get(msgSendPage)); }
                                            msgListMap.put(splitIdMap.get(msgSendPage),msgSplitMap.get(msgSendPage));
                                            if (msgSplitList.size() != 0) {
                                                isSplitSend = true;
                                                mSendMsgHandle.removeMessages(MSG_CHECKSLPITSENDMSG);
                                                mSendMsgHandle.sendEmptyMessage(MSG_CHECKSLPITSENDMSG);
                                            }
                                        }else {
                                            // With no further page, a running strip-width test may
                                            // supply the next page set: it replaces msgSplitMap,
                                            // restarts at page 0 and sends that page under the id
                                            // from getNextId. An empty set calls next instead.
                                            if (StripWidthTestManage.getInstance().isStripWidthTestStart){
                                                HashMap<Integer, ArrayList<byte[]>> msgSplitNextMap = StripWidthTestManage.getInstance().getMsgSplitNextMap();
                                                LogUtils.info(TAG, "resendMsg---无需重发--msgSplitNextMap--" +msgSplitNextMap.size());
                                                if (msgSplitNextMap.size() > 0) {
                                                    msgSendPage=0;
                                                    msgSplitMap.clear();
                                                    msgSplitMap.putAll(msgSplitNextMap);
                                                    msgSplitNextMap.clear();
                                                    dosendMsg(StripWidthTestManage.getInstance().getNextId());
                                                    StripWidthTestManage.getInstance().readyNext();
                                                }else {
                                                    StripWidthTestManage.getInstance().next();
                                                }
                                            }
                                            // The finished id's frames are dropped only when no
                                            // page follows; when a page follows, the old id stays
                                            // in msgListMap.
                                            msgListMap.remove(msgIdKey);
                                        }
                                    }

                                }else {
                                    PrefixLogger.logWithIndex("resendMsg----没有找到该msgId的数据记录-", msgIdKey, TAG);
                                }
                            }
                            break;
                        // Reports failure like the retry limit does, but leaves any pending
                        // MSG_SENDINIT and the counter untouched.
                        case INIT_TIMEOUT:
                            LogUtils.debug(TAG,"---INIT_TIMEOUT---");
                            if (null != mInitStateListener) {
                                mInitStateListener.onFail(resolveInitCallbackDevice(tcpDevice));
                            }
                            break;
                    }
                }
            };
            // Blocks here, dispatching messages for the rest of the thread's life.
            Looper.loop();
        }
    }

    /**
     * Reports success before setting btInitSuccess, so a gated command type sent from inside
     * onSuccess on this thread is still dropped. It then stops the retry loop and resets the
     * counter for the next handshake.
     */
    public void initSuccess(BluetoothDeviceBean tcpDevice){
        if (null != mInitStateListener) {
            mInitStateListener.onSuccess(resolveInitCallbackDevice(tcpDevice));
        }
        LogUtils.debug(TAG,"---init success---");
        btInitSuccess = true;
        mSendMsgHandle.removeMessages(MSG_SENDINIT);
        sendInitNum = 0;
    }

    /**
     * Hands the ack to the looper thread as MSG_RESEND with the id in arg1; the error list is only
     * logged, and the missing frames are read from bleFileDataAck.
     */
    public void resendMsg(int msgId, ArrayList<String> error,BleFileDataAck bleFileDataAck){

        LogUtils.debug(TAG,"resendMsg----" + error.toString() + "--isSplitSend--" + isSplitSend + "--msgId--" + msgId);
        Message msg = new Message();
        msg.obj = bleFileDataAck;
        msg.arg1 = msgId;
        msg.what = MSG_RESEND;
        mSendMsgHandle.sendMessage(msg);

    }

    /**
     * Builds a 16-bit field as "11" plus the ack's sequence bits, so getAckSeq must supply at
     * least 14 characters. The first eight characters become seqBytes[1] and the next eight become
     * seqBytes[0]. The payload is one ack-type byte plus those two bytes, sent as type 0xFF, which
     * goes straight to the callback once init has succeeded.
     */
    private void sendAckrsp(BluetoothDeviceBean tcpDevice, BleFileDataAck ack, int c_msgId) {
        LogUtils.info(TAG, "sendAckrsp--");
        StringBuffer ackBits = new StringBuffer("11");
        ackBits.append(ack.getAckSeq());
        byte[] seqBytes = new byte[2];
        seqBytes[1] = ByteTools.bitToByte(ackBits.substring(0, 8));
        seqBytes[0] = ByteTools.bitToByte(ackBits.substring(8, 16));
        sendAnswerMsgNoEncryption(tcpDevice, 0xFF, c_msgId,
                ByteTools.addBytes(ByteTools.little_intToByte(ack.getAckCmdType(), 1), seqBytes));
    }

    /**
     * Sets textSplitNum once from the current MTU as (mtu - 24) / 3; with the default 498 it
     * becomes 474 / 3 = 158.
     */
    public synchronized void initTextSplitNum(){
        if (!isTextSplitNumInited){
            isTextSplitNumInited = true;
            textSplitNum = (getMsgMtu()-3*8)/3;
            DebugLogger.logWithValue(new StringBuilder("initTextSplitNum Mtu is ").append(getMsgMtu()).append("textSplitNum is "),textSplitNum,TAG);
        }
    }

    /**
     * Builds one type 0x02 frame in this order: the 9-byte head, one screen byte, two seq bytes,
     * the end flag, the chunk index, the chunk count, two type bytes, two length bytes and the
     * text bytes. That makes 19 bytes before the text, and the index and count keep only their low
     * eight bits.
     */
    private synchronized void synchronizedMsgToDevice2_2(int screenId, int type, int seq, boolean isEnd, int current, int count, String textMsg) {
        LogUtils.debug(TAG,"enableCang--"+ SdkManager.getInstance().isTextSyncEnabled()+"--"+textMsg);
        if (!SdkManager.getInstance().isTextSyncEnabled()) {
            return;
        }

        byte[] head = getHead(0x02);
        byte[] textScreenInfoByte = {(byte) (screenId & 0xff)};
        byte[] seqByte = ByteTools.little_intToByte(seq, 2);
        byte[] endByte = {(byte) (isEnd ? 1 : 0)};
        byte[] currentCountByte = {(byte) (current & 0xff)};
        byte[] countByte = {(byte) (count & 0xff)};
        byte[] pauseByte = ByteTools.little_intToByte(type, 2);
        // getBytes uses the platform default charset, and the length field counts those bytes, not
        // characters.
        byte[] stringBytes = textMsg.getBytes();
        byte[] msg_length = ByteTools.little_intToByte(stringBytes.length, 2);


        byte[] command = ByteTools.concatAll(head,
                textScreenInfoByte,
                seqByte, endByte,
                currentCountByte, countByte,
                pauseByte, msg_length,
                stringBytes);
        BleMsgSender.sendRawMessage(this, 75, command);
    }
    /**
     * Sends nothing for empty text unless it ends the sequence, so an end marker may carry an
     * empty string. Text shorter than textSplitNum goes out as one frame with the caller's index
     * and count. Longer text is cut into N chunks that carry their own index and N instead, all
     * with the same seq and end flag.
     */
    public synchronized void synchronizedMsgToDevice2(int screenId, int type, int seq, boolean isEnd, int current, int count, String textMsg) {
        initTextSplitNum();
        if (!SdkManager.getInstance().isTextSyncEnabled()) {
            return;
        }
        if (TextUtils.isEmpty(textMsg) && !isEnd) {
            return;
        }

        if (textMsg == null) {
            textMsg = "";
        }
        if (textMsg.length() < textSplitNum) {
            synchronizedMsgToDevice2_2(screenId, type, seq, isEnd, current, count, textMsg);
        } else {

            // N is the length divided by the chunk size, rounded up. With 158 per chunk, 400
            // characters give 3 chunks of 158, 158 and 84, and exactly 158 characters give one
            // chunk sent with index 0 and count 1.
            int N = textMsg.length() / textSplitNum;
            if (textMsg.length() % textSplitNum != 0) {
                N++;
            }
            for (int index = 0; index < N; index++) {
                String text;
                // The final chunk takes only the remainder when the length is not an exact
                // multiple; otherwise every chunk is full-sized.
                if (textMsg.length() % textSplitNum != 0 && index == N - 1) {
                    text = textMsg.substring(index * textSplitNum, index * textSplitNum + textMsg.length() % textSplitNum);
                } else {
                    text = textMsg.substring(index * textSplitNum, (index + 1) * textSplitNum);
                }

                BusinessLogger.logText("synchronizedMsgToDevice2--",text, TAG);
                synchronizedMsgToDevice2_2(screenId, type, seq, isEnd, index, N, text);
            }

        }


    }

    /**
     * Type 0x03 frame: the head, a zero byte, two seq bytes, the end flag, the chunk index and
     * count, two screen-id bytes, two length bytes, then the text. The screen id takes two bytes
     * here but one byte in type 0x02.
     */
    public synchronized void synchronizedMsgToDevice3_2(String text, int screenId, boolean isEnd, int seq, int current, int count) {
        LogUtils.debug(TAG,"enableCang--"+SdkManager.getInstance().isTextSyncEnabled()+"--"+text);
        if (!SdkManager.getInstance().isTextSyncEnabled()) {
            return;
        }
        byte[] head = getHead(0x03);
        byte[] pauseByte = {(byte) (0 & 0xff)};
        byte[] seqByte = ByteTools.little_intToByte(seq, 2);
        byte[] endByte = {(byte) (isEnd ? 1 : 0)};
        byte[] currentCountByte = {(byte) (current & 0xff)};
        byte[] countByte = {(byte) (count & 0xff)};
        byte[] textScreenInfoByte = ByteTools.little_intToByte(screenId, 2);
        byte[] stringBytes = text.getBytes();
        byte[] msg_length = ByteTools.little_intToByte(stringBytes.length, 2);

        byte[] command = ByteTools.concatAll(
                head,
                pauseByte, seqByte,
                endByte, currentCountByte,
                countByte, textScreenInfoByte,
                msg_length, stringBytes);
        BleMsgSender.sendRawMessage(this, 75, command);
    }

    /**
     * Unlike the type 0x02 and 0x01 paths, text of exactly textSplitNum characters is sent unsplit
     * with the caller's index and count, and empty text is not filtered.
     */
    public synchronized void synchronizedMsgToDevice3(String text, int screenId, boolean isEnd, int seq, int current, int count) {
        initTextSplitNum();
        if (!SdkManager.getInstance().isTextSyncEnabled()) {
            return;
        }
        if (text.length() <= textSplitNum) {
            synchronizedMsgToDevice3_2(text, screenId, isEnd, seq, current, count);
            LogUtils.debug(TAG,"synchronizedMsgToDevice3--" + text);
        } else {

            // Chunk count and cut points follow the same rounding as synchronizedMsgToDevice2.
            int N = text.length() / textSplitNum;
            if (text.length() % textSplitNum != 0) {
                N++;
            }
            for (int index = 0; index < N; index++) {
                String subStr;
                if (text.length() % textSplitNum != 0 && index == N - 1) {
                    subStr = text.substring(index * textSplitNum, index * textSplitNum + text.length() % textSplitNum);
                } else {
                    subStr = text.substring(index * textSplitNum, (index + 1) * textSplitNum);
                }

                BusinessLogger.logText("synchronizedMsgToDevice3--",subStr, TAG);
                synchronizedMsgToDevice3_2(subStr, screenId, isEnd, seq, index, N);
            }

        }

    }

    /**
     * Type 0x01 frame: the head, a speaker byte (0 for the speaker, 1 otherwise), two seq bytes,
     * the end flag, the chunk index and count, two zero bytes where other types put a screen id,
     * two length bytes, then the text.
     */
    public synchronized void synchronizedMsgToDevice1_2(boolean isSpeaker, String text, boolean isEnd, int seq, int current, int count) {
        LogUtils.debug(TAG,"enableCang--"+SdkManager.getInstance().isTextSyncEnabled()+"--"+text);
        if (!SdkManager.getInstance().isTextSyncEnabled()) {
            return;
        }
        byte[] head = getHead(0x01);
        byte[] seqByte = ByteTools.little_intToByte(seq, 2);
        byte[] endByte = {(byte) (isEnd ? 1 : 0)};
        byte[] currentCountByte = {(byte) (current & 0xff)};
        byte[] countByte = {(byte) (count & 0xff)};
        byte[] isSpeakerByte = {!isSpeaker ? (byte) (0x01 & 0xFF) : (byte) (0x00 & 0xff)};
        byte[] textScreenInfoByte = ByteTools.little_intToByte(0, 2);
        byte[] stringBytes = text.getBytes();
        byte[] msg_length = ByteTools.little_intToByte(stringBytes.length, 2);

        byte[] command = ByteTools.concatAll(
                head,
                isSpeakerByte, seqByte,
                endByte, currentCountByte,
                countByte, textScreenInfoByte,
                msg_length, stringBytes);
        BleMsgSender.sendRawMessage(this, 75, command);
    }

    /**
     * Same filtering and splitting as synchronizedMsgToDevice2: empty text is dropped unless it
     * ends the sequence, and text of textSplitNum characters or more is chunked.
     */
    public synchronized void synchronizedMsgToDevice1(boolean isSpeaker, String text, boolean isEnd, int seq, int current, int count) {
        initTextSplitNum();
        if (!SdkManager.getInstance().isTextSyncEnabled()) {
            return;
        }
        if (TextUtils.isEmpty(text) && !isEnd) {
            return;
        }

        if (text == null) {
            text = "";
        }
        if (text.length() < textSplitNum) {
            synchronizedMsgToDevice1_2(isSpeaker, text, isEnd, seq, current, count);
        } else {

            int N = text.length() / textSplitNum;
            if (text.length() % textSplitNum != 0) {
                N++;
            }
            for (int index = 0; index < N; index++) {
                String subStr;
                if (text.length() % textSplitNum != 0 && index == N - 1) {
                    subStr = text.substring(index * textSplitNum, index * textSplitNum + text.length() % textSplitNum);
                } else {
                    subStr = text.substring(index * textSplitNum, (index + 1) * textSplitNum);
                }

                BusinessLogger.logText("synchronizedMsgToDevice1--",subStr, TAG);
                synchronizedMsgToDevice1_2(isSpeaker, subStr, isEnd, seq, index, N);
            }
        }


    }

    /**
     * Type 0x00 frame with the same layout as type 0x03: the head, a zero byte, seq, end flag,
     * index, count, two screen-id bytes, length and text.
     */
    public synchronized void synchronizedMsgToDevice0_2(String text, int screenId, boolean isEnd, int seq, int current, int count) {
        LogUtils.debug(TAG,"enableCang--"+SdkManager.getInstance().isTextSyncEnabled()+"--"+text);
        if (!SdkManager.getInstance().isTextSyncEnabled()) {
            return;
        }

        byte[] head = getHead(0x00);
        byte[] pauseByte = {(byte) (0x00 & 0xff)};
        byte[] seqByte = ByteTools.little_intToByte(seq, 2);
        byte[] endByte = {(byte) (isEnd ? 1 : 0)};
        byte[] currentCountByte = {(byte) (current & 0xff)};
        byte[] countByte = {(byte) (count & 0xff)};
        byte[] textScreenInfoByte = ByteTools.little_intToByte(screenId, 2);
        byte[] stringBytes = text.getBytes();
        byte[] msg_length = ByteTools.little_intToByte(stringBytes.length, 2);

        byte[] command = ByteTools.concatAll(
                head,
                pauseByte, seqByte,
                endByte, currentCountByte,
                countByte, textScreenInfoByte,
                msg_length, stringBytes);
        BleMsgSender.sendRawMessage(this, 75, command);
    }

    /**
     * Same rule as synchronizedMsgToDevice3: only text longer than textSplitNum is chunked, and
     * empty text is still sent.
     */
    public synchronized void synchronizedMsgToDevice0(String text, int screenId, boolean isEnd, int seq, int current, int count) {
        initTextSplitNum();
        if (!SdkManager.getInstance().isTextSyncEnabled()) {
            return;
        }
        if (text.length() <= textSplitNum) {
            synchronizedMsgToDevice0_2(text, screenId, isEnd, seq, current, count);
        } else {

            int N = text.length() / textSplitNum;
            if (text.length() % textSplitNum != 0) {
                N++;
            }
            for (int index = 0; index < N; index++) {
                String subStr;
                if (text.length() % textSplitNum != 0 && index == N - 1) {
                    subStr = text.substring(index * textSplitNum, index * textSplitNum + text.length() % textSplitNum);
                } else {
                    subStr = text.substring(index * textSplitNum, (index + 1) * textSplitNum);
                }
                BusinessLogger.logText("synchronizedMsgToDevice0--",subStr, TAG);
                synchronizedMsgToDevice0_2(subStr, screenId, isEnd, seq, index, N);
            }

        }


    }



    /**
     * Builds the 9-byte head: the three bytes 0x00, type, 0x00, then the two-digit year, month,
     * day, hour, minute and second of the NTP-adjusted time, one byte each. Formatting to a dashed
     * string and splitting it yields the six numeric parts in that order.
     */
    private byte[] getHead(int type) {
        byte[] typeByte = {0x00, (byte) (type & 0xff), 0x00};
        // The formatter is created per call and uses the default time zone, so the stamp is local
        // time.
        String timeS = new SimpleDateFormat("yy-MM-dd-HH-mm-ss").format(NtpTimeSync.getAdjustedTime());
        String[] s = timeS.split("-");


        byte[] yearByte = {(byte) (Integer.parseInt(s[0]) & 0xff)};
        byte[] monthByte = {(byte) (Integer.parseInt(s[1]) & 0xff)};
        byte[] dayByte = {(byte) (Integer.parseInt(s[2]) & 0xff)};
        byte[] hourByte = {(byte) (Integer.parseInt(s[3]) & 0xff)};
        byte[] minuteByte = {(byte) (Integer.parseInt(s[4]) & 0xff)};
        byte[] secondByte = {(byte) (Integer.parseInt(s[5]) & 0xff)};

        byte[][] head = {typeByte,
                yearByte, monthByte,
                dayByte, hourByte,
                minuteByte, secondByte};
        return ByteTools.concatAll(head);
    }

    /**
     * 在数据前加上1字节dataType后，无需加密直接发送
     */
    public void sendRequestMsgNoEncryption(BluetoothDeviceBean bluetoothDeviceBean, int cmdType, int dataType, byte[] c_data) {
        if (cmdType != 79 && cmdType != 96){
            if (!btInitSuccess) {
                return;
            }
        }
        LogUtils.debug(TAG,"sendRequestMsgNoEncryption--with datatype---cmdType-222--" + ByteTools.byteArrToHex(ByteTools.int2Bytes(cmdType, 1)) + "--msg--" + c_data.length);
        String data = new StringBuffer()
                .append(ByteTools.byteArrToHex(ByteTools.little_intToByte(dataType, 1)))
                .append(ByteTools.byteArrToHex(c_data))
                .toString();
        sendRequestMsgNoEncryption(bluetoothDeviceBean, cmdType, ByteTools.hexToByteArr(data));
    }

    /**
     * Cuts the payload into pages of the device's reported memory size and gives each page its own
     * new message id. Each page is prefixed with the command byte and cut into frames of msgMtu -
     * 8 data bytes. Results go into the map passed in and into splitIdMap, keyed by page index 0,
     * 1, and so on.
     */
    private void fillData(byte[] c_data, int cmdType, HashMap<Integer, ArrayList<byte[]>> msgSplitMap) {
        LogUtils.debug(TAG,"--split send--" + c_data.length);
        DebugLogger.logWithValue(new StringBuilder("sendFileData----需要分包发送--"), c_data.length, TAG);
        int msgMaxBytesSize = msgMtu - 8;
        int maxSize = BtMsgReceiverHandler.getInstance().getBleDeviceInfo().getDeviceMemory();
        // Pages round up: with a device memory of 1000 bytes, 2500 bytes give pages of 1000, 1000
        // and 500. A reported size of 0 makes this division throw.
        int groupPage = c_data.length / maxSize;
        if (c_data.length % maxSize != 0) {
            groupPage += 1;
        }
        ArrayList<byte[]> piece = new ArrayList<>();
        LogUtils.debug(TAG, "start--frame-bytes--groupPage--" + groupPage + "--maxSize--" + maxSize);
        for (int i = 0; i < groupPage; i++){
            int msgIdFaker = addMsgId();
            // Every frame of a page shares this head, so all of the page's frames are tagged with
            // that page's id.
            StringBuffer head = BleDataTool.buildHead(msgIdFaker,true);
            byte[] pageBytes = new byte[maxSize];
            if (c_data.length % maxSize != 0 && i == groupPage - 1){
                pageBytes = new byte[c_data.length - (maxSize * i)];
            }
            System.arraycopy(c_data, maxSize * i, pageBytes, 0, pageBytes.length);
            // The command byte makes each page one byte longer than its slice, so a 1000-byte
            // slice becomes 1001 bytes.
            pageBytes = ByteTools.addBytes(new byte[]{ (ByteTools.int2Bytes(cmdType,1)[0])},pageBytes);
            LogUtils.debug(TAG, "fram-bytes-pageall-" + pageBytes.length);

            ArrayList<byte[]> msgSplitList = new ArrayList<>();
            // The frame count is rounded up, so the bytes past a page's last whole frame go in
            // one more, shorter frame.
            int msgGroup = pageBytes.length / msgMaxBytesSize;
            if (pageBytes.length % msgMaxBytesSize != 0){
                msgGroup += 1;
            }
            LogUtils.debug(TAG, "fram-key--" + i + "--frameTotal--" + msgGroup);
            int seek = 0;
            // With msgMtu 498 each frame holds 490 data bytes, so a 1001-byte page gives frames of
            // 490, 490 and 21. Each frame is the head, then the frame count minus one and the
            // frame index (one byte each), then its data.
            for (int i2 = 0; i2 < msgGroup; i2++){
                byte[] splitMsg = ByteTools.hexToByteArr(head.toString());
                splitMsg = ByteTools.addBytes(ByteTools.addBytes(splitMsg, ByteTools.int2Bytes(msgGroup - 1, 1)), ByteTools.int2Bytes(i2, 1));
                byte[] splitData = new byte[msgMaxBytesSize];
                if (pageBytes.length % msgMaxBytesSize != 0 && i2 == msgGroup -1) {
                    splitData = new byte[pageBytes.length % msgMaxBytesSize];
                }
                System.arraycopy(pageBytes, seek, splitData, 0, splitData.length);
                seek += splitData.length;
                splitMsg = ByteTools.addBytes(splitMsg, splitData);
                msgSplitList.add(splitMsg);
            }
            // The local frame list shadows the field of the same name, so nothing is queued here;
            // dosendMsg queues a page later.
            msgSplitMap.put(i,msgSplitList);
            splitIdMap.put(i,msgIdFaker);

        }


    }

    /**
     * Queues the frames of page msgSendPage for a burst and records them under msgId for ack
     * lookups; no burst is started if the combined queue is empty.
     */
    private void dosendMsg(int msgId) {
        synchronized (msgSplitList) { msgSplitList.addAll(msgSplitMap.get(msgSendPage)); }
        msgListMap.put(msgId,msgSplitMap.get(msgSendPage));
        if (msgSplitList.size() != 0) {
            isSplitSend = true;
            LogUtils.debug(TAG,"fram-msgSplitList-222-" + msgSplitList.size());
            mSendMsgHandle.sendEmptyMessage(MSG_CHECKSLPITSENDMSG);
        }
    }

    /**
     * Unlike the paged variant, a long payload here becomes one message under a single id, and all
     * of its frames are queued at once.
     */
    public synchronized void sendRequestMsgNoEncryption(BluetoothDeviceBean tcpDevice,int msgCmdType, byte[] c_data) {
        LogUtils.debug(TAG,"sendRequestMsgNoEncryption--btInitState--" + btInitSuccess);
        if (msgCmdType != 79 && msgCmdType != 96){
            if (!btInitSuccess) {
                return;
            }
        }

        // Each call that passes the gate takes a fresh id, shared by all frames of this message.
        addMsgId();
        DebugLogger.logWithValue(new StringBuilder("sendRequestMsgNoEncryption--cmdType-222--").append(ByteTools.byteArrToHex(ByteTools.int2Bytes(msgCmdType, 1))).append("--msg--"), c_data.length, TAG);

        // A payload below msgMtu - 6 bytes (492 at the default MTU) fits one frame of head,
        // command byte and data. It joins msgList and the drain pass is re-armed.
        int msgMaxBytesSize = msgMtu - 3 * 2;
        if (c_data.length < msgMaxBytesSize) {
            StringBuffer temp = BleDataTool.buildHead(msgId,false);
            byte[] cmd = ByteTools.little_intToByte(msgCmdType, 1);
            byte[] send = ByteTools.addBytes(ByteTools.addBytes(ByteTools.hexToByteArr(temp.toString()), cmd), c_data);
            LogUtils.debug(TAG,"sendRequestMsgNoEncryption--无需分包--send--" + (send.length > 100 ? send.length: ByteTools.byteArrToHex(send)));
            msgList.add(send);
            LogUtils.debug(TAG,"msgList---" + msgList.size() + "--mFileTransmissionState--");
            if (msgList.size() != 0) {
                mSendMsgHandle.removeMessages(MSG_CHECKSENDMSG);
                mSendMsgHandle.sendEmptyMessage(MSG_CHECKSENDMSG);
            }
            if (msgCmdType == 0x7F && c_data[0] == 0x00) {
                byte b = c_data[1];
            }
        } else {
            // 首包数据 msgMtu - 9 字节（另带1字节cmdType），其余每包 msgMtu - 8 字节
            DebugLogger.logWithValue(new StringBuilder("--split send--"), c_data.length, TAG);
            int msgLen = c_data.length;
            int temporaryLen = msgMtu - 9;
            int temporaryMaxLen = msgMtu - 8;
            int temporary = msgLen - temporaryLen;
            // Worked count for 1200 bytes at MTU 498: 1200 - 489 leaves 711 after the first frame,
            // and 711 / 490 gives 1 full frame. Adding the first frame makes 2, and the remainder
            // 221 adds a third, so the frames are 489 + 490 + 221. Payloads of at least msgMtu - 6
            // bytes always exceed msgMtu - 9, so the remainder is never negative.
            int msgGroup = temporary / temporaryMaxLen;
            msgGroup += 1;
            int last = temporary % temporaryMaxLen;
            msgGroup = last != 0 ? msgGroup += 1 : msgGroup;
            PrefixLogger.logWithIndex("frameTotal---",msgGroup,TAG);
            StringBuffer head = BleDataTool.buildHead(msgId,true);
            byte[] msgHead = ByteTools.hexToByteArr(head.toString());
            ArrayList<byte[]> msgSplitList = new ArrayList<>();
            int seek = 0  ;
            for (int i = 0; i < msgGroup; i++) {
                // Every frame starts with the shared head, then the frame count minus one and its
                // own index, one byte each; only frame 0 adds the command byte.
                byte[] splitMsg = ByteTools.addBytes(ByteTools.addBytes(msgHead, ByteTools.int2Bytes(msgGroup - 1, 1)), ByteTools.int2Bytes(i, 1));
                byte[] splitData = new byte[temporaryMaxLen];
                if (i == 0)  {
                    splitData = new byte[temporaryLen];
                    byte[] cmd = ByteTools.int2Bytes(msgCmdType, 1);
                    splitMsg = ByteTools.addBytes(splitMsg,cmd);
                }
                if (last > 0 && (i == msgGroup - 1)) {
                    splitData = new byte[last];
                }
                System.arraycopy(c_data, seek, splitData, 0, splitData.length);
                seek += splitData.length;
                splitMsg = ByteTools.addBytes(splitMsg, splitData);
                LogUtils.debug(TAG,"splitMsgData----len-" + splitMsg.length);
                msgSplitList.add(splitMsg);
                // Each frame goes both into the per-message list kept for resends and into the
                // shared burst queue.
                synchronized (this.msgSplitList) { this.msgSplitList.add(splitMsg); }
            }
            msgListMap.put(msgId,msgSplitList);
            LogUtils.debug(TAG,"msgSplitList---" + this.msgSplitList.size() + "--mFileTransmissionState--");
            if (this.msgSplitList.size() != 0) {
                isSplitSend = true;
                mSendMsgHandle.removeMessages(MSG_CHECKSLPITSENDMSG);
                mSendMsgHandle.sendEmptyMessage(MSG_CHECKSLPITSENDMSG);
            }
        }
    }

    /**
     * Short payloads take the same single-frame path as sendRequestMsgNoEncryption. Long ones are
     * paged by fillData, replacing any previous paging state, and only page 0 is queued now. Later
     * pages are queued by MSG_RESEND once the device acks the previous page as complete.
     */
    public synchronized void sendRequestMsgNoEncryption2(BluetoothDeviceBean tcpDevice,int msgCmdType, byte[] c_data) {

        if (msgCmdType != 79 && msgCmdType != 96){
            if (!btInitSuccess) {
                return;
            }
        }

        addMsgId();
        DebugLogger.logWithValue(new StringBuilder("sendRequestMsgNoEncryption--cmdType-222--").append(ByteTools.byteArrToHex(ByteTools.int2Bytes(msgCmdType, 1))).append("--msg--"), c_data.length, TAG);
        int msgMaxBytesSize = msgMtu - 3 * 2;
        if (c_data.length < msgMaxBytesSize) {
            StringBuffer temp = BleDataTool.buildHead(msgId,false);
            byte[] cmd = ByteTools.little_intToByte(msgCmdType, 1);
            c_data = ByteTools.addBytes(ByteTools.addBytes(ByteTools.hexToByteArr(temp.toString()), cmd), c_data);
            LogUtils.debug(TAG,"sendRequestMsgNoEncryption--无需分包--send--" + (c_data.length > 100 ? c_data.length: ByteTools.byteArrToHex(c_data)));
            msgList.add(c_data);
            LogUtils.debug(TAG,"msgList---" + msgList.size() + "--mFileTransmissionState--");
            if (msgList.size() != 0) {
                mSendMsgHandle.removeMessages(MSG_CHECKSENDMSG);
                mSendMsgHandle.sendEmptyMessage(MSG_CHECKSENDMSG);
            }
        } else {
            msgSplitMap.clear();
            splitIdMap.clear();
            msgSendPage = 0;
            fillData(c_data,msgCmdType,msgSplitMap);
            // Page 0 is sent under the id fillData gave it; the id from addMsgId above is used
            // only if fillData produced no page.
            int msgId2 = splitIdMap.containsKey(msgSendPage) ? splitIdMap.get(msgSendPage) : msgId;
            dosendMsg(msgId2);
        }
    }

    /**
     * cmdType为-1时不附加cmdType字节；cmdType为0xFF时作为ack直接发送
     */
    public void sendAnswerMsgNoEncryption(BluetoothDeviceBean bluetoothDeviceBean ,int cmdType, int c_msgId, byte[] c_data) {
        if (cmdType == 96 || cmdType == 79){
        }else if (!btInitSuccess) {
            return;
        }
        DebugLogger.logWithValue(new StringBuilder("sendAnswerMsgNoEncryption--cmdType-222--").append(ByteTools.byteArrToHex(ByteTools.int2Bytes(cmdType, 1))).append("--msg--"), c_data.length, TAG);
        // Same single-frame limit as the request senders; a cmdType of -1 leaves out the command
        // byte, so the frame is just head plus data.
        if (c_data.length < msgMtu - 6) {
            StringBuffer temp = BleDataTool.buildHead(c_msgId,false);
            byte[] msg = ByteTools.hexToByteArr(temp.toString());
            if (cmdType != -1) {
                byte[] cmd = ByteTools.little_intToByte(cmdType, 1);
                msg = ByteTools.addBytes(msg, cmd);
            }
            byte[] send = ByteTools.addBytes(msg, c_data);
            // Type 0xFF frames bypass msgList and the looper thread: they go to the callback at
            // once on the calling thread, ahead of anything still queued.
            if (cmdType == 0xFF){
                LogUtils.debug(TAG,"ack--send--" + ByteTools.byteArrToHex(send));
                if (null != mIBtMsgCallback) {
                    mIBtMsgCallback.toSend(bluetoothDeviceBean, send);
                }
            }else {
                LogUtils.debug(TAG,"sendAnswerMsgNoEncryption--无需分包--send--" + (send.length > 100 ? send.length : ByteTools.byteArrToHex(send)));
                msgList.add(send);
                LogUtils.debug(TAG,"msgList---" + msgList.size());
                if (msgList.size() != 0) {
                    mSendMsgHandle.removeMessages(MSG_CHECKSENDMSG);
                    mSendMsgHandle.sendEmptyMessage(MSG_CHECKSENDMSG);
                }
            }
        } else {
            int msgLen = c_data.length;
            // Split sizes match the request sender: frame 0 carries msgMtu - 9 data bytes, so with
            // cmdType -1 that frame is one byte shorter than the rest instead of filling the
            // missing command byte.
            int temporaryLen = msgMtu  - 9;
            int temporaryMaxLen = msgMtu - 8;
            int temporary = msgLen - temporaryLen;
            int msgGroup = temporary / temporaryMaxLen;
            msgGroup += 1;
            int last = temporary % temporaryMaxLen;
            msgGroup = last != 0 ? msgGroup += 1 : msgGroup;
            LogUtils.debug(TAG,"frameTotal---" + msgGroup);
            StringBuffer temp = BleDataTool.buildHead(c_msgId,true);
            byte[] msgHead = ByteTools.hexToByteArr(temp.toString());
            ArrayList<byte[]> splitList = new ArrayList<>();
            int seek = 0  ;
            for (int i = 0; i < msgGroup; i++) {
                byte[] splitMsg = ByteTools.addBytes(msgHead,ByteTools.int2Bytes(msgGroup -1,1));
                splitMsg = ByteTools.addBytes(splitMsg,ByteTools.int2Bytes(i,1));
                byte[] splitData = new byte[temporaryMaxLen];
                if (i == 0)  {
                    splitData = new byte[temporaryLen];
                    if (cmdType != -1) {
                        byte[] cmd = ByteTools.int2Bytes(cmdType, 1);
                        splitMsg = ByteTools.addBytes(splitMsg, cmd);
                    }
                }
                if (last > 0 && (i == msgGroup - 1)) {
                    splitData = new byte[last];
                }
                System.arraycopy(c_data, seek, splitData, 0, splitData.length);
                seek += splitData.length;
                splitMsg = ByteTools.addBytes(splitMsg, splitData);
                LogUtils.debug(TAG,"splitMsgData----" + splitMsg.length);
                splitList.add(splitMsg);
                synchronized (msgSplitList) { msgSplitList.add(splitMsg); }
            }
            // Frames are recorded under the caller's id, replacing any list already stored for it,
            // so acks for that id resend from this message.
            msgListMap.put(c_msgId, splitList);
            LogUtils.debug(TAG,"msgSplitList---" + msgSplitList.size() + "--mFileTransmissionState--");
            if (msgSplitList.size() != 0) {
                isSplitSend = true;
                mSendMsgHandle.removeMessages(MSG_CHECKSLPITSENDMSG);
                mSendMsgHandle.sendEmptyMessage(MSG_CHECKSLPITSENDMSG);
            }

        }


    }

    /**
     * Sets the pause in milliseconds after each burst frame; it is read at every pause, and 0
     * sends the frames back to back.
     */
    public void setMsgInterval(int interval) {
        msgInterval = interval;
    }
}
