/*
 * Bridges a connected Bluetooth device to cloud speech recognition and text-to-image generation.
 * handMsg posts each device message to a private looper thread, which dispatches on the payload's
 * data type. A record start opens a websocket ASR session, audio packets are buffered and streamed
 * in threshold-sized chunks, and a record stop flushes the buffer and closes the session. The ASR
 * callback forwards recognized text to the device and stores each session's full definite text
 * under its request id. A later generation request looks up that text, starts text-to-image,
 * downloads and converts every returned image, and sends one result once all images finish. init
 * must run before handMsg, because messages are dropped until the looper thread has created its
 * handler.
 */
package com.pellanex.sdk.core.feed.bt;

import app.link.SdkManager;

import com.pellanex.sdk.business.DebugLogger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.pellanex.sdk.api.ITextToImageCallback;
import com.pellanex.sdk.business.BusinessLogger;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.asr.AsrRes;
import com.pellanex.sdk.core.asr.BleMsgSender;
import com.pellanex.sdk.core.asr.callback.IWsAsrCallback;
import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.device.bt.ConnectedDeviceManager;
import com.pellanex.sdk.core.device.bt.entity.BleData;
import com.pellanex.sdk.core.feed.FeedManager;
import com.pellanex.sdk.core.feed.aigc.TextToImageManager;
import com.pellanex.sdk.core.feed.deviceconfig.BluetoothConfigManager;
import com.pellanex.sdk.core.feed.utils.OkHttpDownloader;
import com.pellanex.sdk.core.feed.ws.AsrWsRequestFeed;
import com.pellanex.sdk.core.image.BaseImageConverter;
import com.pellanex.sdk.core.image.ImageConvertCallback;
import com.pellanex.sdk.core.image.ImageConvertConfig;
import com.pellanex.sdk.req.LanguageType;
import com.pellanex.sdk.req.OpusExtraInfo;
import com.pellanex.sdk.req.TTsFormat;
import com.pellanex.sdk.req.TTsType;
import com.pellanex.sdk.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * ASR (自动语音识别) 和 AIGC (AI生成内容) 蓝牙数据管理
 * 处理 ECASE_ASR_RECORD_* 和 ECASE_AIGC_GEN_* 消息
 */
public class AsrToAigcBtDataManager {

    // ==================== ECASE 消息类型 ====================
    public static final int ECASE_ASR_RECORD_START = 0x50;
    /**
     * Each *_RSP code is its request code plus one. The looper dispatches only on the request
     * codes RECORD_START, RECORD_DATA, RECORD_STOP, GEN_START and GEN_CANCEL; the other codes are
     * written as byte 0 of outgoing messages.
     */
    public static final int ECASE_ASR_RECORD_START_RSP = 0x51;
    public static final int ECASE_ASR_RECORD_DATA = 0x52;
    public static final int ECASE_ASR_RECORD_DATA_RSP = 0x53;
    public static final int ECASE_ASR_RECORD_STOP = 0x54;
    public static final int ECASE_ASR_RECORD_STOP_RSP = 0x55;
    public static final int ECASE_ASR_RESULT_SYNC = 0x56;
    public static final int ECASE_ASR_RESULT_SYNC_RSP = 0x57;
    public static final int ECASE_AIGC_GEN_START = 0x58;
    public static final int ECASE_AIGC_GEN_START_RSP = 0x59;
    public static final int ECASE_AIGC_GEN_RESULT = 0x5A;
    public static final int ECASE_AIGC_GEN_RESULT_RSP = 0x5B;
    public static final int ECASE_AIGC_GEN_CANCEL = 0x5C;
    public static final int ECASE_AIGC_GEN_CANCEL_RSP = 0x5D;

    // ==================== 错误码常量 ====================
    // BT 错误码
    public static final int BT_ERROR_UNKNOWN = 1;
    /**
     * These values become the status byte (byte 1) of a failed ECASE_AIGC_GEN_RESULT. Value 1 is
     * also the fallback for any AIGC code missing from the map below.
     */
    public static final int BT_ERROR_UNAUTHORIZED = 2;
    public static final int BT_ERROR_QUOTA_EXCEED = 3;
    public static final int BT_ERROR_INVALID_TEXT = 4;
    public static final int BT_ERROR_NO_TEXT = 5;
    public static final int BT_ERROR_INVALID_PARAM = 6;      // 非法参数
    public static final int BT_ERROR_REQUEST_TIMEOUT = 7;
    public static final int BT_ERROR_REQUEST_FAILED = 8;     // 请求失败
    public static final int BT_ERROR_CANCELED = 9;

    // ASR 状态码
    public static final int ASR_STATUS_START = 0;           // ASR 识别开始，暂时未有说话内容
    /**
     * These describe byte 1 of ECASE_ASR_RESULT_SYNC; the three sender methods write the matching
     * literals 0x00, 0x01 and 0x02 directly.
     */
    public static final int ASR_STATUS_DONE = 1;            // ASR 识别完成
    public static final int ASR_STATUS_ERROR = 2;           // ASR 识别失败
    public static final int ASR_STATUS_EXTRA_DONE_DEFAULT = 0x00; // 没有额外信息
    
    // ASR 额外状态码（当 status = START）
    public static final int ASR_STATUS_EXTRA_START_DEFAULT = 0x00;  // 没有额外信息
    
    // ASR 额外错误码（当 status = ERROR）
    public static final int ASR_STATUS_EXTRA_ERROR_DEFAULT = 0x00;              // 没有额外信息
    /**
     * Byte 2 of an ERROR sync; sendAsrResultSyncError picks among 0x00, 0x01 and 0x02 only.
     */
    public static final int ASR_STATUS_EXTRA_ERROR_RECOGNIZE_FAIL = 0x01;      // 识别错误
    public static final int ASR_STATUS_EXTRA_ERROR_QUOTA_EXCEED = 0x02;         // 超出使用额度
    public static final int ASR_STATUS_EXTRA_ERROR_NETWORK_FAIL = 0x03;        // 网络失败
    public static final int ASR_STATUS_EXTRA_ERROR_AUDIO_DECODE_FAIL = 0x04;   // 音频解码失败

    // ==================== 常量定义 ====================
    private static final int AIGC_MAX_POLLING_RETRY = 10;           // 生图轮询最大重试次数
    private static final long AIGC_POLLING_INTERVAL = 3000;         // 生图轮询间隔（毫秒）
    
    // AIGC 错误码到 BT 错误码的映射表
    private static final HashMap<Integer, Integer> AIGC_ERROR_TO_BT_ERROR_MAP =new HashMap<>();

    static {
        // Keys include the literal codes this class passes itself: 9000 for a malformed generation
        // request, 9001 when no text is found, 9002 for an empty created id, 9003 for an empty URL
        // list and 9005 for a cancel. Codes from the generator's onError go through the same
        // lookup, for example 401 becomes status 2.
        AIGC_ERROR_TO_BT_ERROR_MAP.put(9000, BT_ERROR_UNKNOWN);
        AIGC_ERROR_TO_BT_ERROR_MAP.put(401, BT_ERROR_UNAUTHORIZED);
        AIGC_ERROR_TO_BT_ERROR_MAP.put(4001, BT_ERROR_QUOTA_EXCEED);
        AIGC_ERROR_TO_BT_ERROR_MAP.put(-1, BT_ERROR_INVALID_TEXT);
        AIGC_ERROR_TO_BT_ERROR_MAP.put(9001, BT_ERROR_NO_TEXT);
        AIGC_ERROR_TO_BT_ERROR_MAP.put(9002, BT_ERROR_INVALID_PARAM);
        AIGC_ERROR_TO_BT_ERROR_MAP.put(9004, BT_ERROR_REQUEST_TIMEOUT);
        AIGC_ERROR_TO_BT_ERROR_MAP.put(9003, BT_ERROR_REQUEST_FAILED);
        AIGC_ERROR_TO_BT_ERROR_MAP.put(9005, BT_ERROR_CANCELED);
    }

    // ==================== 成员变量 ====================
    private final String TAG = "AsrToAigcBtDataManager";
    /**
     * The application context is held, so the process-wide singleton keeps no reference to a
     * shorter-lived component.
     */
    private final Context mContext;
    private static AsrToAigcBtDataManager instance;
    
    // ASR 相关变量
    private String fromLanguage = LanguageType.ZH_CN.getLanguage();
    /**
     * Both languages are read only when a websocket session starts; nothing in this class assigns
     * them after construction.
     */
    private String toLanguage = LanguageType.EN_US.getLanguage();
    /**
     * Received audio waits here until it reaches the send threshold. It is emptied on record
     * start, on each send, on stop and on release.
     */
    private byte[] audioAll = new byte[0];
    /**
     * True from an accepted record start until the next stop or release. Audio is sent only while
     * it is set.
     */
    private boolean isStart = false;
    private int recordType = 0;
    /**
     * In low-latency mode 0 this holds the latest partial text. It is cleared when a definite
     * segment arrives and on error, close, record start and release.
     */
    private String asrTextCache = "";
    /**
     * Stays true until the first result of a session carries a request id, so the START sync goes
     * out once per session.
     */
    private boolean isFirstJsonRecved = true;
    /**
     * Id of the running recognition session. It is the payload of the DONE and ERROR syncs and the
     * key stored in asrTextMap.
     */
    private String currentASRRequestId = "";
    /**
     * Collects only definite segments of the current session and is moved into asrTextMap on the
     * last package.
     */
    private String currentASRTextResultAll = "";
    
    // AIGC 相关变量
    private String currentAIGCRequestId = "";
    /**
     * This counter is only reset here and in init and release.
     */
    private int aigcPollingRetryCount = 0;
    /**
     * Maps an ASR request id to that session's full text, which handleAigcGenStart looks up.
     * Entries are added once per finished session and removed only by init or release.
     */
    private final HashMap<String, String> asrTextMap = new HashMap<>();
    private final Gson mGson = new Gson();
    // AIGC 图片下载完成标志
    private static int sDownloadTotalCount = 0;
    /**
     * The counters describe one download batch. They are static but are always changed under the
     * instance lock downloadLock, and a new batch overwrites them even if the previous batch is
     * still running.
     */
    private static int sDownloadCompletedCount = 0;
    private static int sDownloadSuccessCount = 0;  // 成功下载的图片数量
    private static boolean sDownloadIsAllSuccess = true;  // 记录所有下载是否成功
    // 当前正在处理的 AIGC requestId
    private static String sCurrentAigcRequestId = "";
    /**
     * Guards the counters and the batch id above. checkAllDownloadCompleted relies on its caller
     * already holding it.
     */
    private final Object downloadLock = new Object();
    
    // 配置参数（从设备获取或使用默认值）
    private int audioChannels = 1;
    /**
     * Both package sizes are overwritten by every record start with the values the device sends.
     * Channels and interval keep these defaults, since nothing in this class changes them.
     */
    private int opusInputPackageSize = 40;
    private int opusOutputPackageSize = 320;
    private int audioSendIntervalMs = 240;
    private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(2, 4, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    // ASR 流式
    private final List<String> ttsTextList = new ArrayList<>();  // TTS 文本列表
    
    // 回调接口
    private IWsAsrCallback iWsAsrCallback;
    /**
     * One instance is created in the constructor and passed to every startTextToImage call. Its
     * replies therefore reach the device for every generation request.
     */
    private ITextToImageCallback mTextToImageCallback;
    private AsrMsgLooperThread asrMsgLooperThread;
    /**
     * Created on the looper thread inside AsrMsgLooperThread.run. It stays null until that thread
     * has started.
     */
    private Handler mAsrMsgHandler;

    /**
     * Both callbacks are built once here and reused by every session.
     */
    private AsrToAigcBtDataManager(Context context) {
        this.mContext = context.getApplicationContext();
        initCallbacks();
    }

    /**
     * The first call needs SdkManager to already have a context, because the constructor reads the
     * application context from it.
     */
    public static AsrToAigcBtDataManager getInstance() {
        if (instance == null) {
            instance = new AsrToAigcBtDataManager(SdkManager.getInstance().getContext());
        }
        return instance;
    }

    // ==================== 公共方法 ====================
    
    /**
     * 处理蓝牙消息（对外调用入口）
     */
    public void handMsg(BleData bleData) {
        // A message is dropped when the handler is not yet created or the payload is missing. This
        // also covers the short time after init before the thread sets the handler.
        if (mAsrMsgHandler == null || bleData == null || bleData.getBlePayload() == null) {
            return;
        }
        // The payload's data type becomes msg.what, which the handler switches on. The whole
        // BleData travels in obj, so replies can echo its message id.
        Message msg = mAsrMsgHandler.obtainMessage(bleData.getBlePayload().getDataType());
        msg.obj = bleData;
        mAsrMsgHandler.sendMessage(msg);
        LogUtils.debug(TAG, "handMsg--" + bleData.getBlePayload().getDataType());
    }

    /**
     * Resets per-session state and starts the looper thread only on the first call; later calls
     * reuse the same thread. Unlike release, it leaves audioAll, isStart and asrTextCache as they
     * are.
     */
    public void init() {
        isFirstJsonRecved = true;
        currentASRRequestId = "";
        currentASRTextResultAll = "";
        currentAIGCRequestId = "";
        asrTextMap.clear();
        ttsTextList.clear();
        aigcPollingRetryCount = 0;
        if (asrMsgLooperThread == null) {
            asrMsgLooperThread = new AsrMsgLooperThread();
            asrMsgLooperThread.start();
        }
    }

    /**
     * The AIGC id is copied before the reset so the cancel further down can still target the
     * generation in progress. The looper thread is not stopped, so later messages are still
     * handled.
     */
    public void release() {
        // 记录正在进行的 AIGC requestId，重置状态后用于取消
        String aigcRequestId = currentAIGCRequestId;

        // 重置ASR相关状态
        isFirstJsonRecved = true;
        // Clearing asrTextMap here means a generation request quoting an earlier session fails
        // with code 9001 (status 5).
        currentASRRequestId = "";
        currentASRTextResultAll = "";
        currentAIGCRequestId = "";
        asrTextMap.clear();
        ttsTextList.clear();
        asrTextCache = "";
        audioAll = new byte[0];
        isStart = false;
        
        // 重置AIGC轮询状态
        aigcPollingRetryCount = 0;

        // 关闭线程池
        if (!mExecutor.isShutdown()) {
            mExecutor.shutdown();
        }

        // 停止 WebSocket 连接
        if (AsrWsRequestFeed.getInstance().isStart()) {
            AsrWsRequestFeed.getInstance().stop();
        }

        // A cancel is sent only when a generation id was recorded by onCreated or by a device
        // cancel request.
        if (!TextUtils.isEmpty(aigcRequestId)) {
            TextToImageManager.getInstance().cancelTextToImage(aigcRequestId);
        }

        // 重置图片下载相关静态变量
        synchronized (downloadLock) {
            // Once the total is 0, a download callback that finishes late raises the completed
            // count to 1 and above. That never equals 0, so no stale result reply is sent.
            sDownloadTotalCount = 0;
            sDownloadCompletedCount = 0;
            sDownloadSuccessCount = 0;
            sDownloadIsAllSuccess = true;
            sCurrentAigcRequestId = "";
        }
    }

    // ==================== 初始化回调 ====================
    
    private void initCallbacks() {
        initASRWsCallback();
        initAIGCCallback();
    }

    private void initASRWsCallback() {
        // The callback is handed to AsrWsRequestFeed.start on each record start. It drives the
        // START, DONE and ERROR syncs to the device and fills asrTextMap.
        iWsAsrCallback = new IWsAsrCallback() {
            @Override
            public void onAsrResult(String json) {
                LogUtils.debug(TAG, "asr json ==> " + json);
                if (TextUtils.isEmpty(json)) return;
                
                // Gson returns null for an input such as the JSON literal null, hence the check.
                // Malformed JSON makes fromJson throw instead.
                AsrRes res = mGson.fromJson(json, AsrRes.class);
                if (res == null) return;

                String requestId = res.getRequestId();
                
                // 首次收到 json，缓存 requestId
                if (!TextUtils.isEmpty(requestId) && isFirstJsonRecved) {
                    // A session begins with the first result that carries a request id. Its id is
                    // announced to the device at once, before any text, so the device can pair
                    // later text and the DONE sync with it.
                    isFirstJsonRecved = false;
                    currentASRRequestId = requestId;
                    currentASRTextResultAll = "";
                    
                    // 发送 ECASE_ASR_RESULT_SYNC (status = START)
                    sendAsrResultSyncStart(requestId);
                }

                // 处理识别结果
                String textResult = res.getTextResult();
                if (!TextUtils.isEmpty(textResult)) {
                    Boolean definite = res.isDefinite();
                    
                    // The device config picks the mode. With isTextSyncLowLatency 0, only definite
                    // segments go to the device and partials are just cached. Any other value
                    // forwards every segment that has a definite flag, partials included. For
                    // example, partial "hel", partial "hello" and definite "hello." give one send
                    // in mode 0 and three otherwise. Both modes add only definite text to the
                    // session total.
                    if (BluetoothConfigManager.getInstance().getConfig().text.isTextSyncLowLatency == 0) {
                        if (definite != null && definite) {
                            // Definite segments are also kept in ttsTextList. That list is cleared
                            // on a new record start, on close, and by init and release.
                            ttsTextList.add(textResult);
                            BleMsgManager.getInstance().synchronizedMsgToDevice3(
                                    textResult, 0, definite, res.getDefiniteIndex(), 0, 1);
                            asrTextCache = "";
                            currentASRTextResultAll += textResult;
                        } else {
                            asrTextCache = textResult;
                        }
                    } else {
                        // A null definite flag means the segment is neither forwarded nor
                        // accumulated in this mode; in mode 0 it is treated as partial.
                        if (definite != null) {
                            BleMsgManager.getInstance().synchronizedMsgToDevice3(
                                    textResult, 0, definite, res.getDefiniteIndex(), 0, 1);
                            if (definite) {
                                currentASRTextResultAll += textResult;
                            }
                        }
                    }
                }

                // 最后一包，发送 ECASE_ASR_RESULT_SYNC (status = DONE)
                if (res.isLastPackage() && !TextUtils.isEmpty(currentASRRequestId)) {
                    // 存储 requestId 和识别结果的映射（用于 ECASE_AIGC_GEN_START 查找）
                    // 注意：此处使用累积的完整识别文本，而非最后一句话的文本
                    asrTextMap.put(currentASRRequestId, currentASRTextResultAll);
                    // The session text was just stored under the session id, so it is cleared
                    // here. The DONE sync then gives the device the id it can quote in
                    // ECASE_AIGC_GEN_START. A last package that arrives before any request id was
                    // seen sends nothing.
                    currentASRTextResultAll = "";
                    sendAsrResultSyncFinish(currentASRRequestId);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // The ERROR sync carries currentASRRequestId. If no id has arrived yet, that id is
                // empty and the message is 7 bytes with length 0.
                LogUtils.debug(TAG, "asr error: code=" + errorCode + ", msg=" + errorMsg);
                asrTextCache = "";
                // 发送 ECASE_ASR_RESULT_SYNC (status = ERROR)
                sendAsrResultSyncError(errorCode);
            }

            @Override
            public void onEnd() {
                // ASR 结束
            }

            @Override
            public void onClose() {
                // Closing drops partial text and the segment list, but keeps the session id and
                // accumulated text, so a later DONE or ERROR still refers to the session.
                asrTextCache = "";
                ttsTextList.clear();
            }
        };
    }

    private void initAIGCCallback() {
        mTextToImageCallback = new ITextToImageCallback() {
            // An empty id gets a GEN_RESULT failure: 9002 maps to status 6, with a zero-length
            // payload. Otherwise the id is stored, so release or a new record start can see it,
            // and the start is confirmed with GEN_START_RSP.
            @Override public void onCreated(String id) {
                if(TextUtils.isEmpty(id)){
                    aigcGenResultRsp(false, 9002, id); // 非法参数
                    return;
                }

                // 保存当前 AIGC requestId
                currentAIGCRequestId = id;

                // 发送 ECASE_AIGC_GEN_START_RSP 成功
                aigcGenStartRsp(true, id);
            }

            @Override public void onProcessing(String id, int sec) {
                LogUtils.debug(TAG, "onProcessing: " + id + ", processingSeconds: " + sec);
                // 生图中，继续等待，无需处理
            }

            // No reply is sent here. downloadAigcImages sends one GEN_RESULT after every image has
            // finished, or an immediate failure when the URL list is empty.
            @Override public void onSuccess(String id, List<String> urls) {
                // 图片生成成功，开始下载
                // 注意：成功时不立即回复，等待所有图片下载完成后再回复
                downloadAigcImages(urls, id);
            }

            // The code is translated through AIGC_ERROR_TO_BT_ERROR_MAP; unknown codes become
            // status 1.
            @Override public void onError(String id, int code, String msg) {
                // 发送失败回复
                aigcGenResultRsp(false, code, id);
            }

            // Code 9005 maps to status 9 (BT_ERROR_CANCELED), and the cancelled id goes in the
            // payload.
            @Override public void onCanceled(String id, boolean threadRunning) {
                // 发送取消回复
                aigcGenResultRsp(false, 9005, id);
            }
        };
    }

    // ==================== 消息处理线程 ====================
    
    public class AsrMsgLooperThread extends Thread {
        /**
         * The private constructor allows creation only through init, which starts at most one such
         * thread.
         */
        private AsrMsgLooperThread() {}

        @Override
        public void run() {
            // Looper.prepare must come before the no-argument Handler constructor, which binds to
            // the current thread's looper. All device messages are then handled one at a time on
            // this thread.
            Looper.prepare();
            mAsrMsgHandler = new Handler() {
                @Override
                @SuppressLint("HandlerLeak")
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // handMsg always puts a BleData in obj. The payload bytes may be null, and
                    // each handler checks for that.
                    BleData bleData = (BleData) msg.obj;
                    byte[] datas = bleData.getBlePayload() != null ? bleData.getBlePayload().getDatas() : null;

                    // Any other code, including the response codes, is only logged.
                    switch (msg.what) {
                        case ECASE_ASR_RECORD_START://启动 ASR 录音/识别，启动 WebSocket 连接
                            handleAsrRecordStart(bleData, datas);
                            break;

                        case ECASE_ASR_RECORD_DATA:// ASR 录音数据（流式识别）
                            handleAsrRecordData(datas);
                            break;

                        case ECASE_ASR_RECORD_STOP: // 停止 ASR 录音/识别，关闭 WebSocket 连接
                            handleAsrRecordStop(bleData);
                            break;

                        case ECASE_AIGC_GEN_START: // 开始生图
                            handleAigcGenStart(datas);
                            break;

                        case ECASE_AIGC_GEN_CANCEL: // 取消生图
                            handleAigcGenCancel(bleData, datas);
                            break;

                        default:
                            LogUtils.debug(TAG, "unknown msg what: " + msg.what);
                            break;
                    }
                }
            };
            Looper.loop();
        }
    }

    // ==================== ASR 消息处理 ====================
    
    // ECASE_ASR_RECORD_START: 启动 ASR 录音/识别，启动 WebSocket 连接
    private void handleAsrRecordStart(BleData bleData, byte[] datas) {
        // 检查 ASR WebSocket 是否已经在运行
        boolean isAsrRunning = AsrWsRequestFeed.getInstance().isStart();
        // The reply status starts as 0x02 when a websocket session is already running and 0x00
        // otherwise, and becomes 0x03 when the SDK is not authenticated. The reply is sent in
        // every case, even when the payload is too short to start a session.
        byte asrStatus = (byte) (isAsrRunning ? 0x02 : 0x00);
        byte[] rsp = {(byte) ECASE_ASR_RECORD_START_RSP, asrStatus};

        if (SdkManager.getInstance().getConfigStore().hasAuthentication()) {//判断是否已认证
            // Payload layout: byte 0 is the case code, byte 1 the record type (only 1 starts
            // streaming), byte 2 the compression format, byte 3 the opus input package size, and
            // bytes 4–5 the little-endian output package size. For example,
            // [0x50,1,1,40,0x40,0x01] gives opus, input 40 and output 0x0140 = 320.
            if (datas != null && datas.length > 1) {
                byte requestRecordType = datas[1];
                if (ByteTools.byte2Int(requestRecordType) == 1 && datas.length >= 6) {
                    ttsTextList.clear();
                    // 解析 extraInfo
                    int compressionFormat = ByteTools.byte2Int(datas[2]); // 1/2=opus
                    // Formats 1 and 2 both enable opus decoding; any other value sets decodeOpus
                    // to false.
                    boolean opus = compressionFormat == 1 || compressionFormat == 2;
                    int opusInputPackage = ByteTools.byte2Int(datas[3]);
                    byte[] outputBytes = new byte[2];
                    System.arraycopy(datas, 4, outputBytes, 0, 2);
                    int opusOutputPackage = ByteTools.little_bytesToInt(outputBytes);

                    OpusExtraInfo extraInfo = new OpusExtraInfo();
                    extraInfo.setDecodeOpus(opus);
                    extraInfo.setOpusInputPackageSize(opusInputPackage);
                    extraInfo.setOpusOutputPackageSize(opusOutputPackage);

                    // Storing the sizes lets handleAsrRecordData compute its send threshold from
                    // the device's codec instead of the defaults.
                    this.opusInputPackageSize = opusInputPackage;
                    this.opusOutputPackageSize = opusOutputPackage;
                    LogUtils.debug(TAG, "extraInfo--" + mGson.toJson(extraInfo));

                    // 启动 WebSocket 连接和 ASR
                    AsrWsRequestFeed.getInstance().start(false, fromLanguage, toLanguage, false,
                            TTsFormat.MP3.getType(), TTsType.STREAM.getValue(), null, "raw", "opus",
                            extraInfo, iWsAsrCallback);
                    
                    // Resetting the flags makes the first result of the new session announce its
                    // id again. Emptying audioAll drops any audio buffered while no session was
                    // running.
                    isStart = true;
                    audioAll = new byte[0];
                    asrTextCache = "";
                    currentASRRequestId = "";
                    currentASRTextResultAll = "";
                    currentAIGCRequestId = "";  // 清空上一次的 AIGC requestId
                    isFirstJsonRecved = true;
                }
            }
        } else {
            rsp[1] = (byte) 0x03;
            LogUtils.debug(TAG, "not connect--");
        }

        // The reply echoes the request's message id so the device can match it to its
        // ECASE_ASR_RECORD_START.
        BleMsgManager.getInstance().sendAnswerMsgNoEncryption(
                ConnectedDeviceManager.getInstance().getMasterDevice(), 0x4B, bleData.getHeader().getMsgId(), rsp);
    }

    // ECASE_ASR_RECORD_DATA: ASR 录音数据（流式识别）
    private void handleAsrRecordData(byte[] datas) {
        LogUtils.debug(TAG, "ECASE_ASR_RECORD_DATA---" + isStart);
        // Byte 0 is the case code and the rest is audio. A null or one-byte payload adds nothing.
        if (datas != null && datas.length > 1) {
            // Audio is appended even when isStart is false. It stays buffered until the next
            // record start clears it or a session is running when the threshold is reached.
            byte[] audio = new byte[datas.length - 1];
            System.arraycopy(datas, 1, audio, 0, audio.length);
            LogUtils.debug(TAG, "ECASE_ASR_RECORD_DATA-all--" + audioAll.length);
            audioAll = ByteTools.addBytes(audioAll, audio);

            // 计算发送阈值
            int ratio = opusInputPackageSize != 0 && opusOutputPackageSize * 2 >= opusInputPackageSize
                    ? opusOutputPackageSize * 2 / opusInputPackageSize : 16;
            // Worked example with the defaults: ratio = 320 * 2 / 40 = 16, so the threshold is 240
            // * 16000 / 1000 * 2 * 1 / 16 = 480 bytes. That is 240 ms of 16 kHz 16-bit PCM divided
            // by the compression ratio. When the input package size is 0, or the computed ratio
            // would be 0, the ratio falls back to 16.
            int opusThresholdSize = audioSendIntervalMs * 16000 / 1000 * 2 * audioChannels / ratio;
            
            LogUtils.debug(TAG, "audioChannels--" + audioChannels);
            LogUtils.debug(TAG, "opusInputPackageSize--" + opusInputPackageSize);
            LogUtils.debug(TAG, "opusThresholdSize--" + opusThresholdSize);

            // 达到阈值时发送数据
            if (audioAll.length >= opusThresholdSize && isStart) {
                // The whole buffer is sent, which may exceed the threshold, and is then replaced.
                AsrWsRequestFeed.getInstance().data(audioAll);
                audioAll = new byte[0];
            }
        }
    }

    // ECASE_ASR_RECORD_STOP: 停止 ASR 录音/识别，关闭 WebSocket 连接
    private void handleAsrRecordStop(BleData bleData) {
        // 回复 ECASE_ASR_RECORD_STOP
        byte[] rsp = {(byte) ECASE_ASR_RECORD_STOP_RSP, (byte) 0x00};
        // The stop is always answered with status 0, before any teardown and even when no session
        // is running.
        BleMsgManager.getInstance().sendAnswerMsgNoEncryption(
                ConnectedDeviceManager.getInstance().getMasterDevice(), 0x4B, bleData.getHeader().getMsgId(), rsp);

        LogUtils.debug(TAG, "ECASE_ASR_RECORD_STOP---" + isStart);
        // Audio still below the threshold is flushed before the websocket stops, so the end of the
        // recording reaches the recognizer. A repeated stop only sends the reply.
        if (isStart) {
            isStart = false;
            if (audioAll.length > 0) {
                AsrWsRequestFeed.getInstance().data(audioAll);
            }
            audioAll = new byte[0];

            // 停止 ASR WebSocket 连接
            AsrWsRequestFeed.getInstance().stop();
        }
    }

    // ==================== AIGC 消息处理 ====================
    
    // ECASE_AIGC_GEN_START: 开始生图
    private void handleAigcGenStart(byte[] datas) {
        LogUtils.debug(TAG, "ECASE_AIGC_GEN_START---");
        // Layout: byte 0 is the case code, bytes 1–4 the little-endian id length, then the id
        // bytes. The length must match the rest of the payload exactly. For example, id "abc"
        // gives [0x58,3,0,0,0,'a','b','c'], and 3 + 5 = 8.
        if (datas != null && datas.length >= 5) {
            int asrRequestIdLen = datas[1] + (datas[2] << 8) + (datas[3] << 16) + (datas[4] << 24);
            if (asrRequestIdLen + 5 == datas.length && asrRequestIdLen > 0) {
                // The id is decoded with the platform default charset, which is UTF-8 on Android.
                String asrRequestId = new String(datas, 5, asrRequestIdLen);
                // The id must belong to a session whose last package has arrived; otherwise 9001
                // is reported as status 5 with an empty id.
                if (!TextUtils.isEmpty(asrRequestId) && asrTextMap.containsKey(asrRequestId)) {
                    String ttsText = asrTextMap.get(asrRequestId);
                    if (!TextUtils.isEmpty(ttsText)) {
                        LogUtils.debug(TAG, "ECASE_AIGC_GEN_START---ttsText--" + ttsText);
                        
                        // 调用 TextToImage 生图
                        int maxStoreCount = BluetoothConfigManager.getInstance().getConfig().aiImage.maxStoreCount;
                        // The number of images and the size requested from the generator come from
                        // the device's AI image config.
                        int width = BluetoothConfigManager.getInstance().getConfig().aiImage.originalWidth;
                        int height = BluetoothConfigManager.getInstance().getConfig().aiImage.originalHeight;

                        // 确保尺寸至少为512
                        int minSize = 512;
                        // Both sides are multiplied by the same whole number, so the aspect ratio
                        // is kept while the shorter side reaches at least 512.
                        int minSide = Math.min(width, height);
                        if (minSide < minSize) {
                            // Rounded-up division: for 320×240, minSide is 240, 512 / 240 = 2 with
                            // remainder 32, so scale is 3 and the request becomes 960×720.
                            int scale = (minSize / minSide) + (minSize % minSide > 0 ? 1 : 0);
                            width = width * scale;
                            height = height * scale;
                        }

                        // No reply is sent here. The callback sends GEN_START_RSP when an id is
                        // created, and later GEN_RESULT.
                        TextToImageManager.getInstance().startTextToImage(ttsText, maxStoreCount, width, height, mTextToImageCallback);
                        return;
                    }
                    LogUtils.debug(TAG, "ECASE_AIGC_GEN_START---ttsText empty");
                    aigcGenResultRsp(false, 9001, "");
                    return;
                }
                LogUtils.debug(TAG, "ECASE_AIGC_GEN_START---asrRequestId not found");
                aigcGenResultRsp(false, 9001, "");
                return;
            }
            LogUtils.debug(TAG, "ECASE_AIGC_GEN_START---asrRequestIdLen invalid");
            // A length that does not match the payload is reported as 9000, which maps to status
            // 1, with an empty id.
            aigcGenResultRsp(false, 9000, "");
            return;
        }
        LogUtils.debug(TAG, "ECASE_AIGC_GEN_START---datas invalid");
        aigcGenResultRsp(false, 9000, "");
    }

    // ECASE_AIGC_GEN_CANCEL: 取消生图
    private void handleAigcGenCancel(BleData bleData, byte[] datas) {
        LogUtils.debug(TAG, "ECASE_AIGC_GEN_CANCEL---");
        byte status = 0x00;

        // The payload uses the same length-prefixed id layout as the generation request. A
        // malformed one gives cancel status 0x01.
        if (datas != null && datas.length >= 5) {
            int len = datas[1] + (datas[2] << 8) + (datas[3] << 16) + (datas[4] << 24);

            if (len + 5 == datas.length && len > 0) {
                // 只取消图片生成，不取消下载
                String requestId = new String(datas, 5, len);
                // The id is not compared with the running generation; any well-formed id is
                // recorded and passed to cancelTextToImage.
                currentAIGCRequestId = requestId;
                TextToImageManager.getInstance().cancelTextToImage(requestId);
            } else {
                status = 0x01;
            }
        } else {
            status = 0x01;
        }

        // 发送 ECASE_AIGC_GEN_CANCEL_RSP
        byte[] rsp = {(byte) ECASE_AIGC_GEN_CANCEL_RSP, status};
        // The cancel is answered at once, echoing the message id. The generator's onCanceled later
        // sends GEN_RESULT status 9 on its own.
        BleMsgManager.getInstance().sendAnswerMsgNoEncryption(
                ConnectedDeviceManager.getInstance().getMasterDevice(), 0x4B, bleData.getHeader().getMsgId(), rsp);
    }

    // ==================== ASR 消息发送 ====================

    // ECASE_ASR_RESULT_SYNC (status = START): 首次收到识别结果，发送 requestId
    private void sendAsrResultSyncStart(String requestId) {
        // Layout: case code, status, extra status, 4-byte little-endian length, then the id. For a
        // 10-character id this is 17 bytes, with bytes 3–6 equal to 10,0,0,0.
        byte[] rsp = new byte[7 + requestId.length()];
        rsp[0] = (byte) ECASE_ASR_RESULT_SYNC;
        rsp[1] = 0x00; // status
        rsp[2] = 0x00; // extra status
        rsp[3] = (byte) (requestId.length() & 0xFF);
        rsp[4] = (byte) ((requestId.length() >> 8) & 0xFF);
        rsp[5] = (byte) ((requestId.length() >> 16) & 0xFF);
        rsp[6] = (byte) ((requestId.length() >> 24) & 0xFF);
        System.arraycopy(requestId.getBytes(), 0, rsp, 7, requestId.length());
        // Sync messages are sent as new messages, not as answers, because no device request is
        // waiting for them.
        BleMsgSender.sendRawMessage(BleMsgManager.getInstance(), 0x4B, rsp);
    }

    // ECASE_ASR_RESULT_SYNC (status = DONE): 识别结果完成，发送 requestId（最后一包）
    private void sendAsrResultSyncFinish(String requestId) {
        // Same layout as the START sync, with status 1 (done).
        byte[] rsp = new byte[7 + requestId.length()];
        rsp[0] = (byte) ECASE_ASR_RESULT_SYNC;
        rsp[1] = 0x01; // status
        rsp[2] = 0x00; // extra status
        rsp[3] = (byte) (requestId.length() & 0xFF);
        rsp[4] = (byte) ((requestId.length() >> 8) & 0xFF);
        rsp[5] = (byte) ((requestId.length() >> 16) & 0xFF);
        rsp[6] = (byte) ((requestId.length() >> 24) & 0xFF);
        System.arraycopy(requestId.getBytes(), 0, rsp, 7, requestId.length());
        BleMsgSender.sendRawMessage(BleMsgManager.getInstance(), 0x4B, rsp);
    }

    // ECASE_ASR_RESULT_SYNC (status = ERROR): 识别结果失败
    private void sendAsrResultSyncError(int asrErrorCode) {
        // The payload is the current session id, which is empty if the error came before any id;
        // the message is then 7 bytes.
        byte[] rsp = new byte[7 + currentASRRequestId.length()];
        rsp[0] = (byte) ECASE_ASR_RESULT_SYNC;
        rsp[1] = 0x02; // status

        // 映射 ASR 错误码
        byte extraStatus = 0x00;
        // ASR error 6400 maps to extra status 0x01 and 40001 to 0x02. Every other code gives 0x00.
        if (asrErrorCode == 6400) {
            extraStatus = 0x01; // 识别错误
        } else if (asrErrorCode == 40001) {
            extraStatus = 0x02; // 超出额度
        }

        rsp[2] = extraStatus;
        rsp[3] = (byte) (currentASRRequestId.length() & 0xFF);
        rsp[4] = (byte) ((currentASRRequestId.length() >> 8) & 0xFF);
        rsp[5] = (byte) ((currentASRRequestId.length() >> 16) & 0xFF);
        rsp[6] = (byte) ((currentASRRequestId.length() >> 24) & 0xFF);
        System.arraycopy(currentASRRequestId.getBytes(), 0, rsp, 7, currentASRRequestId.length());
        BleMsgSender.sendRawMessage(BleMsgManager.getInstance(), 0x4B, rsp);
    }

    // ==================== AIGC 消息发送 ====================

    // ECASE_AIGC_GEN_START_RSP: 生图请求发送回复（成功或失败）
    private void aigcGenStartRsp(boolean success, String requestId) {
        // GEN_START_RSP has a 6-byte header: code, status, 4-byte little-endian length, then the
        // id. Unlike the ASR syncs, it has no extra-status byte.
        byte[]  rsp  = null;
        if(success && !TextUtils.isEmpty(requestId)){ // status = success, payload = requestId
            rsp = new byte[6 + requestId.length()];
            rsp[0] = (byte) ECASE_AIGC_GEN_START_RSP;
            rsp[1] = 0x00;
            rsp[2] = (byte) (requestId.length() & 0xFF);
            rsp[3] = (byte) ((requestId.length() >> 8) & 0xFF);
            rsp[4] = (byte) ((requestId.length() >> 16) & 0xFF);
            rsp[5] = (byte) ((requestId.length() >> 24) & 0xFF);
            System.arraycopy(requestId.getBytes(), 0, rsp, 6, requestId.length());
        }else{ // status = fail, payload = requestId
            // This branch also reads requestId.length(), so a null id is not accepted here.
            rsp = new byte[6 + requestId.length()];
            rsp[0] = (byte) ECASE_AIGC_GEN_START_RSP;
            rsp[1] = 0x01;
            rsp[2] = (byte) (requestId.length() & 0xFF);
            rsp[3] = (byte) ((requestId.length() >> 8) & 0xFF);
            rsp[4] = (byte) ((requestId.length() >> 16) & 0xFF);
            rsp[5] = (byte) ((requestId.length() >> 24) & 0xFF);
            System.arraycopy(requestId.getBytes(), 0, rsp, 6, requestId.length());
        }
        BleMsgSender.sendRawMessage(BleMsgManager.getInstance(), 0x4B, rsp);
    }

    // ECASE_AIGC_GEN_RESULT: 生图流程结果回复
    private void aigcGenResultRsp(boolean success, int errorCode, String requestId) {
        byte[] rsp = null;
        // Success also needs a non-empty id. A success call with an empty id falls into the error
        // branch and is reported with the given errorCode.
        if(success && !TextUtils.isEmpty(requestId)){ // status = success, payload = requestId
            rsp = new byte[6 + requestId.length()];
            rsp[0] = (byte) ECASE_AIGC_GEN_RESULT;
            rsp[1] = 0x00;
            rsp[2] = (byte) (requestId.length() & 0xFF);
            rsp[3] = (byte) ((requestId.length() >> 8) & 0xFF);
            rsp[4] = (byte) ((requestId.length() >> 16) & 0xFF);
            rsp[5] = (byte) ((requestId.length() >> 24) & 0xFF);
            System.arraycopy(requestId.getBytes(), 0, rsp, 6, requestId.length());
        }else{
            // 映射 AIGC 错误码到 BT 错误码（用于错误回复）
            byte status = (byte) AIGC_ERROR_TO_BT_ERROR_MAP.getOrDefault(errorCode, 1).intValue();// 错误码对应的 status
            // An empty id gives a zero-length payload, so the message is just the 6-byte header.
            int payloadLen = TextUtils.isEmpty(requestId)? 0 :  requestId.length();
            rsp = new byte[6 + payloadLen];
            rsp[0] = (byte) ECASE_AIGC_GEN_RESULT;
            rsp[1] = status;
            rsp[2] = (byte) (payloadLen & 0xFF);
            rsp[3] = (byte) ((payloadLen >> 8) & 0xFF);
            rsp[4] = (byte) ((payloadLen >> 16) & 0xFF);
            rsp[5] = (byte) ((payloadLen >> 24) & 0xFF);
            if(payloadLen > 0){
                System.arraycopy(requestId.getBytes(), 0, rsp, 6, payloadLen);
            }
        }

        // Every result, success or failure, is sent unsolicited with the same 0x4B value used by
        // the other messages.
        BleMsgSender.sendRawMessage(BleMsgManager.getInstance(), 0x4B, rsp);
    }

    // ==================== 辅助方法 ====================

    /**
     * 下载 AIGC 生成的图片
     * 所有图片下载回调完成后才发送结果回复
     *
     * @param urls 图片 URL 列表
     */
    private boolean downloadAigcImages(List<String> urls, String requestId) {
        // An empty or null list is reported at once as 9003, which maps to status 8.
        if (urls == null || urls.isEmpty()) {
            aigcGenResultRsp(false, 9003, requestId);
            return false;
        }

        // 初始化下载计数器（加锁保证线程安全）
        // 保存当前 requestId
        synchronized (downloadLock) {
            // The counters are set before any download starts, so a download that finishes very
            // quickly is compared against the right total.
            sDownloadTotalCount = urls.size();
            sDownloadCompletedCount = 0;
            sDownloadSuccessCount = 0;
            sDownloadIsAllSuccess = true;
            sCurrentAigcRequestId = requestId;
        }

        // The index gives each URL its own temporary path and, later, its own converted output
        // path.
        int index = 0;
        for (String url : urls) {
            final int currentIndex = index;
            // 生成临时文件路径（type=257）
            String tempFilePath = FeedManager.getInstance().getFeedPathByType(
                    257, false, index);

            // Downloads run asynchronously. Every final branch below increments
            // sDownloadCompletedCount under downloadLock and then checks for completion, so only
            // the last finished image triggers the reply.
            LogUtils.debug(TAG, "Downloading aigc image: " + url + ", path: " + tempFilePath);

            // 加急下载
            OkHttpDownloader.getInstance(SdkManager.getInstance().getContext(), null)
                    .downloadUrgent(url, tempFilePath, new OkHttpDownloader.DownloadListener() {

                        @Override
                        public void onStart(String originalUrl, File saveFile) {
                            // 图片开始下载
                        }

                        @Override
                        public void onProgress(String originalUrl, long downloadedBytes, long totalBytes) {
                            // 图片下载中
                        }

                        @Override
                        public void onSuccess(String originalUrl, File file) {
                            // 图片下载完成，对图片进行二次处理
                            try {
                                // A reported success without a file on disk counts as a failed
                                // image.
                                if (file == null || !file.exists()) {
                                    LogUtils.debug(TAG, "download success but file not exist");
                                    synchronized (downloadLock) {
                                        sDownloadIsAllSuccess = false;
                                        sDownloadCompletedCount++;
                                        checkAllDownloadCompleted();
                                    }
                                    return;
                                }

                                String inputPath = file.getAbsolutePath();
                                // 生成目标路径（type=8）
                                String outputPath = FeedManager.getInstance().getFeedPathByType(
                                        8, true, currentIndex);

                                File outputFile = new File(outputPath);
                                final String finalOutputPath = outputPath;
                                // The original download is kept so it can be deleted after
                                // conversion. The batch id on the next line is read when this
                                // download finishes, so the converter gets whichever batch id is
                                // current then.
                                final File originalFile = file;  // 保存原始文件引用用于清理
                                // 当前 requestId，传给图片转换器
                                final String callbackRequestId = sCurrentAigcRequestId;

                                // 创建图片转换配置
                                ImageConvertConfig config = new ImageConvertConfig();
                                // The conversion target is the configured original size. The
                                // generation request may have been scaled up to reach the 512
                                // minimum.
                                config.targetWidth = BluetoothConfigManager.getInstance().getConfig().aiImage.originalWidth;
                                config.targetHeight = BluetoothConfigManager.getInstance().getConfig().aiImage.originalHeight;

                                // 获取图片转换器
                                BaseImageConverter imageConverter = SdkManager.getInstance().getImageConverter();

                                // Without a converter the image counts as failed, and the
                                // downloaded file is left on disk.
                                if (imageConverter != null) {
                                    imageConverter.convert(
                                            callbackRequestId,
                                            inputPath,
                                            finalOutputPath,
                                            config,
                                            new ImageConvertCallback() {
                                                @Override
                                                public void onSuccess(String transRequestId, String tarFilePath) {
                                                    LogUtils.debug(TAG, "图片转换成功: " + tarFilePath);
                                                    File convertedFile = new File(tarFilePath);
                                                    synchronized (downloadLock) {
                                                        // A converter success counts only when the output
                                                        // file really exists.
                                                        if (convertedFile.exists()) {
                                                            sDownloadSuccessCount++;
                                                        } else {
                                                            sDownloadIsAllSuccess = false;
                                                        }
                                                        sDownloadCompletedCount++;
                                                        checkAllDownloadCompleted();
                                                    }

                                                    // 删除原始文件
                                                    if (originalFile.exists()) {
                                                        // The downloaded original is deleted after a
                                                        // successful conversion, so only the converted image
                                                        // stays.
                                                        boolean deleted = originalFile.delete();
                                                        LogUtils.debug(TAG, "删除原始文件: " + originalFile.getName() + ", 结果: " + deleted);
                                                    }
                                                }

                                                @Override
                                                public void onFailure(String transRequestId, int errorCode, String errorMsg) {
                                                    LogUtils.debug(TAG, "图片转换失败: code=" + errorCode + ", msg=" + errorMsg);
                                                    synchronized (downloadLock) {
                                                        sDownloadIsAllSuccess = false;
                                                        sDownloadCompletedCount++;
                                                        checkAllDownloadCompleted();
                                                    }
                                                    // 删除失败的文件
                                                    if (outputFile.exists()) {
                                                        // On a conversion failure, both the partial output
                                                        // and the downloaded original are deleted.
                                                        outputFile.delete();
                                                    }
                                                    if (originalFile.exists()) {
                                                        originalFile.delete();
                                                    }
                                                }
                                            }
                                    );
                                } else {
                                    LogUtils.debug(TAG, "图片转换器未初始化（imageConverter == null）");
                                    synchronized (downloadLock) {
                                        sDownloadIsAllSuccess = false;
                                        sDownloadCompletedCount++;
                                        checkAllDownloadCompleted();
                                    }
                                }

                            } catch (Exception e) {
                                DebugLogger.logException(e, "下载后处理异常: ", TAG);
                                synchronized (downloadLock) {
                                    sDownloadIsAllSuccess = false;
                                    sDownloadCompletedCount++;
                                    checkAllDownloadCompleted();
                                }
                                // 删除无效文件
                                if (file.exists()) {
                                    // An exception while preparing the conversion counts as a
                                    // failed image, and the downloaded file is deleted.
                                    file.delete();
                                }

                            }
                        }

                        @Override
                        public void onFailure(String originalUrl, File file, Throwable e) {
                            // A network failure counts as one completed but failed image.
                            LogUtils.debug(TAG, "下载失败: " + originalUrl + ", err: " + e.getMessage());
                            synchronized (downloadLock) {
                                sDownloadIsAllSuccess = false;
                                sDownloadCompletedCount++;
                                checkAllDownloadCompleted();
                            }
                        }

                        @Override
                        public void onCancel(String originalUrl, File file) {
                            // A cancelled download is handled the same way as a failed one.
                            BusinessLogger.logJoined("下载取消: ", originalUrl, TAG);
                            // 下载取消视为失败
                            synchronized (downloadLock) {
                                sDownloadIsAllSuccess = false;
                                sDownloadCompletedCount++;
                                checkAllDownloadCompleted();
                            }
                        }
                    });

            // The index advances together with the loop, so path indexes follow the order of the
            // URL list.
            index++;
        }

        // True only means the downloads were started, not that they succeeded; onSuccess ignores
        // the value.
        return true;
    }

    /**
     * 检查所有下载是否完成，如果完成则发送结果回复
     * 注意：调用此方法前必须先获取 downloadLock 锁
     */
    private void checkAllDownloadCompleted() {
        // The caller must already hold downloadLock; each callback above calls this inside its
        // synchronized block.
        LogUtils.debug(TAG, "checkAllDownloadCompleted: " +
                "sDownloadCompletedCount=" + sDownloadCompletedCount +
                ", sDownloadTotalCount=" + sDownloadTotalCount +
                ", sDownloadSuccessCount=" + sDownloadSuccessCount +
                ", sDownloadIsAllSuccess=" + sDownloadIsAllSuccess);

        // The reply is sent when the completed count reaches the total. For example, with 3 URLs
        // where 2 convert and 1 download fails, completed is 3, success is 2 and isAllSuccess is
        // false. The failure reply then uses errorCode 0, which is not in the map, so the status
        // is 1, and the batch id is included.
        if (sDownloadCompletedCount == sDownloadTotalCount) {
            // 所有下载任务完成
            // 只有当 isAllSuccess 为 true 且成功数等于总数时，才算真正成功
            boolean trulySuccess = sDownloadIsAllSuccess && (sDownloadSuccessCount == sDownloadTotalCount);

            // The counters are not reset after the reply. A further increment goes past the total
            // and does not send again.
            LogUtils.debug(TAG, "所有下载任务完成: " +
                    "总任务数=" + sDownloadTotalCount +
                    ", 成功数=" + sDownloadSuccessCount +
                    ", 最终成功=" + trulySuccess);

            // 发送回复
            aigcGenResultRsp(trulySuccess, 0, sCurrentAigcRequestId);
        }
    }

    /**
     * 将结果列表中的非空文本合并在一起
     */
    private String resultTogether(List<String> resultList){
        // Joins the strings in list order and skips null and empty ones: ["a", "", null, "b"]
        // gives "ab".
        StringBuilder sb = new StringBuilder();
        for (String s : resultList) {
            if(!TextUtils.isEmpty(s)){
                sb.append(s);
            }
        }
        return sb.toString();
    }
}
