/*
 * Bridges a Bluetooth device's voice-chat protocol (message type 74) to the VoiceChatWs session.
 * Incoming device frames go through handMsg to a Handler on a dedicated looper thread, keyed by
 * the payload data type. That handler starts, feeds, stops and times out the session. It also
 * replies to the device and optionally dumps the raw device audio to a file. App-side calls such
 * as startVoiceChat, stopVoiceChat, startPlayAudio and stopPlayAudio send request frames to the
 * master device. The shared state these paths touch is isStart, vcDialogId, startConfig and the
 * dump stream: init must run before any frames can be handled, and a start config only takes
 * effect once the device's MSG_START arrives.
 */
package com.pellanex.sdk.core.voicechat;

import util.ExceptionLogger;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.pellanex.sdk.api.AudioScene;
import com.pellanex.sdk.api.AudioSessionStorageConfig;
import com.pellanex.sdk.api.OnDeviceRecordStateListener;
import com.pellanex.sdk.business.BuilderLogger;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.asr.BleMsgSender;
import com.pellanex.sdk.core.asr.PrefixLogger;
import com.pellanex.sdk.core.audio.AudioUploadPacketizer;
import com.pellanex.sdk.core.auth.AuthApiImpl;
import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.device.bt.ConnectedDeviceManager;
import com.pellanex.sdk.core.device.bt.entity.BleData;
import com.pellanex.sdk.core.device.bt.entity.BlePayload;
import com.pellanex.sdk.core.feed.deviceconfig.BluetoothConfigManager;
import com.pellanex.sdk.core.feed.tts.TtsBtDataManager;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.core.recorder.AudioStoragePathResolver;
import com.pellanex.sdk.req.VoiceChatStartConfig;
import com.pellanex.sdk.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VoiceChatBtDataManager {
    private final String TAG = "VoiceChatBtDataManager";
    /**
     * Created lazily by getInstance on first use and shared by every caller, including
     * setVcDialogId, which reaches it through getInstance rather than this.
     */
    private static VoiceChatBtDataManager instance;

    /**
     * Re-chunks device audio from the device's input packet size into the upload size configured
     * at MSG_START; reset by release and drained by flushAudioUploadTail.
     */
    private final AudioUploadPacketizer audioUploadPacketizer = new AudioUploadPacketizer();
    /**
     * True between a successful MSG_START and any stop, timeout or terminal status; audio is
     * forwarded upstream only while it is true.
     */
    private boolean isStart = false;

    /**
     * Dialog id of the current chat. It is 2 until MSG_START reads the device's id from the
     * payload, and release puts it back to 2.
     */
    private int vcDialogId = (int) 2;
    /**
     * Created inside VoiceChatLooperThread.run, so it stays null until init has started the thread
     * and that thread has prepared its looper.
     */
    private Handler mVcMsgHandler;
    private VoiceChatLooperThread voiceChatLooperThread;
    /**
     * The dump path and stream are set together by openVoiceChatAudioDump and cleared together by
     * closeVoiceChatOpusDump; a non-null stream means a dump is open.
     */
    private String voiceChatOpusDumpPath;
    private OutputStream voiceChatOpusDumpStream;

    private OnDeviceRecordStateListener onDeviceRecordStateListener;
    /**
     * Maps a dialog id reported by a custom device to the app-side id that is sent back in TTS
     * start/stop frames; used only when isCustomDevice is true.
     */
    public Map<Integer, Integer> deviceAppDialogIdMap = new HashMap<>();
    /**
     * Product keys that isCustomDevice compares against AuthApiImpl.productKey.
     */
    public List<String> customDialogIdPks = new ArrayList<String>() {{
        add("");
        add("");
    }};

    /**
     * Dialog ids whose TTS start/stop notifications are not forwarded to the device;
     * startPlayAudio and stopPlayAudio return early for them.
     */
    public List<Integer> textRequestDialogIdMap = new ArrayList<>();

    /**
     * Defaults that MSG_START overwrites with the sizes the device announces.
     */
    private int opusInputPackageSize = 40;
    private int opusOutputPackageSize = 320;
    /**
     * Chooses whether ending a chat calls VoiceChatWs.interrupt (true, the default) or
     * VoiceChatWs.stop; read by applyStopBehavior.
     */
    private volatile boolean stopNeedInterrupt = true;
    /**
     * Holds the config from the last startVoiceChat call until MSG_START consumes it and replaces
     * it with a default instance.
     */
    private volatile VoiceChatStartConfig startConfig = new VoiceChatStartConfig();

    public static VoiceChatBtDataManager getInstance() {
        if (instance == null) {
            instance = new VoiceChatBtDataManager();
        }
        return instance;
    }

    public int getVcDialogId() {
        return vcDialogId;
    }

    /**
     * Posts the frame to the looper thread with its payload data type as Message.what, which
     * selects the case in handleMessage. Frames that arrive before init has created the handler
     * are dropped silently.
     */
    public void handMsg(BleData msg) {
        if (mVcMsgHandler != null) {
            Message msg_ = mVcMsgHandler.obtainMessage(msg.getBlePayload().getDataType());
            msg_.obj = msg;
            mVcMsgHandler.sendMessage(msg_);
        }
    }

    /**
     * Starts the looper thread at most once; later calls do nothing while the thread object
     * exists.
     */
    public void init() {
        if (voiceChatLooperThread == null) {
            voiceChatLooperThread = new VoiceChatLooperThread();
            voiceChatLooperThread.start();
        }
    }

    public boolean isStart() {
        return isStart;
    }

    /**
     * Resets the dialog id and the packetizer and closes any open dump. It leaves isStart and the
     * looper thread as they are.
     */
    public void release() {
        vcDialogId = 2;
        audioUploadPacketizer.reset();
        closeVoiceChatOpusDump();
    }

    public void setOnDeviceRecordStateListener(OnDeviceRecordStateListener onDeviceRecordStateListener) {
        this.onDeviceRecordStateListener = onDeviceRecordStateListener;
    }

    public void setStopNeedInterrupt(boolean stopNeedInterrupt) {
        this.stopNeedInterrupt = stopNeedInterrupt;
    }

    /**
     * Besides storing the id, tells a non-custom device the new app dialog id through
     * syncAppDialogIdToDevice.
     */
    public void setVcDialogId(int vcDialogId) {
        this.vcDialogId = vcDialogId;
        getInstance().syncAppDialogIdToDevice(vcDialogId);
    }

    /**
     * Tells the device that TTS playback starts by sending command 0x08, the same value as
     * MSG_TTS_START, plus a four-byte dialog id. Custom devices need the id in
     * deviceAppDialogIdMap and get the mapped id. Other devices need the id to equal vcDialogId.
     * For example, with vcDialogId 7 a call with 7 sends, while a call with 8 returns silently.
     */
    public void startPlayAudio(int dialogId) {
        LogUtils.debug(TAG, "startPlayAudio ttsDialogId -> " + dialogId);
        LogUtils.debug(TAG, "MSG_TTS_START--, current dialogId -> " + vcDialogId + "" + dialogId);
        if (textRequestDialogIdMap.contains(dialogId)) {
            PrefixLogger.logWithIndex("textRequestDialogIdMap contains dialogId, return ", dialogId, TAG);
            return;
        }
        // Default for the non-custom branch, where the id has already been checked against
        // vcDialogId.
        int dialogId_ = vcDialogId;
        if (isCustomDevice()) {
            if (deviceAppDialogIdMap.get(dialogId) == null) {
                return;
            }
            dialogId_ = deviceAppDialogIdMap.get(dialogId);
            PrefixLogger.logWithIndex("custom device, map dialogId -> ", dialogId_, TAG);
        } else {
            if (vcDialogId != dialogId)
                return;
        }
        byte[][] bytes = new byte[][]{
                new byte[]{(byte) 0x08, (byte) 0x00},
                ByteTools.little_intToByte(dialogId_, 4)
        };
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(ConnectedDeviceManager.getInstance().getMasterDevice(), 74, ByteTools.concatAll(bytes));
    }

    public void startVoiceChat() {
        startVoiceChat(new VoiceChatStartConfig());
    }

    /**
     * Mirror of startPlayAudio with command 0x0A (MSG_TTS_END): the same text-request skip, custom
     * mapping and dialog-id match decide whether anything is sent.
     */
    public void stopPlayAudio(int dialogId) {
        LogUtils.debug(TAG, "stopPlayAudio ttsDialogId -> " + dialogId);
        LogUtils.debug(TAG, "MSG_TTS_END--, current dialogId -> " + vcDialogId + "" + dialogId);
        if (textRequestDialogIdMap.contains(dialogId)) {
            PrefixLogger.logWithIndex("textRequestDialogIdMap contains dialogId, return ", dialogId, TAG);
            return;
        }
        int dialogId_ = vcDialogId;
        if (isCustomDevice()) {
            if (deviceAppDialogIdMap.get(dialogId) == null) {
                return;
            }
            dialogId_ = deviceAppDialogIdMap.get(dialogId);
            PrefixLogger.logWithIndex("custom device, map dialogId -> ", dialogId_, TAG);
        } else {
            if (vcDialogId != dialogId)
                return;
        }
        byte[][] bytes = new byte[][]{
                new byte[]{(byte) 0x0A, (byte) 0x00},
                ByteTools.little_intToByte(dialogId_, 4)
        };
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(ConnectedDeviceManager.getInstance().getMasterDevice(), 74, ByteTools.concatAll(bytes));
    }

    /**
     * Ends the chat from the app side. It sends command 0x06 (MSG_STOP) with the given id, ends
     * the websocket session by the stopNeedInterrupt rule and marks the conversation inactive. It
     * then clears isStart so that later audio frames are no longer uploaded, and closes the dump.
     */
    public void stopVoiceChat(int dialogId) {
        LogUtils.debug(TAG, "stopVoiceChat, stopNeedInterrupt=" + stopNeedInterrupt);
        byte[][] bytes = new byte[][]{
                new byte[]{(byte) 0x06, (byte) 0x00},
                ByteTools.little_intToByte(dialogId, 4)
        };
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(ConnectedDeviceManager.getInstance().getMasterDevice(), 74, ByteTools.concatAll(bytes));
        applyStopBehavior();
        VoiceChatWs.getInstance().setConversationActive(false);
        isStart = false;
        closeVoiceChatOpusDump();
    }

    /**
     * Sends command 0x10 (MSG_TEXT_REQUEST) for the given dialog id; it does not change session
     * state or textRequestDialogIdMap.
     */
    public void textRequest(int dialogId) {
        PrefixLogger.logWithIndex("textRequest textRequestDialogId -> ", dialogId, TAG);
        byte[][] bytes = new byte[][]{
                new byte[]{(byte) 0x10, (byte) 0x00},
                ByteTools.little_intToByte(dialogId, 4)
        };
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(ConnectedDeviceManager.getInstance().getMasterDevice(), 74, ByteTools.concatAll(bytes));
    }

    private void applyStopBehavior() {
        if (stopNeedInterrupt) {
            VoiceChatWs.getInstance().interrupt();
        } else {
            VoiceChatWs.getInstance().stop();
        }
    }

    /**
     * Flushes and closes the dump stream. Only a file that exists and is non-empty is logged and
     * reported through notifyAudioFileSaved, so an empty dump is never announced. The finally
     * block clears both fields even when closing throws, so openVoiceChatAudioDump can open a new
     * dump afterwards.
     */
    private void closeVoiceChatOpusDump() {
        if (voiceChatOpusDumpStream != null) {
            final String dumpPath = voiceChatOpusDumpPath;
            try {
                voiceChatOpusDumpStream.flush();
                voiceChatOpusDumpStream.close();
                LogUtils.debug(TAG, "closeVoiceChatOpusDump path=" + dumpPath);
                final File dumpFile = TextUtils.isEmpty(dumpPath) ? null : new File(dumpPath);
                if (dumpFile != null && dumpFile.isFile() && dumpFile.length() > 0) {
                    AudioStoragePathResolver.logSavedPath(AudioScene.CHAT, "primary", dumpPath);
                    VoiceChatWs.getInstance().notifyAudioFileSaved(dumpPath);
                }
            } catch (IOException e) {
                LogUtils.debug(TAG, "closeVoiceChatOpusDump failed " + e.getMessage());
            } finally {
                voiceChatOpusDumpStream = null;
                voiceChatOpusDumpPath = null;
            }
        }
    }

    /**
     * Builds a new config from the given one, or from a default instance when it is null.
     * Non-positive idle timeout and end window values are replaced: an idle timeout of 0 becomes
     * 10000 ms, and an end window of -1 becomes 900.
     */
    private VoiceChatStartConfig copyOrDefault(VoiceChatStartConfig source) {
        VoiceChatStartConfig safeConfig = source == null ? new VoiceChatStartConfig() : source;
        VoiceChatStartConfig copiedConfig = new VoiceChatStartConfig()
                .setEnableImageIntent(safeConfig.isEnableImageIntent())
                .setMemoryEnable(safeConfig.isMemoryEnable())
                .setMusicEnable(safeConfig.isMusicEnable())
                .setEnableOpenClaw(safeConfig.isEnableOpenClaw())
                .setLocation(safeConfig.getLocation())
                .setLanguage(safeConfig.getLanguage())
                .setTargetLanguage(safeConfig.getTargetLanguage())
                .setPromptVars(safeConfig.getPromptVars())
                .setAudioStorageConfig(safeConfig.getAudioStorageConfig())
                .setIdleTimeoutEnable(safeConfig.isIdleTimeoutEnable())
                .setIdleTimeoutMillis(safeConfig.getIdleTimeoutMillis() > 0 ? safeConfig.getIdleTimeoutMillis() : 10000L)
                .setEndWindowSize(safeConfig.getEndWindowSize() > 0 ? safeConfig.getEndWindowSize() : 900);
        return copiedConfig;
    }

    /**
     * Sends the bytes still held by the packetizer after the device stops sending audio. Nothing
     * is sent when the remainder is empty or the session is no longer started.
     */
    private void flushAudioUploadTail() {
        byte[] tailChunk = audioUploadPacketizer.drain();
        if (tailChunk.length > 0 && isStart) {
            VoiceChatWs.getInstance().data(tailChunk);
        }
    }

    /**
     * True only for a non-empty product key that is listed in customDialogIdPks; this switches the
     * TTS frames to id mapping and suppresses the dialog-id sync.
     */
    private boolean isCustomDevice() {
        return !TextUtils.isEmpty(AuthApiImpl.productKey) && customDialogIdPks.contains(AuthApiImpl.productKey);
    }

    /**
     * Opens an appending dump file only when saving is enabled for the chat scene and no dump is
     * already open. The file name joins the dialog id, an underscore, the NTP-adjusted time
     * formatted as text and the extension chosen by the audio type. Any failure leaves both dump
     * fields null, so writes become no-ops.
     */
    private void openVoiceChatAudioDump(int vcDialogId, int audioTypeIntent, AudioSessionStorageConfig config) {
        if (!AudioStoragePathResolver.isAudioFileSaveEnabled(AudioScene.CHAT, config)) {
            return;
        }
        if (voiceChatOpusDumpStream != null) {
            return;
        }
        try {
            voiceChatOpusDumpPath = AudioStoragePathResolver.resolvePrimaryFile(AudioScene.CHAT, config, null,
                    (vcDialogId + "_" + new SimpleDateFormat("").format(new Date(NtpTimeSync.getAdjustedTime())) + resolveAudioExtension(audioTypeIntent))
            ).getAbsolutePath();
            voiceChatOpusDumpStream = new FileOutputStream(voiceChatOpusDumpPath, true);
            AudioStoragePathResolver.logWritingPath(AudioScene.CHAT, "primary", voiceChatOpusDumpPath);
        } catch (Exception e) {
            voiceChatOpusDumpStream = null;
            voiceChatOpusDumpPath = null;
            ExceptionLogger.logException(e, "openVoiceChatOpusDump failed ", TAG);
        }
    }

    /**
     * Maps the device's audio type byte to a file extension. Types 1 and 2 give .opus, matching
     * the opus codec chosen at MSG_START; unknown values fall back to .raw.
     */
    private String resolveAudioExtension(int audioTypeIntent) {
        switch (audioTypeIntent) {
            case 1:
            case 2:
                return ".opus";
            case 4:
                return ".wav";
            case 3:
                return ".ogg";
            case 0:
                return ".pcm";
            case 5:
                return "";
            default:
                return ".raw";
        }
    }

    /**
     * Sends command 0x0E with the dialog id and one trailing zero byte; custom devices get no sync
     * because their ids are mapped per frame instead.
     */
    private void syncAppDialogIdToDevice(int dialogId) {
        if (isCustomDevice()) {
            return;
        }
        byte[][] bytes = new byte[][]{
                new byte[]{(byte) 0x0E, (byte) 0x00},
                ByteTools.little_intToByte(dialogId, 4),
                new byte[]{0x00}
        };
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(ConnectedDeviceManager.getInstance().getMasterDevice(), 74, ByteTools.concatAll(bytes));
    }

    /**
     * Appends device audio to the open dump; with no dump or no data it does nothing. Write errors
     * are only logged, so the upload path carries on.
     */
    private void writeVoiceChatOpusDump(byte[] audioData) {
        if (voiceChatOpusDumpStream == null || audioData == null || audioData.length == 0) {
            return;
        }
        try {
            voiceChatOpusDumpStream.write(audioData);
        } catch (IOException e) {
            LogUtils.debug(TAG, "writeVoiceChatOpusDump failed " + e.getMessage());
        }
    }

    /**
     * Only requests a chat. It closes any previous dump, keeps a copy of the config and sends
     * command 0x00 to the device. isStart, vcDialogId and the websocket session are set up later,
     * when the device's MSG_START frame reaches the handler.
     */
    public void startVoiceChat(VoiceChatStartConfig config) {
        LogUtils.debug(TAG, "startVoiceChat");
        closeVoiceChatOpusDump();
        startConfig = copyOrDefault(config);
        BleMsgSender.sendRawMessage(BleMsgManager.getInstance(), 74, new byte[]{(byte) 0x00, (byte) 0x00});
    }

    /**
     * Frame codes the device puts in the payload data type; each *_REP value is its request code
     * plus one.
     */
    public class VoiceChatLooperThread extends Thread {
        public static final int MSG_STOP = 6;
        public static final int MSG_STOP_REP = 7;
        public static final int MSG_TTS_START = 8;
        public static final int MSG_TTS_START_REP = 9;
        public static final int MSG_TTS_END = 10;
        public static final int MSG_TTS_END_REP = 11;
        public static final int MSG_START = 0;
        public static final int MSG_START_REP = 1;
        public static final int MSG_SEND_AUDIO = 2;
        public static final int MSG_SEND_AUDIO_REP = 3;
        public static final int MSG_STOP_SEND_AUDIO = 4;
        public static final int MSG_STOP_SEND_AUDIO_REP = 5;
        public static final int MSG_PREFETCH = 13;
        public static final int MSG_STATUS_SYNC = 18;
        public static final int MSG_STATUS_SYNC_REP = 19;
        public static final int MSG_CHAT_TIME_OUT = 20;
        public static final int MSG_CHAT_TIME_OUT_REP = 21;

        public static final int MSG_TEXT_REQUEST = 16;
        /**
         * Audio type names passed to VoiceChatWs.start, indexed by the type byte of MSG_START;
         * MSG_START rejects indexes outside 0..5.
         */
        String[] audio_types = new String[]{"raw", "raw", "raw", "ogg", "wav", ""};

        private VoiceChatLooperThread() {}

        @Override
        public void run() {
            // Looper.prepare must come before the Handler is created so the Handler binds to this
            // thread's looper, and Looper.loop then blocks this thread to process messages.
            Looper.prepare();
            mVcMsgHandler = new Handler() {
                @SuppressLint("HandlerLeak")
                @Override
                public void handleMessage(Message msg_) {
                    super.handleMessage(msg_);
                    BuilderLogger.logWithValue(new StringBuilder("handleMessage, msg.what -> "), msg_.what, TAG);
                    byte[] payload = null;
                    BleData msg = null;
                    // A BleData message supplies payload, while an Integer message supplies only
                    // dialogId; for a BleData message dialogId stays -1.
                    int dialogId = -1;
                    if (msg_.obj instanceof BleData) {
                        msg = (BleData) msg_.obj;
                        BlePayload blePayload = msg.getBlePayload();
                        payload = blePayload != null ? blePayload.getDatas() : null;
                    } else if (msg_.obj instanceof Integer) {
                        dialogId = (Integer) msg_.obj;
                    }
                    switch (msg_.what) {
                        case MSG_START:
                            LogUtils.debug(TAG, "receiver--data--MSG_START");
                            // Reply layout: result byte 1, then a sub result byte, then a zero
                            // byte.
                            final byte[] bytes = new byte[3];
                            bytes[0] = (byte) 0x01;//result
                            int audioTypeInt = payload != null && payload.length > 2 ? ByteTools.byte2Int(payload[2]) : -1;
                            // A valid start needs at least 10 payload bytes: byte 1 must be 0x01,
                            // byte 2 is the audio type (0..5), byte 3 is the input packet size,
                            // bytes 4-5 are the output packet size and bytes 6-9 are the dialog
                            // id. Other payloads skip session setup but are still answered below.
                            if (payload != null && payload.length >= 10 && ByteTools.byte2Int(payload[1]) == 0x01
                                    && audioTypeInt >= 0 && audioTypeInt < audio_types.length) {
                                String audioType = audio_types[audioTypeInt];
                                isStart = true;
                                // Types 1 and 2 are uploaded as opus, and every other valid type
                                // as raw, for both the packetizer and VoiceChatWs.start.
                                String codec = (audioTypeInt == 1 || audioTypeInt == 2) ? "opus" : "raw";
                                int inputPackageSize = ByteTools.byte2Int(payload[3]);
                                byte[] bytes_ = new byte[2];
                                System.arraycopy(payload, 4, bytes_, 0, 2);
                                int outputPackageSize = ByteTools.little_bytesToInt(bytes_);
                                opusInputPackageSize = inputPackageSize;
                                opusOutputPackageSize = outputPackageSize;
                                audioUploadPacketizer.configure(codec, inputPackageSize, outputPackageSize);
                                byte[] bytes_vcDialogId = new byte[4];
                                System.arraycopy(payload, 6, bytes_vcDialogId, 0, 4);
                                vcDialogId = ByteTools.little_bytesToInt(bytes_vcDialogId);

                                VoiceChatWs.getInstance().setConversationActive(true);
                                VoiceChatWs.getInstance().start(vcDialogId, audioType, codec, inputPackageSize, outputPackageSize, "start", startConfig);
                                openVoiceChatAudioDump(vcDialogId, audioTypeInt, startConfig.getAudioStorageConfig());
                                // The config is used for a single session; a later start without a
                                // new startVoiceChat call uses defaults.
                                startConfig = new VoiceChatStartConfig();

                                bytes[1] = (byte) 0x00;//sub result
                            } else {
                                bytes[1] = (byte) 0x01;
                            }
                            bytes[1] = (byte) 0x00;
                            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(ConnectedDeviceManager.getInstance().getMasterDevice(), 74, msg.getHeader().getMsgId(), bytes);
                            // When the device config reports no A2DP support, TTS state in
                            // TtsBtDataManager is reset at chat start and at MSG_STOP.
                            if (BluetoothConfigManager.getInstance().getConfig().audioPlay.isSupportA2dp == 0) {
                                TtsBtDataManager.getInstance().resetAll();
                            }
                            break;
                        case MSG_START_REP:
                            LogUtils.debug(TAG, "receiver--data--MSG_START_REP");
                            break;
                        case MSG_SEND_AUDIO:
                            LogUtils.debug(TAG, "receiver--data--MSG_SEND_AUDIO");
                            // The first payload byte is not audio, so a payload of 41 bytes gives
                            // 40 audio bytes; a one-byte payload gives an empty array, which the
                            // dump write ignores.
                            if (payload == null || payload.length < 1) {
                                break;
                            }
                            byte[] audioData = new byte[payload.length - 1];
                            System.arraycopy(payload, 1, audioData, 0, audioData.length);
                            // The dump is written whether or not the session has started, while
                            // the upload below happens only while isStart is true.
                            writeVoiceChatOpusDump(audioData);
                            if (isStart) {
                                for (byte[] chunk : audioUploadPacketizer.offer(audioData)) {
                                    VoiceChatWs.getInstance().data(chunk);
                                }
                            }
                            break;

                        case MSG_STOP_SEND_AUDIO:
                            LogUtils.debug(TAG, "receiver--data--MSG_STOP_SEND_AUDIO");
                            // The tail must be flushed before isStart is cleared, because
                            // flushAudioUploadTail drops the remainder once the session is no
                            // longer started.
                            flushAudioUploadTail();
                            // Answer carries 0x05 (MSG_STOP_SEND_AUDIO_REP) and the current dialog
                            // id. The dump stays open here; it is closed on MSG_STOP,
                            // MSG_STOP_REP, a terminal status or a timeout.
                            byte[][] bytes1 = new byte[][]{new byte[]{(byte) 0x05, (byte) 0x00}, ByteTools.little_intToByte(vcDialogId, 4)};
                            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(ConnectedDeviceManager.getInstance().getMasterDevice(), 74, msg.getHeader().getMsgId(), ByteTools.concatAll(bytes1));
                            VoiceChatWs.getInstance().stop();
                            isStart = false;
                            break;
                        case MSG_STOP:
                            LogUtils.debug(TAG, "receiver--data--MSG_STOP");
                            // The device's stop is acknowledged with an empty answer before local
                            // teardown, which follows the same steps as stopVoiceChat.
                            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(ConnectedDeviceManager.getInstance().getMasterDevice(), 74, msg.getHeader().getMsgId(), new byte[]{});
                            applyStopBehavior();
                            VoiceChatWs.getInstance().setConversationActive(false);
                            isStart = false;
                            closeVoiceChatOpusDump();
                            if (BluetoothConfigManager.getInstance().getConfig().audioPlay.isSupportA2dp == 0) {
                                TtsBtDataManager.getInstance().resetAll();
                            }
                            break;
                        case MSG_TTS_START:
                            LogUtils.debug(TAG, "MSG_TTS_START--, current dialogId -> " + vcDialogId + "" + dialogId);
                            // Unlike startPlayAudio, these cases always compare against vcDialogId
                            // and never use the custom-device mapping.
                            if (vcDialogId != dialogId) {
                                return;
                            }
                            byte[][] bytes2 = new byte[][]{
                                    new byte[]{(byte) 0x08, (byte) 0x00},
                                    ByteTools.little_intToByte(vcDialogId, 4)
                            };
                            BleMsgManager.getInstance().sendRequestMsgNoEncryption(ConnectedDeviceManager.getInstance().getMasterDevice(), 74, ByteTools.concatAll(bytes2));
                            break;
                        case MSG_TTS_END:
                            LogUtils.debug(TAG, "MSG_TTS_END--, current dialogId -> " + vcDialogId + "" + dialogId);
                            if (vcDialogId != dialogId) {
                                return;
                            }

                            byte[][] bytes3 = new byte[][]{
                                    new byte[]{(byte) 0x0A, (byte) 0x00},
                                    ByteTools.little_intToByte(vcDialogId, 4)
                            };
                            BleMsgManager.getInstance().sendRequestMsgNoEncryption(ConnectedDeviceManager.getInstance().getMasterDevice(), 74, ByteTools.concatAll(bytes3));
                            break;
                        case MSG_STOP_REP:
                            // The device's reply to our stop only clears local state; the
                            // websocket was already handled when the stop was sent.
                            isStart = false;
                            closeVoiceChatOpusDump();
                            break;
                        case MSG_PREFETCH:
                            VoiceChatWs.getInstance().prefetch(vcDialogId);
                            break;
                        case MSG_STATUS_SYNC:
                            // Byte 1 holds the device state; states 6 and 7 end the chat in the
                            // same way as MSG_STOP. Every status frame is answered with an empty
                            // payload, whatever its state.
                            int state = payload != null && payload.length > 1 ? ByteTools.byte2Int(payload[1]) : -1;
                            PrefixLogger.logWithIndex("MSG_STATUS_SYNC---device state code = ", state, TAG);
                            if (state == 6 || state == 7) {
                                applyStopBehavior();
                                VoiceChatWs.getInstance().setConversationActive(false);
                                isStart = false;
                                closeVoiceChatOpusDump();
                            }
                            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(ConnectedDeviceManager.getInstance().getMasterDevice(), 74, msg.getHeader().getMsgId(), new byte[]{});
                            break;
                        // A device timeout ends the session with VoiceChatWs.over instead of stop
                        // or interrupt, and no answer is sent back to the device.
                        case MSG_CHAT_TIME_OUT:
                            LogUtils.debug(TAG, "MSG_CHAT_TIME_OUT");
                            VoiceChatWs.getInstance().setConversationActive(false);
                            VoiceChatWs.getInstance().over();
                            isStart = false;
                            closeVoiceChatOpusDump();
                            break;
                    }
                }
            };
            Looper.loop();
        }
    }
}
