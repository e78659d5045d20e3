/*
 * Receives raw Bluetooth LE frames, drops repeats and dispatches each decoded command, answering
 * the device where the handshake needs it. onReceiverData posts bytes to mDataHandler on the
 * looper thread that init starts. That handler decodes a BleData, filters repeats by msgId and
 * calls distributeBleData, which sends whole frames to mDistributeHandler keyed by command type
 * and split ones to MsgPackageManage. The distribute handler runs the cmd-79 and cmd-96 handshakes
 * (device info, link config, auth-cache restore, time sync), acknowledgements and data forwarding.
 * The device info, link config values, repeat map and receiver4FF0 flag are shared across these
 * steps, and clear resets all but the config values.
 */
package com.pellanex.sdk.core.device.bt;


import app.link.SdkManager;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.pellanex.sdk.business.BusinessLogger;
import com.pellanex.sdk.common.utils.AesCbcTools;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.AiAgentSdk;
import com.pellanex.sdk.core.asr.AsrBtDataManager;
import com.pellanex.sdk.core.asr.PrefixLogger;
import com.pellanex.sdk.core.auth.AuthApiImpl;
import com.pellanex.sdk.core.device.bt.api.IBtDataUploadCallback;
import com.pellanex.sdk.core.device.bt.callback.IFgsStateCheckCallback;
import com.pellanex.sdk.core.device.bt.entity.AuthCache;
import com.pellanex.sdk.core.device.bt.entity.BleData;
import com.pellanex.sdk.core.device.bt.entity.BleDeviceInfo;
import com.pellanex.sdk.core.device.bt.entity.BleFileDataAck;
import com.pellanex.sdk.core.device.bt.entity.BleHeader;
import com.pellanex.sdk.core.device.bt.entity.BlePayload;
import com.pellanex.sdk.core.device.bt.http.HttpClientManage;
import com.pellanex.sdk.core.device.bt.http.HttpRequestBean;
import com.pellanex.sdk.core.device.bt.http.StripWidthTestManage;
import com.pellanex.sdk.core.feed.bt.FeedBleDataUtils;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.core.voicechat.VoiceChatBtDataManager;
import com.pellanex.sdk.utils.JsonUtils;
import com.pellanex.sdk.utils.SharedPrefsStore;
import com.pellanex.sdk.utils.LogUtils;
import com.pellanex.sdk.utils.StarburstConfigImpl;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Process-wide singleton whose two handlers both run on one looper thread, so each frame and
 * delayed answer is handled in the order it was queued there.
 */
public class BtMsgReceiverHandler {

    /**
     * Set once by getInstance and never reset; clear empties per-connection state but keeps this
     * object and its thread.
     */
    private static BtMsgReceiverHandler sInstance;

    private String TAG = "BtMsgReceiverHandler";
    /**
     * Handler for raw frames and the delayed init answer. It is assigned on the looper thread
     * inside MsgReceiverLooperThread.run, so it stays null briefly after the first init, and
     * onReceiverData drops frames until then.
     */
    private Handler mDataHandler;
    /**
     * Its msg.what values are payload command types set by distributeBleData. MsgPackageManage
     * also receives this handler in run and on later init calls.
     */
    private Handler mDistributeHandler;
    /**
     * Latest parsed device description, replaced by a cmd-79 type-0x00 frame or a cmd-96 type-0x02
     * frame and nulled by clear.
     */
    private BleDeviceInfo bleDeviceInfo;
    /**
     * Both codes are posted only to mDataHandler, whose switch has no other cases, so they cannot
     * collide with the command numbers used on the distribute handler.
     */
    private final int MSG_RECEIVER = 101;
    private final int MSG_GET_INIT_RESULT = 102;

    private MsgReceiverLooperThread msgReceiverLooperThread;
    private IBtDataUploadCallback mBtDataUpload;

    /**
     * Maps a phone identity string (product-model-brand-manufacturer from Build) to the two hex
     * bytes placed after F200 in the 0xF0 answers. init fills three entries, and an unlisted phone
     * falls back to a value chosen by SDK level.
     */
    private HashMap<String, String> appConfig = new HashMap<>();

    //已接收的消息，按msgId记录
    private HashMap<Integer, BleData> msgReceiverMap = new HashMap<>();

    /**
     * Becomes true when the handshake reaches cmd-79 0xF0/0x00 or cmd-96 type 0x00, and returns to
     * false only in clear.
     */
    public boolean receiver4FF0 = false;

    /**
     * Device memory size read from bytes 11–14 of the last refreshConfig payload. It is copied
     * into each BleDeviceInfo built afterwards, so a config frame must come before the info frame
     * for the info to hold a current value; clear does not reset it.
     */
    private int deviceCache = 0;

    /**
     * Creates the instance on first call; the second null check under the class lock stops two
     * threads that both saw null from each creating one.
     */
    public static BtMsgReceiverHandler getInstance() {
        if (sInstance == null) {
            synchronized (BtMsgReceiverHandler.class) {
                if (sInstance == null) {
                    sInstance = new BtMsgReceiverHandler();
                }
            }
        }

        return sInstance;
    }

    public void parseBluetoothData(byte[] data) {
        // Field widths of the cmd-96 type-0x02 payload in wire order, giving offsets 0 type, 1
        // status, 2–12 product key, 13–18 MAC, 19–20 MTU, 21–22 interval, 23 role, 24 capability,
        // 25 connectivity, 26–28 SDK version.
        final int DATA_TYPE_LENGTH = 1;
        final int STATUS_LENGTH = 1;
        final int PRODUCT_KEY_LENGTH = 11;
        final int DEVICE_MAC_LENGTH = 6;
        final int MTU_LENGTH = 2;
        final int CONNECT_INTERVAL_LENGTH = 2;
        final int ROLE_LENGTH = 1;
        final int CAPABILITY_LENGTH = 1;
        final int CONNECTIVITY_LENGTH = 1;
        final int SDK_VERSION_LENGTH = 3;

        // The widths sum to 29. A null or shorter payload returns before any read, leaving
        // bleDeviceInfo unchanged, and extra bytes past 29 are ignored.
        if (data == null || data.length < DATA_TYPE_LENGTH + STATUS_LENGTH + PRODUCT_KEY_LENGTH +
                DEVICE_MAC_LENGTH + MTU_LENGTH + CONNECT_INTERVAL_LENGTH +
                ROLE_LENGTH + CAPABILITY_LENGTH + CONNECTIVITY_LENGTH + SDK_VERSION_LENGTH) {
            LogUtils.error("BluetoothParser", "数据长度不足，无法解析");
            return;
        }

        // index advances past each field as it is read, so reordering these statements would shift
        // every later offset.
        int index = 0;
        byte dataType = data[index++];
        byte status = data[index++];
        String deviceInfoIdHex = bytesToHexString(subArray(data, index, PRODUCT_KEY_LENGTH));
        index += PRODUCT_KEY_LENGTH;
        String linkMacHex = bytesToHexString(subArray(data, index, DEVICE_MAC_LENGTH));
        index += DEVICE_MAC_LENGTH;
        // Two little-endian bytes: F4 00 gives 244, 00 01 gives 256.
        int mtu = parseLittleEndianInt(data, index, MTU_LENGTH);
        index += MTU_LENGTH;
        int connectInterval = parseLittleEndianInt(data, index, CONNECT_INTERVAL_LENGTH);
        index += CONNECT_INTERVAL_LENGTH;
        byte role = data[index++];
        byte capability = data[index++];
        byte connectivity = data[index++];
        // index is not advanced after the version because nothing follows it.
        String sdkVersion = bytesToHexString(subArray(data, index, SDK_VERSION_LENGTH));

        // Only logs the eight capability bits; nothing here keeps them.
        parseCapability(capability);

        // The cmd-96 flow's device info, as the cmd-79 flow keeps it.
        BleDeviceInfo info = new BleDeviceInfo();
        // The product key is decoded as UTF-8 from offset 2 (the same bytes as deviceInfoIdHex)
        // and trimmed. The DN keeps the MAC as 12 uppercase hex characters. Role, capability,
        // connectivity and SDK version are not stored.
        info.setDeviceInfoProductKey(new String(subArray(data, 2, PRODUCT_KEY_LENGTH), java.nio.charset.StandardCharsets.UTF_8).trim());
        info.setDeviceInfoDn(linkMacHex);
        info.setDeviceInfoBleDeviceMtu(mtu);
        info.setDeviceConnectInterval(connectInterval);
        // deviceCache comes from the last refreshConfig call, not from this payload.
        info.setDeviceMemory(deviceCache);
        // Unlike the cmd-79 device-info path, this does not lower BleMsgManager's message MTU.
        bleDeviceInfo = info;

        LogUtils.debug("BluetoothParser", "Data Type: " + dataType);
        LogUtils.debug("BluetoothParser", "Status: " + status);
        // Identifier fields go through the redacting logger, while plain numeric fields use debug.
        LogUtils.logRedacted("BluetoothParser", "deviceInfoIdHex: " + deviceInfoIdHex);
        LogUtils.logRedacted("BluetoothParser", "linkMacHex: " + linkMacHex);
        LogUtils.debug("BluetoothParser", "MTU: " + mtu);
        LogUtils.debug("BluetoothParser", "Connect Interval: " + connectInterval);
        LogUtils.debug("BluetoothParser", "Role: " + role);
        LogUtils.debug("BluetoothParser", "Capability: " + capability);
        LogUtils.debug("BluetoothParser", "Connectivity: " + connectivity);
        LogUtils.debug("BluetoothParser", "SDK Version: " + sdkVersion);
    }

    /**
     * Copies length bytes from start. Callers keep start plus length within the array; otherwise
     * arraycopy throws IndexOutOfBoundsException.
     */
    private byte[] subArray(byte[] array, int start, int length) {
        byte[] result = new byte[length];
        System.arraycopy(array, start, result, 0, length);
        return result;
    }

    /**
     * Two uppercase hex digits per byte, no separator. Formatter prints a negative byte as its
     * unsigned value, so (byte) -1 becomes FF and the result is always twice the input length.
     */
    private String bytesToHexString(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            hexString.append(String.format("%02X", b));
        }
        return hexString.toString();
    }

    /**
     * Byte i is shifted left by 8*i. The 0xFF mask stops a negative byte from sign-extending over
     * higher bits; with length 4, a top byte of 0x80 or more still yields a negative int.
     */
    private int parseLittleEndianInt(byte[] data, int index, int length) {
        int result = 0;
        for (int i = 0; i < length; i++) {
            result |= (data[index + i] & 0xFF) << (8 * i);
        }
        return result;
    }

    /**
     * The byte argument is sign-extended to int, which does not change the tests on bits 0–7.
     */
    private void parseCapability(int capability) {
        boolean isFeatureA = (capability & (1 << 0)) != 0;
        boolean isFeatureB = (capability & (1 << 1)) != 0;
        boolean isFeatureC = (capability & (1 << 2)) != 0;
        boolean isFeatureD = (capability & (1 << 3)) != 0;
        boolean isFeatureE = (capability & (1 << 4)) != 0;
        boolean isFeatureF = (capability & (1 << 5)) != 0;
        boolean isFeatureG = (capability & (1 << 6)) != 0;
        boolean isFeatureH = (capability & (1 << 7)) != 0;

        LogUtils.debug("BluetoothParser", "Supports Feature A: " + isFeatureA);
        LogUtils.debug("BluetoothParser", "Supports Feature B: " + isFeatureB);
        LogUtils.debug("BluetoothParser", "Supports Feature C: " + isFeatureC);
        LogUtils.debug("BluetoothParser", "Supports Feature D: " + isFeatureD);
        LogUtils.debug("BluetoothParser", "Supports Feature E: " + isFeatureE);
        LogUtils.debug("BluetoothParser", "Supports Feature F: " + isFeatureF);
        LogUtils.debug("BluetoothParser", "Supports Feature G: " + isFeatureG);
        LogUtils.debug("BluetoothParser", "Supports Feature H: " + isFeatureH);
    }


    /**
     * Body of the receive thread: prepares a Looper, builds both handlers bound to it, registers
     * the distribute handler with MsgPackageManage, then loops; nothing in this class quits that
     * looper.
     */
    public class MsgReceiverLooperThread extends Thread {

        @SuppressLint("HandlerLeak")
        @Override
        public void run() {
            Looper.prepare();

            // The no-argument Handler constructor binds to the current thread's Looper, which
            // Looper.prepare just created, so all frame handling runs on this thread.
            mDataHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    BleData bleData = null;

                    // The source device travels in the Bundle under the BluetoothDeviceBean key; a
                    // message without it leaves the bean null.
                    Bundle b = msg.getData();
                    BluetoothDeviceBean bluetoothDeviceBean;
                    if (b != null) {
                        bluetoothDeviceBean = (BluetoothDeviceBean) b.getSerializable("BluetoothDeviceBean");
                    } else {
                        bluetoothDeviceBean = null;
                    }
                    switch (msg.what) {
                        case MSG_RECEIVER:
                            byte[] mBuffer = (byte[]) msg.obj;
                            // Frames that cannot be decoded come back as null and are dropped
                            // without a log.
                            bleData = BleDataTool.byte2BleData(mBuffer);
                            if (bleData == null) {
                                return;
                            }
                            //已收到过的分包消息需判断，非分包消息直接处理
                            if (msgReceiverMap.containsKey(bleData.getHeader().getMsgId()) && bleData.getHeader().getMsgSplit() != 0) {
                                //收到过该消息,判断内容是否相同
                                BleData bleDataoriginal = msgReceiverMap.get(bleData.getHeader().getMsgId());
                                // Rule by msgId: a repeated id with split flag 1 is always
                                // reprocessed; any other nonzero flag is reprocessed only when its
                                // payload differs from the stored copy; an unseen id or flag 0 is
                                // always processed. Two split-2 frames with one id and equal
                                // payloads: the second is dropped.
                                if (bleData.getHeader().getMsgSplit() == 1) {
                                    LogUtils.debug(TAG, "分包数据 --处理-");
                                    msgReceiverMap.put(bleData.getHeader().getMsgId(), bleData);
                                    distributeBleData(bluetoothDeviceBean, bleData);
                                } else {
                                    // Payloads are compared by their hex text, so two arrays with
                                    // the same bytes count as equal.
                                    String bytesOfMsgOriginal = ByteTools.byteArrToHex(bleDataoriginal.getBlePayload().getDatas());
                                    String bytesOfReceived = ByteTools.byteArrToHex(bleData.getBlePayload().getDatas());
                                    if (!bytesOfMsgOriginal.equals(bytesOfReceived)) {
                                        //收到消息内容不同，覆盖原消息并处理
                                        msgReceiverMap.put(bleData.getHeader().getMsgId(), bleData);
                                        distributeBleData(bluetoothDeviceBean, bleData);
                                    } else {
                                        LogUtils.debug(TAG, "---收到过该消息---不做处理---");
                                    }
                                }

                            } else {
                                LogUtils.debug(TAG, "---没有收到过该消息---马上处理---");
                                // Stored before dispatch so a later repeat is checked against this
                                // frame.
                                msgReceiverMap.put(bleData.getHeader().getMsgId(), bleData);
                                distributeBleData(bluetoothDeviceBean, bleData);

                            }
                            break;
                        case MSG_GET_INIT_RESULT:
                            // Runs 1200 ms after a cmd-79 0xF0/0x02 frame unless cancelled first.
                            // arg1 holds that frame's msgId, so the answer echoes it.
                            int msgId = msg.arg1;
                            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(bluetoothDeviceBean, 79, msgId, ByteTools.hexToByteArr("F10100"));
                            break;
                    }
                }

            };

            // Handles one complete message at a time, switching on the command type that
            // distributeBleData put in msg.what.
            mDistributeHandler = new Handler() {
                @SuppressLint("HandlerLeak")

                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    BleData bleData = null;
                    BlePayload bleDataPayload = null;
                    BleHeader bleDataHeader = null;

                    // A failed cast or missing payload is swallowed here, leaving bleData,
                    // bleDataPayload and bleDataHeader null for the switch.
                    try {

                        bleData = (BleData) msg.obj;
                        bleDataPayload = bleData.getBlePayload();
                        bleDataHeader = bleData.getHeader();


                    } catch (Exception e) {
                    }

                    Bundle b = msg.getData();
                    BluetoothDeviceBean bluetoothDeviceBean;
                    if (b != null) {
                        bluetoothDeviceBean = (BluetoothDeviceBean) b.getSerializable("BluetoothDeviceBean");
                    } else {
                        bluetoothDeviceBean = null;
                    }

                    switch (msg.what) {
                        // Commands with only a log line in their case take no further action in
                        // this handler.
                        case 64: // CMD_ATTRIBUTE_CONFIG
                            LogUtils.debug("receiver--data--CMD_ATTRIBUTE_CONFIG");

                            break;
                        case 65: // CMD_FGS_FND_GTD
                            LogUtils.debug(TAG, "receiver--data--CMD_FGS_FND_GTD--" + mBtDataUpload);
                            LogUtils.debug(TAG, "receiver--data--CMD_FGS_FND_GTD--" + ByteTools.byteArrToHex(bleDataPayload.getDatas()));
                            // The raw payload goes to the callback given to init; without one the
                            // data is only logged.
                            if (mBtDataUpload != null) {
                                mBtDataUpload.onDataUpload(bluetoothDeviceBean, bleDataPayload.getDatas());
                            }
                            break;
                        case 69: // CMD_PHYSICAL_MODEL
                            LogUtils.debug(TAG, "receiver--data--CMD_PHYSICAL_MODEL");
                            break;
                        case 72: // CMD_AI_ASR，语音识别，唤醒
                            LogUtils.debug(TAG, "receiver--data--CMD_AI_ASR");
                            // The whole BleData, not just the payload bytes, goes to the ASR
                            // manager, as it does to the voice-chat manager below.
                            AsrBtDataManager.getInstance().handMsg(bleData);
                            break;
                        case 74: // CMD_VOICE_CHAT，语音聊天
                            LogUtils.debug(TAG, "receiver--data--CMD_VOICE_CHAT");
                            VoiceChatBtDataManager.getInstance().handMsg(bleData);
                            break;
                        case 82: // CMD_REQ_TRIPLET_INFO
                            LogUtils.debug(TAG, "receiver--data--CMD_REQ_TRIPLET_INFO");

                            // Replies with cmd 83 carrying one byte: 0 when the FGS check
                            // succeeds, 1 when it fails.
                            AiAgentSdk.getInstance().getAgent().checkFgsState(bluetoothDeviceBean, new IFgsStateCheckCallback() {
                                @Override
                                public void onFgsCheckSuccess(BluetoothDeviceBean deviceBean) {
                                    byte[] mInfo = new byte[]{0};
                                    BleMsgManager.getInstance().sendRequestMsgNoEncryption(deviceBean, 83, mInfo);
                                }

                                @Override
                                public void onFgsCheckError(BluetoothDeviceBean deviceBean, String message, int code) {
                                    byte[] mInfo = new byte[]{1};
                                    BleMsgManager.getInstance().sendRequestMsgNoEncryption(deviceBean, 83, mInfo);
                                }
                            });
                            break;
                        case 83: // CMD_ACK_TRIPLET_INFO
                            LogUtils.debug(TAG, "receiver--data--CMD_ACK_TRIPLET_INFO");
                            break;
                        case 253: // CMD_CURRENT_CONTROL
                            LogUtils.debug(TAG, "receiver--data--CMD_CURRENT_CONTROL--" + bleDataPayload.getDataType());
                            break;
                        case 75: // CMD_BT_ECASE
                            LogUtils.debug(TAG, "receiver--data--CMD_BT_ECASE--datatype-" + bleDataPayload.getDataType());
                            //ECASE的数据
                            FeedBleDataUtils.ParseCmdBtEcase(bleData);
                            break;
                        case 84: // CMD_SURE_TRIPLET_INFO
                            LogUtils.debug(TAG, "receiver--data--CMD_SURE_TRIPLET_INFO");

                            break;
                        case 254: // CMD_HEART
                            LogUtils.debug(TAG, "receiver--data--CMD_HEART");
                            break;
                        case 255: { // CMD_ACK_SPLIT_DATA
                            byte[] ackData = bleDataPayload.getDatas();
                            // Needs at least the acked command type and two ack bytes; shorter
                            // acks are logged and ignored.
                            if (ackData == null || ackData.length < 3) {
                                LogUtils.error(TAG, "CMD_ACK_SPLIT_DATA--data length out of range");
                                break;
                            }
                            LogUtils.debug(TAG, "CMD_ACK_SPLIT_DATA--id--" + bleDataHeader.getMsgId() + "---" + ByteTools.byteArrToHex(ackData));
                            BleFileDataAck dataAck = new BleFileDataAck();
                            // Byte 0 is the acked command type. Bytes 1–2 form the group and
                            // sequence, joined as text with the high byte first, and any further
                            // bytes are flags.
                            dataAck.setAckCmdType(ByteTools.byte2Int(ackData[0]));
                            String highBits = ByteTools.byteToBit(ackData[2]);
                            String lowBits = ByteTools.byteToBit(ackData[1]);
                            StringBuffer ackBits = new StringBuffer(highBits);
                            ackBits.append(lowBits);
                            //前两位为组号，其余为序号
                            String ackGroup = ackBits.substring(0, 2);
                            // If byteToBit renders eight characters with the most significant bit
                            // first, bytes 1–2 = 05 C0 give 1100000000000101, so the group is "11"
                            // and the sequence is "00000000000101".
                            String ackSeq = ackBits.substring(2, ackBits.length());
                            BusinessLogger.logValue("ackGroupByte--", ackGroup, "BleDataTool");
                            LogUtils.debug("BleDataTool", "ackSeqByte--" + ackSeq);
                            dataAck.setAckGroup(ackGroup);
                            dataAck.setAckSeq(ackSeq);
                            // Flag bytes are read only for groups other than 11. Each rendering is
                            // reversed so character i stands for bit i; under the same rendering,
                            // 0x05 gives 00000101, which becomes 10100000.
                            if (!ackGroup.equals("11")) {
                                int flagLength = ackData.length - 3;
                                byte[] flagBytes = new byte[flagLength];
                                System.arraycopy(ackData, 3, flagBytes, 0, ackData.length - 3);
                                ArrayList<String> flagList = new ArrayList<>();
                                for (int i = 0; i < flagLength; i++) {
                                    String flagBits = ByteTools.byteToBit(flagBytes[i]);
                                    flagList.add(new StringBuffer(flagBits).reverse().toString());
                                }
                                dataAck.setAckFlag(flagList);
                                LogUtils.debug("BleDataTool", "dataAck--" + dataAck.toString());
                            }
                            //组号不是11时按标记位重发，否则移除ack
                            if (!dataAck.getAckGroup().equals("11")) {
                                ArrayList<String> ackFlag = dataAck.getAckFlag();
                                // A partial ack without flag bytes resends nothing and leaves the
                                // pending ack in place.
                                if (ackFlag != null && ackFlag.size() > 0) {
                                    LogUtils.debug(TAG, "CMD_ACK_SPLIT_DATA---需要处理非文件分包ack");
                                    BleMsgManager.getInstance().resendMsg(bleDataHeader.getMsgId(), ackFlag, dataAck);
                                }
                                break;
                            }
                            LogUtils.debug(TAG, "CMD_ACK_SPLIT_DATA---处理ack回复");
                            // Group 11 completes the exchange, so the pending ack for this msgId
                            // is removed from AckQueue.
                            AckQueue.getInstance().removeAck(bleDataHeader.getMsgId());
                            break;
                        }
                        case 96: //设备信息交互
                            LogUtils.debug(TAG, "receiver--data--CMD_APP_INTERACTING--dataLenth" + bleDataPayload.getDatas().length);
                            if (bleDataPayload.getDataType() == 0x00) {
                                // Type 0x00 makes 96 the command used for app-device auth and
                                // answers 0100 under the frame's msgId.
                                BleMsgManager.sBaseCmdAppDeviceAuth = 96;
                                receiver4FF0 = true;
                                BleMsgManager.getInstance().sendAnswerMsgNoEncryption(bluetoothDeviceBean, 96, bleDataHeader.getMsgId(), ByteTools.hexToByteArr("0100"));
                                // Cancelling the delayed MSG_GET_INIT_RESULT keeps a queued cmd-79
                                // F10100 answer from being sent after init success is reported.
                                mDataHandler.removeMessages(MSG_GET_INIT_RESULT);
                                BleMsgManager.getInstance().initSuccess(bluetoothDeviceBean);
                            } else if (bleDataPayload.getDataType() == 0x02) {
                                // Answers 0300 even when the payload was too short and
                                // parseBluetoothData stored nothing; other payload types are only
                                // logged.
                                parseBluetoothData(bleData.getBlePayload().getDatas());
                                BleMsgManager.getInstance().sendAnswerMsgNoEncryption(bluetoothDeviceBean, 96, bleDataHeader.getMsgId(), ByteTools.hexToByteArr("0300"));
                            }
                            break;
                        // The payload type selects the step: 0x00 device info, 0x01 connect and
                        // auth, 0x02 time sync, 0x10–0x13 ignored, 0xF0 init config; any other
                        // type is only logged.
                        case 79: // CMD_APP_INTERACTING
                            LogUtils.debug(TAG, "receiver--data--CMD_APP_INTERACTING--dataLenth" + bleDataPayload.getDatas().length);
                            // 27 bytes is exactly the layout read below: 0 type, 1 VID/subtype, 2
                            // status bits, 3–13 product key, 14–19 DN, 20–21 MTU, 22–23 interval,
                            // 24–26 firmware version. A shorter type-0x00 frame matches no branch
                            // and is ignored.
                            if (bleDataPayload.getDataType() == 0x00 && bleDataPayload.getDatas().length >= 27) {
                                BleMsgManager.sBaseCmdAppDeviceAuth = 79;

                                //解析数据
                                BleDeviceInfo bdi = new BleDeviceInfo();
                                byte[] mnsgData = bleDataPayload.getDatas();

                                //去掉首位dataType 的1个字节
                                //VID与业务子类型
                                byte dataByte1 = mnsgData[1];
                                String dataStr1 = ByteTools.byteToBit(dataByte1);
                                StringBuffer sb1 = new StringBuffer(dataStr1);
                                // substring(4, 8) takes the last four characters for the VID and
                                // (0, 4) the first four for the subtype.
                                bdi.setDeviceInfoVID(sb1.substring(4, 8));
                                bdi.setDeviceInfoSubtype(sb1.substring(0, 4));


                                //获取状态位 1个字节 8位
                                byte dataByte2 = mnsgData[2];
                                String dataStr2 = ByteTools.byteToBit(dataByte2);//二进制反序取值
                                // After reversal, character i stands for bit i. substring(0, 2)
                                // holds bits 0–1 and each one-character substring below holds one
                                // bit; bits 3 and 7 are not read.
                                StringBuffer sb2 = new StringBuffer(dataStr2).reverse();

                                //Bit0~1 蓝牙版本
                                bdi.setDeviceInfoBleVersion(sb2.substring(0, 2));
                                //Bit2 是否支持OTA，Bit4 是否有设备密钥，Bit5 连接状态，Bit6 绑定状态
                                bdi.setDeviceInfoSupportOta((Integer.parseInt(sb2.substring(2, 3)) == 1));
                                bdi.setDeviceInfoHasDeviceSecretKey(Integer.parseInt(sb2.substring(4, 5)));
                                bdi.setDeviceInfoBleConnectState(Integer.parseInt(sb2.substring(5, 6)));
                                bdi.setDeviceInfoBleBindState(Integer.parseInt(sb2.substring(6, 7)));


                                //获取PK产品编号 11个字节
                                byte[] pkByte = new byte[11];
                                System.arraycopy(mnsgData, 3, pkByte, 0, 11);
                                // The 11 product-key bytes are decoded as UTF-8 without trimming,
                                // unlike in parseBluetoothData.
                                String pk = ByteTools.getString(pkByte, "UTF8");
                                bdi.setDeviceInfoProductKey(pk);

                                //获取dn号，6个字节 6*8bit
                                byte[] deviceDn = new byte[6];
                                System.arraycopy(mnsgData, 14, deviceDn, 0, 6);
                                for (int i = 0; i < deviceDn.length; i++) {
                                    String.format("%02X:", deviceDn[i]);
                                }
                                ByteTools.getString(deviceDn, "UTF8");
                                // The DN is stored as the hex text of its six bytes.
                                String dnString = ByteTools.byteArrToHex(deviceDn);
                                bdi.setDeviceInfoDn(dnString);


                                //获取蓝牙MTU 2个字节 2*8bit
                                byte[] mtuBy = new byte[2];
                                System.arraycopy(mnsgData, 20, mtuBy, 0, 2);
                                bdi.setDeviceInfoBleDeviceMtu(ByteTools.little_bytesToInt(mtuBy));

                                //获取连接间隔
                                byte[] intervalBy = new byte[2];
                                System.arraycopy(mnsgData, 22, intervalBy, 0, 2);
                                bdi.setDeviceConnectInterval(ByteTools.little_bytesToInt(intervalBy));


                                //获取固件版本号
                                byte[] versionBy = new byte[3];
                                System.arraycopy(mnsgData, 24, versionBy, 0, 3);
                                // The three version bytes are read little-endian as one number.
                                bdi.setDeviceVersion(ByteTools.little_bytesToInt(versionBy));


                                bleDeviceInfo = bdi;
                                // deviceCache comes from the last refreshConfig, so an earlier
                                // 0xF0 frame supplies it.
                                bleDeviceInfo.setDeviceMemory(deviceCache);
                                LogUtils.debug(TAG, "bleDeviceInfo---" + bleDeviceInfo.toString());

                                // Only ever lowers the message MTU: current 247 with device 185
                                // becomes 185, while current 100 with device 185 stays 100.
                                if (BleMsgManager.getInstance().getMsgMtu() > bleDeviceInfo.getDeviceInfoBleDeviceMtu()) {
                                    BleMsgManager.getInstance().setMsgMtu(bleDeviceInfo.getDeviceInfoBleDeviceMtu());
                                }
                                // Unlike the 0xF0 steps, no answer is sent here; the handshake is
                                // reported complete directly.
                                BleMsgManager.getInstance().initSuccess(bluetoothDeviceBean);

                            } else if (bleDataPayload.getDataType() == 0x01) {
                                //请求连接
                                LogUtils.debug(TAG, "receiver--data--请求连接LP");
                                byte[] mnsgData = bleDataPayload.getDatas();

                                AuthApiImpl authApi = AuthApiImpl.getInstance(SdkManager.getInstance().getContext());

                                // Payload: byte 2 is the product-key length, then the key, one DN
                                // length byte and the DN. A payload of two bytes or fewer skips
                                // the auth-cache handling and goes straight to the FGS check.
                                if (mnsgData.length > 2) {
                                    int pkLenth = ByteTools.byte2Int(mnsgData[2]);
                                    // Requiring 4+pkLen bytes makes sure the DN length byte at
                                    // 3+pkLen exists; pkLen 11 with dnLen 12 needs at least 27
                                    // bytes in total.
                                    if (pkLenth < 0 || mnsgData.length < 4 + pkLenth) {
                                        LogUtils.error(TAG, "receiver--data--pk length out of range");
                                        break;
                                    }
                                    byte[] pkBy = new byte[pkLenth];
                                    PrefixLogger.logWithIndex("receiver--data--pk--", pkLenth, TAG);
                                    System.arraycopy(mnsgData, 3, pkBy, 0, pkLenth);
                                    String mPk = ByteTools.getString(pkBy, "UTF8");

                                    int dnLenth = ByteTools.byte2Int(mnsgData[3 + pkLenth]);
                                    PrefixLogger.logWithIndex("receiver--data--dnLenth--", dnLenth, TAG);
                                    if (dnLenth < 0 || mnsgData.length < 4 + pkLenth + dnLenth) {
                                        LogUtils.error(TAG, "receiver--data--dn length out of range");
                                        break;
                                    }
                                    byte[] dnBy = new byte[dnLenth];
                                    System.arraycopy(mnsgData, 4 + pkLenth, dnBy, 0, dnLenth);
                                    String mDeviceName = ByteTools.getString(dnBy, "UTF8");
                                    LogUtils.debug(TAG, "receiver--data--pk dn--" + mPk + "--" + mDeviceName);
                                    // The decoded DN is written onto the device bean that the auth
                                    // calls below receive.
                                    bluetoothDeviceBean.setDeviceName(mDeviceName);

                                    // A further connection for a device name already being
                                    // authenticated is logged by device-id hash and dropped
                                    // without any answer.
                                    if (authApi.isAuthenticatingForDeviceName(mDeviceName)) {
                                        String mDeviceMd5 = LogUtils.md5Hex(bluetoothDeviceBean.getDeviceId());
                                        LogUtils.logDebugPayload(TAG, "receiver--data--same deviceName authenticating, skip auth for this connection\ndeviceMd5=" + mDeviceMd5);
                                        break;
                                    }
                                    // The name is marked as authenticating before the cache
                                    // lookup; within this class the mark is cleared only in the
                                    // FGS error callback.
                                    authApi.setAuthenticatingDeviceName(mDeviceName);

                                    // The cache entry is keyed by product key and DN joined with
                                    // ### and holds hex text.
                                    String cacheData = SharedPrefsStore.getInstance().getString2(mPk + "###" + mDeviceName);

                                    if (!TextUtils.isEmpty(cacheData)) {
                                        try {
                                            // The MD5 digest of the product-key bytes, taken in
                                            // the platform default charset, serves as both AES key
                                            // and IV to CBC-decrypt the cached hex into AuthCache
                                            // JSON.
                                            MessageDigest mSha1Hash = MessageDigest.getInstance("MD5");
                                            mSha1Hash.update(mPk.getBytes());
                                            byte[] mk = mSha1Hash.digest();
                                            byte[] decodeByCBC = AesCbcTools.decodeByCBC(mk, mk, ByteTools.hexToByteArr(cacheData));
                                            String authCacheJson = ByteTools.getString(decodeByCBC, "UTF8");
                                            AuthCache cacheModel = JsonUtils.parseJsonObject(AuthCache.class, authCacheJson);
                                            LogUtils.logRedacted(TAG, "cacheData = " + authCacheJson);

                                            // A valid cache resumes auth with the stored fields
                                            // and returns from handleMessage, skipping the FGS
                                            // check. An expired cache clears the cloud PPE setting
                                            // and falls through to re-auth; a decrypt or parse
                                            // error is logged and also falls through.
                                            if (AuthApiImpl.isAuthCacheValid(cacheModel)) {
                                                authApi.hasAuth(bluetoothDeviceBean, mPk, mDeviceName, cacheModel.getDs(), cacheModel.getExpiretime(), cacheModel.getSign2(), cacheModel.getToken(), cacheModel.getTimestamp2(), cacheModel.getAppId(), cacheModel.getPpeEnv());
                                                return;
                                            }
                                            StarburstConfigImpl.updateCloudPpe(null);
                                            LogUtils.debug(TAG, "auth cache expired or missing PPE snapshot, fallback to device re-auth");
                                        } catch (Exception e) {
                                            LogUtils.error(TAG, "Restore auth cache failed", e);
                                        }

                                    }

                                }
                                // Re-auth path: a passing FGS check starts device connect, and a
                                // failing one clears the authenticating mark so a later connection
                                // for this name is not skipped.
                                AiAgentSdk.getInstance().getAgent().checkFgsState(bluetoothDeviceBean, new IFgsStateCheckCallback() {
                                    @Override
                                    public void onFgsCheckSuccess(BluetoothDeviceBean bluetoothDeviceBean) {
                                        AiAgentSdk.getInstance().getAgent().deviceConnect(bluetoothDeviceBean);
                                    }

                                    @Override
                                    public void onFgsCheckError(BluetoothDeviceBean bluetoothDeviceBean, String code, int errorCode) {
                                        authApi.clearAuthenticating();
                                    }
                                });


                            } else if (bleDataPayload.getDataType() == 0x02) { //设备同步时间
                                LogUtils.debug(TAG, "receiver--data--设备同步时间");
                                // Replies as a cmd-79 request rather than an answer, carrying
                                // payload type 0x02 and the NTP-adjusted time as bytes.
                                byte[] mTime = ByteTools.getBytes(NtpTimeSync.getAdjustedTime());
                                BleMsgManager.getInstance().sendRequestMsgNoEncryption(bluetoothDeviceBean, 79, bleDataPayload.getDataType(), mTime);
                            } else if (bleDataPayload.getDataType() == 0x10 ||
                                    bleDataPayload.getDataType() == 0x11 ||
                                    bleDataPayload.getDataType() == 0x12 ||
                                    bleDataPayload.getDataType() == 0x13) {
                                //不做处理
                            } else if (bleDataPayload.getDataType() == 0xF0) {

                                // Byte 1 selects the init step, while byte 0 is the payload type.
                                // Steps 0x00 to 0x04 all call refreshConfig, which needs at least
                                // 15 bytes; other step values do nothing.
                                byte[] mnsgData = bleDataPayload.getDatas();

                                byte dataType = mnsgData[1];
                                if (dataType == 0x00) {
                                    //初始化信息
                                    //刷新MTU
                                    receiver4FF0 = true;
                                    // Config is refreshed before answering, so MTU and interval
                                    // are already set when sendInit runs.
                                    refreshConfig(mnsgData);
                                    // The answer is F200, a two-byte value per phone, then 0100. A
                                    // phone on API 33 not listed in appConfig sends F2 00 01 00 01
                                    // 00; one on API 29 or lower sends F2 00 00 00 01 00.
                                    StringBuffer sb = new StringBuffer("F200");

                                    int osVersionInteger = Build.VERSION.SDK_INT;
                                    byte[] osVersionByteA = ByteTools.int2Bytes(osVersionInteger, 2);
                                    String osVersion = ByteTools.byteArrToHex(osVersionByteA);

                                    String product = android.os.Build.PRODUCT;
                                    String model = Build.MODEL;
                                    String brand = Build.BRAND;
                                    String manufacturer = Build.MANUFACTURER;
                                    String infoKey = product + "-" + model + "-" + brand + "-" + manufacturer;
                                    BusinessLogger.logValue("info---", infoKey, TAG);
                                    if (appConfig.containsKey(infoKey)) {
                                        sb.append(appConfig.get(infoKey));
                                    } else {
                                        if (osVersionInteger <= 29) {

                                            sb.append("0000");
                                        } else {
                                            sb.append("0100");
                                        }
                                    }

                                    StringBuffer appSb = sb.append("0100");

                                    BleMsgManager.getInstance().sendAnswerMsgNoEncryption(bluetoothDeviceBean, 79, bleDataHeader.getMsgId(), ByteTools.hexToByteArr(appSb.toString()));
                                    //初始化后，发送获取信息的请求
                                    mDataHandler.removeMessages(MSG_GET_INIT_RESULT);
                                    BleMsgManager.getInstance().sendInit(bluetoothDeviceBean);
                                } else if (dataType == 0x01 || dataType == 0x02) {
                                    //刷新MTU
                                    refreshConfig(mnsgData);
                                    // Step 0x02 defers its answer by 1200 ms through
                                    // MSG_GET_INIT_RESULT, which a later 0x00, 0x03 or 0x04 step
                                    // or a cmd-96 type-0x00 frame cancels. Step 0x01 answers at
                                    // once in the same F200 format as step 0x00.
                                    if (mnsgData[1] == 0x02) {
                                        //延迟1.2秒后再回复
                                        Message message = new Message();
                                        message.what = MSG_GET_INIT_RESULT;
                                        message.arg1 = bleDataHeader.getMsgId();
                                        Bundle initBundle = new Bundle();
                                        // The bean goes into the Bundle because the delayed
                                        // handler reads the device only from there.
                                        initBundle.putSerializable("BluetoothDeviceBean", bluetoothDeviceBean);
                                        message.setData(initBundle);
                                        mDataHandler.sendMessageDelayed(message, 1200);
                                    } else {
                                        StringBuffer sb = new StringBuffer("F200");

                                        String product = android.os.Build.PRODUCT;
                                        String model = Build.MODEL;
                                        String brand = Build.BRAND;
                                        String manufacturer = Build.MANUFACTURER;
                                        String infoKey = product + "-" + model + "-" + brand + "-" + manufacturer;
                                        BusinessLogger.logValue("222--info---", infoKey, TAG);
                                        if (appConfig.containsKey(infoKey)) {
                                            sb.append(appConfig.get(infoKey));
                                        } else {
                                            if (Build.VERSION.SDK_INT <= 29) {
                                                sb.append("0000");
                                            } else {
                                                sb.append("0100");
                                            }
                                        }

                                        StringBuffer appSb = sb.append("0100");

                                        BleMsgManager.getInstance().sendAnswerMsgNoEncryption(bluetoothDeviceBean, 79, bleDataHeader.getMsgId(), ByteTools.hexToByteArr(appSb.toString()));
                                    }
                                } else if (dataType == 0x03 || dataType == 0x04) {
                                    // Steps 0x03 and 0x04 only refresh config and cancel a pending
                                    // delayed answer; they send nothing.
                                    refreshConfig(mnsgData);
                                    mDataHandler.removeMessages(MSG_GET_INIT_RESULT);
                                }
                            }
                            break;
                        case 80: // CMD_REQ_TEMPORARY_KEY
                            LogUtils.debug(TAG, "receiver--data--CMD_REQ_TEMPORARY_KEY");

                            break;
                        case 81: // CMD_ACK_TEMPORARY_KEY
                            LogUtils.debug(TAG, "receiver--data--CMD_ACK_TEMPORARY_KEY");
                            break;
                        case 85: // CMD_REQ_DEVICE_KEY
                            LogUtils.debug(TAG, "receiver--data--CMD_REQ_DEVICE_KEY");
                            break;
                        case 86: // CMD_ACK_DEVICE_KEY
                            LogUtils.debug(TAG, "receiver--data--CMD_ACK_DEVICE_KEY");

                            break;
                        case 88: // CMD_REQ_SESSION_KEY
                            LogUtils.debug(TAG, "receiver--data--CMD_REQ_SESSION_KEY");
                            break;
                        case 87: // CMD_BIND_STATE
                            LogUtils.debug(TAG, "receiver--data--CMD_BIND_STATE");


                            break;
                        case 89: // CMD_ACK_SESSION_KEY
                            LogUtils.debug(TAG, "receiver--data--CMD_ACK_SESSION_KEY");
                            // 处理返回的sessionKey
                            byte[] sessionKey = new byte[16];
                            if (bleDataPayload != null && bleDataPayload.getDatas() != null && bleDataPayload.getDatas().length > 15) {
                                System.arraycopy(bleDataPayload.getDatas(), 0, sessionKey, 0, 16);
                            }
                            break;
                        case 68: // CMD_SOCKET
                            LogUtils.debug(TAG, "receiver--data--CMD_SOCKET");
                            break;
                        case 70: // CMD_LOCATION_DATA
                            LogUtils.debug(TAG, "receiver--data--CMD_LOCATION_DATA--" + ByteTools.byteArrToHex(bleDataPayload.getDatas()));
                            break;
                        case 67: // CMD_HTTP
                            LogUtils.debug(TAG, "receiver--data--CMD_HTTP");
                            // The parsed request is tagged with the frame's msgId before
                            // HttpClientManage runs it.
                            HttpRequestBean httpRequestBean = BleDataTool.parseHttpRequest(bleDataPayload.getDatas());
                            httpRequestBean.setId(bleDataHeader.getMsgId());
                            LogUtils.debugUnredacted(TAG, "receiver--data--requestBean--" + httpRequestBean.toString());
                            HttpClientManage.getInstance().requestHttp(httpRequestBean);
                            break;
                        case 127: // CMD_CUSTOM_DATA
                            LogUtils.debug(TAG, "receiver--data--CMD_CUSTOM_DATA");
                            byte[] stripBytes = bleDataPayload.getDatas();
                            if (bleDataPayload.getDataType() == 0x00) {
                                // Byte 1 selects the strip-width test step; byte 0 is not checked.
                                if (stripBytes[1] == 0x04) {//带宽测试配置，数据准备好后回复 00 04 00
                                    // The msgId is copied to a local because bleDataHeader is
                                    // assigned more than once and so cannot be captured by the
                                    // lambda.
                                    int configMsgId = bleDataHeader.getMsgId();
                                    // The ready callback is set before the test is prepared. When
                                    // it fires, it answers 00 04 00 under command 127 with the
                                    // config frame's msgId.
                                    StripWidthTestManage.getInstance().setIonDataReadyFinish(() -> BleMsgManager.getInstance()
                                            .sendAnswerMsgNoEncryption(bluetoothDeviceBean, 127, configMsgId, new byte[]{0x00, 0x04, 0x00}));
                                    StripWidthTestManage.getInstance().readyStripWidthTest(stripBytes);
                                } else if (stripBytes[1] == 0x05) {
                                    StripWidthTestManage.getInstance().next();
                                } else if (stripBytes[1] == 0x06) {//操作
                                    // Bytes 2 and 3 both 01 close the test and skip the two stops
                                    // below. Otherwise each byte set to 01 stops its own side: 01
                                    // 00 stops only receiving, 00 01 only sending.
                                    if (stripBytes[2] == 0x01 && stripBytes[3] == 0x01) {//进入封测，关闭窄带
                                        StripWidthTestManage.getInstance().closeStripWidth();
                                        break;
                                    }

                                    if (stripBytes[2] == 0x01) {//退出接锁
                                        StripWidthTestManage.getInstance().stopReceiver();
                                    }

                                    if (stripBytes[3] == 0x01) {//退出发码
                                        StripWidthTestManage.getInstance().stopSend();
                                    }
                                }

                            } else if (bleDataPayload.getDataType() == 0x01) {

                                // Type 0x01 frames carry test data, passed on with their msgId.
                                StripWidthTestManage.getInstance().reciverData(bleDataHeader.getMsgId(), bleDataPayload.getDatas());
                            }

                            break;
                        case 240: // CMD_ERROR_CODE
                            LogUtils.debug(TAG, "receiver--data--CMD_ERROR_CODE---" + ByteTools.byteArrToHex(bleDataPayload.getDatas()));
                            ByteTools.byte2Int(bleDataPayload.getDatas()[1]);
                            // Any error-code frame also closes the strip-width test.
                            StripWidthTestManage.getInstance().closeStripWidth();
                            break;
                    }

                }
            };

            // Registered only once both handlers exist; Looper.loop then blocks this thread while
            // it processes messages.
            MsgPackageManage.getInstance().init(mDistributeHandler);
            Looper.loop();
        }
    }


    /**
     * Resets per-connection state: package handling, the repeat map, device info and receiver4FF0.
     * It also drops every queued or delayed message on both handlers, including a pending init
     * answer. deviceCache, appConfig, the upload callback and the looper thread are kept for reuse
     * by init.
     */
    public void clear() {
        MsgPackageManage.getInstance().clear();
        msgReceiverMap.clear();
        bleDeviceInfo = null;
        receiver4FF0 = false;
        // Both handlers are created together on the looper thread, so before it runs neither
        // exists and there is nothing to remove.
        if (mDataHandler != null && mDistributeHandler != null) {
            mDataHandler.removeCallbacksAndMessages(null);
            mDistributeHandler.removeCallbacksAndMessages(null);
        }
    }


    /**
     * Callable from any thread; it only posts a message, so decoding and dispatch happen on the
     * looper thread in arrival order.
     */
    public synchronized void onReceiverData(BluetoothDeviceBean bluetoothDeviceBean, byte[] mBuffer) {
        if (mDataHandler == null) {
            LogUtils.debug(TAG, "mDataHandler is null");
            return;
        }
        String value = "";

        // Buffers over 300 bytes are logged by length only, shorter ones as full hex.
        if (mBuffer.length > 300) {

            value = mBuffer.length + "";
        } else {

            value = ByteTools.byteArrToHex(mBuffer);
        }
        LogUtils.debug(TAG, "onReceiverData--" + value);
        Message m = new Message();
        m.what = MSG_RECEIVER;
        m.obj = mBuffer;
        Bundle bundle = new Bundle();
        bundle.putSerializable("BluetoothDeviceBean", bluetoothDeviceBean);
        m.setData(bundle);
        mDataHandler.sendMessage(m);
    }


    /**
     * Call before feeding data. The first call starts the looper thread, which creates the
     * handlers and registers the distribute handler itself. Later calls reuse that thread and
     * register the existing distribute handler with MsgPackageManage again, for example after
     * clear. The callback is replaced on every call.
     */
    public void init(IBtDataUploadCallback dataUpload) {
        LogUtils.debug(TAG, "init ==> " + dataUpload);
        mBtDataUpload = dataUpload;
        // Puts the same three entries on each call; HashMap.put overwrites, so repeated calls add
        // nothing.
        appConfig.put("PCAM10-PCAM10-OPPO-OPPO", "0200");
        appConfig.put("begonia-Redmi Note 8 Pro-Redmi-Xiaomi", "0300");
        appConfig.put("CET-AL00-CET-AL00-HUAWEI-HUAWEI", "0400");

        if (msgReceiverLooperThread == null) {
            msgReceiverLooperThread = new MsgReceiverLooperThread();
            msgReceiverLooperThread.start();
        } else {
            MsgPackageManage.getInstance().init(mDistributeHandler);
        }
    }


    /**
     * 分发数据，判断消息是否属于分包
     */
    public void distributeBleData(BluetoothDeviceBean mBluetoothDeviceBean, BleData bleData) {
        // Logs the command type as a single hex byte.
        LogUtils.debug(TAG, "distributeBleData--CmdType--" + ByteTools.byteArrToHex(ByteTools.little_intToByte(bleData.getBlePayload().getCmdType(), 1)));
        BleHeader bleHeader = bleData.getHeader();
        Message message = new Message();
        // A zero split flag means the frame is whole and goes straight to the distribute handler
        // with its command type as msg.what; any other flag hands it to MsgPackageManage instead.
        if (bleHeader.getMsgSplit() == 0) {
            //不是分包处理规则，将数据分发到子类中
            message.what = bleData.getBlePayload().getCmdType();
            message.obj = bleData;
            Bundle b = new Bundle();
            b.putSerializable("BluetoothDeviceBean", mBluetoothDeviceBean);
            message.setData(b);
            mDistributeHandler.sendMessage(message);
        } else {
            //分包处理规则
            MsgPackageManage.getInstance().handlePackageMsg(bleData);
        }
    }

    /**
     * Same little-endian decoding as parseLittleEndianInt, in a static method: bytes 10 27 at
     * offset 0 with length 2 give 0x2710, which is 10000.
     */
    private static int byteArrayToIntLittleEndian(byte[] bytes, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            value |= (bytes[offset + i] & 0xFF) << (8 * i);
        }
        return value;
    }

    /**
     * Returns the stored instance itself, or null before any device-info frame or after clear.
     */
    public BleDeviceInfo getBleDeviceInfo() {
        return bleDeviceInfo;
    }


    /**
     * Offsets of an init-step payload: 2–3 MTU, 4 a one-byte max value, 5 connection interval, 6–9
     * cache size, 10 a token byte, 11–14 device memory, all little-endian. Payloads under 15 bytes
     * are logged and change nothing.
     */
    private void refreshConfig(byte[] initMsgData) {
        //刷新配置
        if (initMsgData == null || initMsgData.length < 15) {
            LogUtils.error(TAG, "refreshConfig--data length out of range");
            return;
        }
        byte[] mtu = new byte[2];
        byte[] cacheSize = new byte[4];
        byte[] deviceCacheData = new byte[4];
        byte[] max = new byte[1];
        byte[] interval = new byte[1];
        byte[] token = new byte[1];

        //MTU
        System.arraycopy(initMsgData, 2, mtu, 0, 2);

        System.arraycopy(initMsgData, 4, max, 0, 1);
        //连接间隔
        System.arraycopy(initMsgData, 5, interval, 0, 1);


        //用户缓存
        System.arraycopy(initMsgData, 6, cacheSize, 0, 4);
        System.arraycopy(initMsgData, 10, token, 0, 1);
        //设备运存空间
        System.arraycopy(initMsgData, 11, deviceCacheData, 0, 4);

        int cacheSizeValue = ByteTools.little_bytesToInt(cacheSize);
        int intervalValue = ByteTools.little_bytesToInt(interval);


        int mtuValue = ByteTools.little_bytesToInt(mtu);
        //刷新设备运存
        deviceCache = ByteTools.little_bytesToInt(deviceCacheData);


        // The interval byte is divided by 4 with integer division: 24 gives 6, 3 gives 0.
        BleMsgManager.getInstance().setMsgInterval(intervalValue / 4);
        LogUtils.debug(TAG, "222--mtu=" + mtuValue + "--cacheSize=" + cacheSizeValue + "--interval=" + intervalValue + "--deviceCache=" + deviceCache);
        // Sets the message MTU directly, so it can raise it, unlike the cmd-79 device-info path,
        // which only lowers it.
        BleMsgManager.getInstance().setMsgMtu(mtuValue);

    }


}
