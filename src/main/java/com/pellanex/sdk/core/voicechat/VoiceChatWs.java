/*
 * Keeps one shared WebSocket to the voice chat server: callers open dialog rounds with start,
 * solveQuestion, requestByText or synthesizeTts, stream binary audio or image frames with data and
 * firePayloadData, and close a round with stop or interrupt. Outgoing frames go straight to the
 * socket when it is open; otherwise they wait in pendingMessages, and onOpen sends them before it
 * marks the socket open, so the order is kept. Incoming text frames pass through messageQueue and
 * a single-thread executor into handleMessage, which calls the registered callbacks and forwards
 * results to the connected device. Incoming binary frames carry a 16-byte header with a dialog id
 * and packet index, followed by audio that goes to onSpeech. A HandlerThread posts a heartbeat
 * every 20 s and a delayed reconnect, and newestDialogId filters out replies that belong to older
 * rounds.
 */
package com.pellanex.sdk.core.voicechat;

import app.link.SdkManager;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.pellanex.sdk.api.ISpeakerListCallback;
import com.pellanex.sdk.api.IVoiceChatCallback;
import com.pellanex.sdk.business.BusinessLogger;
import com.pellanex.sdk.business.DebugLogger;
import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.asr.PrefixLogger;
import com.pellanex.sdk.core.auth.AliAgentImpl;
import com.pellanex.sdk.core.auth.AuthApiImpl;
import com.pellanex.sdk.core.auth.AuthInfoManager;
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback;
import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.device.bt.ConnectedDeviceManager;
import com.pellanex.sdk.core.feed.tts.TtsBtDataManager;
import com.pellanex.sdk.core.model.TtsSampleRate;
import com.pellanex.sdk.core.model.VoiceChatIntent;
import com.pellanex.sdk.core.network.NetworkConstants;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.req.LanguageType;
import com.pellanex.sdk.req.OpusExtraInfo;
import com.pellanex.sdk.req.QuestionToolkitInfo;
import com.pellanex.sdk.req.TextRequest;
import com.pellanex.sdk.req.VcRequest;
import com.pellanex.sdk.req.VcSpeaker;
import com.pellanex.sdk.req.VoiceChatStartConfig;
import com.pellanex.sdk.resp.AuthInfoRes;
import com.pellanex.sdk.resp.QuestionSolveResult;
import com.pellanex.sdk.utils.JsonUtils;
import com.pellanex.sdk.utils.LogUtils;
import com.pellanex.sdk.utils.SilenceDetector;
import com.pellanex.sdk.core.feed.deviceconfig.BluetoothConfigManager;
import com.pellanex.sdk.utils.StarburstConfigImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音对话 WebSocket 客户端
 *
 * <p>功能：
 * <ul>
 *   <li>管理与服务器的 WebSocket 连接</li>
 *   <li>接收和发送语音/文本数据</li>
 *   <li>支持消息队列，保证消息有序处理</li>
 *   <li>回调分发语音、意图等事件</li>
 *   <li>TTS 音频数据传输（通过 WebSocket 二进制帧）</li>
 * </ul>
 */
public class VoiceChatWs {
    private static final String TAG = "VoiceChatWs";
    /**
     * Server error code whose repeated reports are deduplicated by requestId, dialogId and code in
     * shouldSuppressDuplicateDialogError, so callbacks see it once per key.
     */
    private static final int ERROR_CODE_ASR_CONNECTION_NIL = 6103;
    /**
     * How long an isConnecting flag blocks new connectWs attempts; after 15 s a stuck attempt is
     * treated as dead and a new one may start.
     */
    private static final long CONNECTING_TIMEOUT_MS = 15000L;
    /**
     * Size of the header on downlink audio frames: bytes 0 to 3 hold the dialog id, 4 to 7 the
     * packet index, 8 to 15 are skipped, and the audio follows.
     */
    private static final int AUDIO_FRAME_HEADER_BYTES = 16;
    /**
     * Minimum gap between two log lines about dropped downlink audio, so a burst of stale frames
     * yields one summary line per second.
     */
    private static final long STALE_AUDIO_LOG_INTERVAL_MS = 1000L;

    /**
     * Lazily created singleton shared by every caller; all state below belongs to this one
     * connection.
     */
    private static VoiceChatWs instance = null;

    /** WebSocket 锁，保证并发安全 */
    private final Object wsLock = new Object();
    private final int MSG_END_TIMEOUT = 101;
    /**
     * Handler codes: MSG_RECONNECT is posted by scheduleReconnect with a 2 s delay, and MSG_HEART
     * re-posts itself every 20 s while the socket is open.
     */
    private final int MSG_RECONNECT = 102;
    private final int MSG_HEART = 103;
    private final Object handlerLock = new Object();
    /**
     * Created by initHandlerThread and cleared by release; other methods read it through
     * getHandler and skip their work when it is null.
     */
    private volatile Handler handler = null;
    private HandlerThread handlerThread;
    /**
     * Filled by initEmotion; maps an emotion tag from the server to the index sent to callbacks
     * and to the device.
     */
    private HashMap<String, Integer> emotionMap = new HashMap<>();
    /**
     * Auth data from the last successful load in connectWs; initWs builds the request headers from
     * it, and onFailure hands it to the unauthorized handling.
     */
    private AuthInfoRes myAuthInfoRes;
    /**
     * requestId of the last sample-rate message; a new requestId empties sampleRateCache before
     * the new rate is stored.
     */
    private String currentRequestId = "";
    /** 0.8 ~ 2.0 可调节语速 */
    private float ttsSpeed = 1.0f;
    /** 合成音频采样率，为 0 表示不指定 */
    private int ttsSampleRate = 0;
    /** 消息处理执行器 */
    private ExecutorService messageProcessor = Executors.newSingleThreadExecutor();
    /**
     * Text frames from the socket wait here and are handled one at a time in arrival order by
     * drainMessageQueue.
     */
    private final LinkedBlockingQueue<String> messageQueue = new LinkedBlockingQueue<>();
    /**
     * True while a drain task is scheduled or running; processNextMessage checks it so that at
     * most one drain task exists at a time.
     */
    private volatile boolean isProcessing = false;
    /**
     * Holds per-dialog TTS sample rates; removeEldestEntry keeps the two newest entries, so after
     * rates for dialogs 5, 6 and 7 are stored, dialog 5 is evicted and its audio falls back to
     * 16000.
     */
    private final LinkedHashMap<Integer, Integer> sampleRateCache = new LinkedHashMap<Integer, Integer>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, Integer> eldest) {
            return size() > 2;
        }
    };
    /**
     * Taken from SdkManager at construction; connectWs does nothing while it is null.
     */
    private Context mContext;
    /**
     * JSON of the last start or multi_start request; interrupt and prefetch return early while it
     * is still empty.
     */
    private String startJson;
    private OkHttpClient client;
    /**
     * Frames that were sent while no socket was open, guarded by mLock and sent in order by
     * onOpen.
     */
    private final Queue<PendingFrame> pendingMessages = new LinkedList<>();
    /**
     * Set only in onOpen, after the pending frames are sent; cleared by close, send failures,
     * onClosing, onClosed, onFailure and forceCloseSocketByExternal.
     */
    private boolean isOpen = false;
    private boolean stop = false;
    /** 是否已发送 start 消息等待响应 */
    private volatile boolean start = false;
    /**
     * Conversation id sent with each request; it is made from the NTP-adjusted time when empty,
     * replaced by setVcSpeaker and set to null by resetConversationContext.
     */
    private String contextId;
    /**
     * format, codec and the two package sizes are remembered from the last start so
     * requestOpeningRemarks can reuse them.
     */
    private String format;
    private String codec;
    private int inputSize;
    private int outSize;
    /**
     * Current voice; its role, id and clone type are copied into start, text and TTS requests when
     * set.
     */
    private VcSpeaker speaker;
    /** ws 类，是 WebSocket 连接的实例对象 */
    WebSocket ws = null;
    /**
     * Sockets cancelled by forceCloseSocketByExternal; their onClosed or onFailure removes the
     * entry and then skips reconnect and error callbacks.
     */
    private final Set<WebSocket> externallyForceClosedSockets = Collections.newSetFromMap(new ConcurrentHashMap<WebSocket, Boolean>());
    /** 多个回调列表 */
    private final List<IVoiceChatCallback> iVoiceChatCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Holds only one listener; each getSpeakerList call replaces it, and the speakerList reply
     * goes to whichever is set then.
     */
    private ISpeakerListCallback iSpeakerListCallback;
    /** 标记是否正在连接中（用于防止重复连接） */
    private volatile boolean isConnecting = false;
    /** 记录最近一次进入连接中的时间，用于避免状态卡死 */
    private volatile long connectingStartTime = 0;
    /** 标记断连后重连定时器是否已排期 */
    private volatile boolean reconnectScheduled = false;
    /** 标记当前是否应处于语音对话上下文，生命周期断连后由此判断是否需要自动重连 */
    private volatile boolean conversationActive = false;
    /** 锁对象：保护连接中状态（isConnecting） */
    private final Object connectionLock = new Object();
    private final Object errorCallbackLock = new Object();
    /**
     * Guarded by errorCallbackLock; once set, notifyNetworkErrorOnce stays silent until
     * resetNetworkErrorReported clears it.
     */
    private boolean networkErrorReported = false;
    /**
     * Keys of the form requestId:dialogId:code already reported for ERROR_CODE_ASR_CONNECTION_NIL;
     * cleared by release and forceCloseSocketByExternal.
     */
    private final Set<String> reportedAsrConnectionNilErrors = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * droppedAudioPackets, droppedAudioBytes and lastDroppedAudioLogTime collect drop counts
     * between the throttled log lines in logDroppedAudioFrame.
     */
    private final AtomicLong droppedAudioPackets = new AtomicLong();
    private final AtomicLong droppedAudioBytes = new AtomicLong();
    private final AtomicLong lastDroppedAudioLogTime = new AtomicLong();

    /** 是否被中断 */
    private boolean interrupt = false;
    /**
     * Id of the newest dialog round; binary audio for any other id and text replies with a lower
     * id are dropped.
     */
    private volatile int newestDialogId;
    /**
     * Used when a VoiceChatStartConfig gives no language.
     */
    private LanguageType vcLanguage = LanguageType.ZH_CN;
    /**
     * Guards pendingMessages and the open check before queuing, so that onOpen's
     * send-then-mark-open step cannot interleave with a frame being queued.
     */
    private final Object mLock = new Object();


    /**
     * Last non-definite ASR text; cleared when a definite result arrives and when a connection is
     * built or closed.
     */
    private String asrCache = "";
    /**
     * Previous full response text of the current round, used to send only the newly appended part
     * to the device.
     */
    private String responsCache = "";

    /**
     * Default request type, used when start is given no type.
     */
    public final static String REQUEST_TYPE_START = "start";

    public final static String REQUEST_TYPE_OPENING_REMARKS = "opening_remarks";

    public final static String REQUEST_TYPE_TTS = "";

    /**
     * Not synchronized; the first caller creates the instance.
     */
    public static VoiceChatWs getInstance() {
        if (instance == null) {
            instance = new VoiceChatWs();
        }
        return instance;
    }

    /**
     * Reads the context once; a null context makes connectWs a no-op for the life of the instance.
     */
    private VoiceChatWs() {
        super();
        mContext = SdkManager.getInstance().getContext();
    }

    /**
     * 消息队列消费逻辑
     */
    private void drainMessageQueue() {
        // handleMessage catches JSON errors itself; any other runtime error ends the loop early,
        // but the finally block still clears isProcessing and reschedules.
        try {
            while (!messageQueue.isEmpty()) {
                String message = messageQueue.poll();
                handleMessage(message);
            }
        } finally {
            isProcessing = false;
            // A frame queued after the loop found the queue empty, but before the flag was
            // cleared, saw processing still active; it is picked up here.
            processNextMessage();
        }
    }

    /** 构造 start 请求 */
    private VcRequest buildStartRequest(
            int currentDialogId,
            String streamFormat,
            String streamCodec,
            int inputPackageSize,
            int outputPackageSize,
            String requestType,
            VoiceChatStartConfig config
    ) {
        // Fills a start request from the call's arguments, the config and the instance's speaker,
        // speed and sample-rate settings.
        VcRequest request = new VcRequest();
        request.setContextId(contextId);
        request.setDialogId(currentDialogId);
        request.setType(TextUtils.isEmpty(requestType) ? REQUEST_TYPE_START : requestType);
        request.setTts(true);
        request.setDebugEnable(true);
        request.setFormat(streamFormat);
        request.setCodec(streamCodec);
        request.setEnableOpenClaw(config.isEnableOpenClaw());
        request.setEnableImageIntent(config.isEnableImageIntent());
        request.setMemoryEnable(config.isMemoryEnable());
        request.setMusicEnable(config.isMusicEnable());
        // An end window size of zero or below falls back to 900.
        request.setEndWindowSize(config.getEndWindowSize() > 0 ? config.getEndWindowSize() : 900);
        request.setLocation(config.getLocation());
        // The emotion flag comes from the SDK-wide config holder, not from the per-call config.
        if (SdkManager.getInstance().configHolder.getEnableEmotionSync()) {
            request.setEmotion(true);
        }
        // The per-call language wins; otherwise vcLanguage set by setLanguage is used.
        request.setLanguage((config.getLanguage() != null ? config.getLanguage() : vcLanguage).getLanguage());
        if (config.getTargetLanguage() != null) {
            request.setTargetLanguage(config.getTargetLanguage().getLanguage());
        }
        Map<String, String> promptVars = config.getPromptVars();
        // Prompt variables are attached only when the map has entries.
        if (!promptVars.isEmpty()) {
            request.setPromptVars(promptVars);
        }
        // Opus sizes are sent only for raw-format Opus, e.g. start(1, "raw", "opus", 80, 320) adds
        // an extra block with decode on, input size 80 and output size 320.
        if ("opus".equals(streamCodec) && "raw".equals(streamFormat)) {
            OpusExtraInfo extraInfo = new OpusExtraInfo();
            extraInfo.setDecodeOpus(true);
            extraInfo.setOpusInputPackageSize(inputPackageSize);
            extraInfo.setOpusOutputPackageSize(outputPackageSize);
            request.setExtraInfo(extraInfo);
        }
        // Each speaker field is added only when present, so a null speaker leaves the server's
        // default voice.
        if (speaker != null && !TextUtils.isEmpty(speaker.getRole())) {
            request.setRole(speaker.getRole());
        }
        if (speaker != null && !TextUtils.isEmpty(speaker.getId())) {
            request.setTtsSpeakerId(speaker.getId());
        }
        if (speaker != null && "clone".equals(speaker.getType())) {
            request.setTtsSpeakerType("clone");
        }
        // 调整到0.8 ~ 2.0 间
        if (ttsSpeed > 2.0f) {
            request.setTtsSpeed(2.0f);
        } else {
            // Math.max raises slow speeds to the floor: 0.5 becomes 0.8, 1.2 passes unchanged, and
            // 2.5 was already capped to 2.0 above.
            request.setTtsSpeed(Math.max(ttsSpeed, 0.8f));
        }
        // A rate of 0 or below leaves the field unset, so the server's default applies.
        if (ttsSampleRate > 0) {
            request.setTtsSampleRate(ttsSampleRate);
        }
        String customPrompt = null;
        if (!TextUtils.isEmpty(customPrompt)) {
            request.setCustomPrompt(customPrompt);
        }
        return request;
    }

    /**
     * Under wsLock, sends close code 1000; the finally block clears ws and isOpen even when close
     * throws, so later sends take the queue path.
     */
    private void close() {
        synchronized (wsLock) {
            if (ws != null) {
                try {
                    LogUtils.debug(TAG, "close WebSocket, isOpen = " + isOpen);
                    ws.close(1000, "normal close");
                } catch (Exception e) {
                    LogUtils.debug(TAG, "close WebSocket failed: " + e.getMessage());
                } finally {
                    ws = null;
                    isOpen = false;
                }
            } else {
                LogUtils.debug(TAG, "close: ws already null or closed");
            }
        }
    }

    /**
     * 发送消息（带队列缓冲）
     *
     * @param msg   JSON 消息字符串
     * @param clear 是否先清空待发送队列（用于 start 等控制消息）
     */
    private void send(String msg, boolean clear) {
        // The type is read only so control messages (start, opening_remarks, multi_start, stop,
        // interrupt) get forced log lines.
        String messageType = getMessageType(msg);
        boolean controlMessage = isControlMessage(messageType);
        WebSocket currentWs;
        boolean currentOpen;
        // Takes a snapshot under wsLock so the actual send happens outside the lock.
        synchronized (wsLock) {
            currentWs = ws;
            currentOpen = isOpen;
        }

        if (currentWs != null && currentOpen) {
            try {
                long queueSizeBefore = currentWs.queueSize();
                // OkHttp returns false when the socket is closing or its outgoing buffer is full;
                // the result here only reaches the log.
                boolean accepted = currentWs.send(msg);
                if (controlMessage) {
                    LogUtils.infoForced(TAG, "voicechat.ws control enqueued: type=" + messageType
                            + ", accepted=" + accepted
                            + ", queueBytesBefore=" + queueSizeBefore
                            + ", queueBytesAfter=" + currentWs.queueSize());
                }
            } catch (Exception e) {
                // 发送失败，标记断开并尝试重新连接
                LogUtils.debug(TAG, "send failed: " + e.getMessage());
                // Clearing ws and isOpen lets connectWs skip its fast path and build a new socket.
                synchronized (wsLock) {
                    isOpen = false;
                    ws = null;
                }
                connectWs();
            }
            return;
        }

        synchronized (mLock) {
            // Checks again under mLock: onOpen marks the socket open only after sending the queue
            // while holding mLock, so a frame either goes out after the queue or joins it before
            // the send starts.
            if (isOpen && ws != null) {
                ws.send(msg);
                return;
            }
            // start and solveQuestion pass clear=true, so frames left from an earlier round, such
            // as old audio or a stop, are dropped before the new start waits for the connection.
            if (clear) {
                pendingMessages.clear();
            }
            pendingMessages.offer(new PendingTextFrame(msg));
            if (controlMessage) {
                LogUtils.infoForced(TAG, "voicechat.ws control pending: type=" + messageType
                        + ", pendingFrames=" + pendingMessages.size());
            }
        }

        // 如果未连接，尝试重新连接
        connectWs();
    }

    private void send(String msg) {
        this.send(msg,false);
    }

    /**
     * 发送二进制数据到 WebSocket
     */
    private void sendBinary(byte[] data) {
        // Audio is dropped unless a start round is active, so frames sent before start or after
        // stop and interrupt never leave the device.
        if (data == null || data.length == 0 || !start) {
            return;
        }
        // The copy lets the caller reuse its buffer while the frame waits in pendingMessages.
        byte[] copied = data.clone();

        WebSocket currentWs;
        boolean currentOpen;
        synchronized (wsLock) {
            currentWs = ws;
            currentOpen = isOpen;
        }

        if (currentOpen && currentWs != null) {
            try {
                currentWs.send(ByteString.of(copied));
                return;
            } catch (Exception e) {
                LogUtils.debug(TAG, "data send failed: " + e.getMessage());
                synchronized (wsLock) {
                    isOpen = false;
                    ws = null;
                }
            }
        }

        synchronized (mLock) {
            if (isOpen && ws != null) {
                ws.send(ByteString.of(copied));
                return;
            }
            pendingMessages.offer(new PendingBinaryFrame(copied));
        }

        // 如果未连接，尝试重新连接
        connectWs();
    }

    /**
     * 连接 WebSocket
     */
    private synchronized void connectWs() {
        // The whole method is synchronized, so two callers cannot both pass the isConnecting check
        // at the same time.
        if (mContext == null) {
            return;
        }

        // 1) 快速路径：已连接，直接复用
        synchronized (wsLock) {
            // An open socket needs no new connection; frames will have been sent directly.
            if (isOpen) {
                LogUtils.debug(TAG, "[连接复用] 检测到活跃连接");
                return;
            }
        }

        synchronized (connectionLock) {
            // Blocks duplicate attempts for up to 15 s: an attempt started at t=0 turns away a
            // call at t=10 s but lets one at t=16 s through.
            if (isConnecting) {
                long connectingElapsed = System.currentTimeMillis() - connectingStartTime;
                if (connectingElapsed < CONNECTING_TIMEOUT_MS) {
                    LogUtils.debug(TAG, "[重复拦截] 已在连接中，拒绝重复请求");
                    return;
                }
                LogUtils.debug(TAG, "[连接超时] isConnecting 已持续 " + connectingElapsed + "");
            }
            isConnecting = true;
            connectingStartTime = System.currentTimeMillis();
        }

        // The socket is built only after auth info is loaded; on failure only isConnecting is
        // cleared, and queued frames wait for the next connectWs call.
        AuthInfoManager.getAuthInfo(mContext, new IAuthInfoGetCallback() {
            @Override
            public void onAuthInfoLoad(AuthInfoRes authInfoRes) {
                LogUtils.debug(TAG, "AuthInfoManager.getAuthInfo onAuthInfoLoad... ");
                LogUtils.debug(TAG, "handler: " + handler);
                myAuthInfoRes = authInfoRes;
                synchronized (connectionLock) {
                    myAuthInfoRes = authInfoRes;
                    Handler currentHandler = getHandler();
                    // A scheduled reconnect is dropped because a connection is being built now.
                    if (currentHandler != null) {
                        currentHandler.removeMessages(MSG_RECONNECT);
                    }
                    initWs();
                }
            }

            @Override
            public void onLoadFailed() {
                LogUtils.debug(TAG, "AuthInfoManager.getAuthInfo onLoadFailed... ");
                synchronized (connectionLock) {
                    isConnecting = false;
                }
            }
        });
    }

    /**
     * Reads the handler under handlerLock so callers see either a ready handler or null, never a
     * half-initialized one.
     */
    private Handler getHandler() {
        synchronized (handlerLock) {
            return handler;
        }
    }

    /**
     * Both entry points go through sendBinary, so they only send while a start round is active.
     */
    public void data(byte[] data) {
        sendBinary(data);
    }

    public void firePayloadData(byte[] data) {
        sendBinary(data);
    }

    /**
     * 发送获取音色列表
     */
    public void getSpeakerList(ISpeakerListCallback callback) {
        // Refused while a start round is active; without auth the callback receives an empty list
        // at once.
        if (start) {
            LogUtils.debug(TAG, "is starting");
            return;
        }
        if (!AuthApiImpl.isAuthSuccess()) {
            if (callback != null) {
                callback.onResult(new ArrayList<>());
            }
            return;
        }
        ensureInitialized();
        // The reply arrives later as a text frame with a speakerList field, handled in
        // handleMessage.
        iSpeakerListCallback = callback;
        VcRequest vcRequest = new VcRequest();
        vcRequest.setType("speakerList");
        String startJson = new Gson().toJson(vcRequest);
        BusinessLogger.logPayload("getSpeakerList--", startJson, TAG);
        send(startJson);
    }

    /** 返回当前音色对象 */
    public synchronized VcSpeaker getVcSpeaker() {
        if (speaker == null) {
            return null;
        }
        // Returns a copy so callers cannot change the speaker used for requests.
        VcSpeaker vcSpeaker = new VcSpeaker();
        vcSpeaker.setId(speaker.getId());
        vcSpeaker.setName(speaker.getName());
        vcSpeaker.setType(speaker.getType());
        vcSpeaker.setRole(speaker.getRole());
        return vcSpeaker;
    }

    /** 心跳 */
    public void heart() {
        // Skips the beat while the socket is closed; the handler still re-posts MSG_HEART every 20
        // s until it is removed on close.
        if (!isOpen) {
            LogUtils.debug(TAG, "is not open");
            return;
        }

        VcRequest vcRequest = new VcRequest();
        vcRequest.setType("heartbeat");
        String startJson = new Gson().toJson(vcRequest);
        BusinessLogger.logPayload("hearbeat--", startJson, TAG);
        send(startJson);
    }

    /** 打断 */
    public void interrupt() {
        // Does nothing before any start request has been built.
        if (TextUtils.isEmpty(startJson)) {
            return;
        }
        LogUtils.infoForced(TAG, "voicechat.ws interrupt: dialogId=" + newestDialogId);

        for (IVoiceChatCallback iVoiceChatCallback : iVoiceChatCallbacks) {
            if (null != iVoiceChatCallback) {
                iVoiceChatCallback.onStateChange(newestDialogId, "interrupt");
            }
        }
        // While set, onMessage drops incoming audio frames; start, requestByText, synthesizeTts
        // and solveQuestion clear it.
        interrupt = true;
        VcRequest vcRequest = new VcRequest();
        vcRequest.setDialogId(newestDialogId);
        vcRequest.setType("interrupt");
        String startJson = new Gson().toJson(vcRequest);
        BusinessLogger.logPayload("interrupt--", startJson, TAG);
        send(startJson);
        // Ends the round, so later audio is dropped by sendBinary and stop() is ignored.
        start = false;
    }

    /** 返回 WebSocket 连接状态 */
    public boolean isOpen() {
        return isOpen;
    }

    /** 是否已发送 start 等待响应 */
    public boolean isStart() {
        return start;
    }

    /** 当音频录制完成时，通知所有回调 */
    public void notifyAudioFileSaved(String audioFileAbsPath) {
        if (TextUtils.isEmpty(audioFileAbsPath)) {
            return;
        }

        // Each callback runs in its own try block so one failure does not stop the others from
        // being notified.
        for (IVoiceChatCallback callback : iVoiceChatCallbacks) {
            if (callback != null) {
                try {
                    callback.onAudioFileSave(audioFileAbsPath);
                } catch (Exception e) {
                    LogUtils.debug(TAG, "Callback onAudioFileSave error, callback=" + callback.getClass().getName()
                            + ", msg=" + e.getMessage());
                }
            }
        }
    }

    /** 通知回调进入 over 状态 */
    public void over() {
        // Only notifies callbacks; nothing is sent to the server.
        LogUtils.infoForced(TAG, "voicechat.ws over: dialogId=" + newestDialogId);
        for (IVoiceChatCallback iVoiceChatCallback : iVoiceChatCallbacks) {
            if (null != iVoiceChatCallback) {
                iVoiceChatCallback.onStateChange(newestDialogId, "over");
            }
        }
    }

    /** 预取下一轮的数据 */
    public void prefetch(int dialogId) {
        // Requires an earlier start; the given dialogId is sent as is and newestDialogId is not
        // changed.
        if (TextUtils.isEmpty(startJson)) {
            return;
        }
        for (IVoiceChatCallback iVoiceChatCallback : iVoiceChatCallbacks) {
            if (null != iVoiceChatCallback) {
                iVoiceChatCallback.onStateChange(dialogId, "prefetch");
            }
        }

        VcRequest vcRequest = new VcRequest();
        vcRequest.setType("prefetch");
        vcRequest.setDialogId(dialogId);
        String startJson = new Gson().toJson(vcRequest);
        BusinessLogger.logPayload("prefetch--", startJson, TAG);
        send(startJson);
    }

    public void release() {
        // Stops the drain executor; getOrCreateMessageProcessor builds a new one if messages
        // arrive later.
        messageProcessor.shutdownNow();
        iVoiceChatCallbacks.clear();
        iSpeakerListCallback = null;
        pendingMessages.clear();
        // After release, the next round starts numbering from 0 again.
        newestDialogId = 0;
        resetNetworkErrorReported();
        resetDialogErrorReported();
        cancelReconnect();
        synchronized (connectionLock) {
            isConnecting = false;
        }
        // Closes the socket after reconnects are cancelled and isConnecting is cleared.
        close();
        synchronized (handlerLock) {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
        }
        // quitSafely lets messages already due run, then stops the thread; ensureInitialized
        // starts a new one when needed.
        if (handlerThread != null) {
            handlerThread.quitSafely();
            handlerThread = null;
        }
    }

    public void removeVoiceChatCallback(IVoiceChatCallback vcCallback) {
        if (vcCallback != null) {
            iVoiceChatCallbacks.remove(vcCallback);
        }
    }

    /**
     * 以文本发起一轮对话（使用默认配置）
     *
     * @param sampleText    文本内容
     * @param tts           是否tts
     */
    /** Asks the agent to open the conversation: a round of type opening_remarks that sends no audio. */
    public void requestOpeningRemarks(VoiceChatStartConfig startConfig) {
        // Picks the next dialog id the same way as requestByText: a negative newestDialogId yields
        // 2, otherwise 4 becomes 5; start then sees 4 is lower than 5 and adopts 5.
        int dialogId = newestDialogId < 0 ? 2 : newestDialogId + 1;
        start(dialogId, format != null ? format : "raw", codec != null ? codec : "raw", inputSize, outSize,
                REQUEST_TYPE_OPENING_REMARKS, startConfig);
    }

    public void requestByText(String sampleText, boolean tts) {
        requestByText(sampleText, tts, new VoiceChatStartConfig());
    }

    public void requestByText(String sampleText, boolean tts, VoiceChatStartConfig startConfig) {
        // A null config falls back to defaults, as in start.
        if (startConfig == null) {
            startConfig = new VoiceChatStartConfig();
        }
        LogUtils.infoForced(TAG, "voicechat.ws text start: textLen=" + (sampleText == null ? 0 : sampleText.length())
                + "" + tts);
        // A new round may report a network error again.
        resetNetworkErrorReported();
        ensureInitialized();
        // A negative id restarts at 2; otherwise the id goes up by one, e.g. 7 becomes 8.
        newestDialogId = newestDialogId < 0 ? 2 : newestDialogId + 1;
        for (IVoiceChatCallback iVoiceChatCallback : iVoiceChatCallbacks) {
            if (null != iVoiceChatCallback) {
                iVoiceChatCallback.onStateChange(newestDialogId, "start");
            }
        }
        // The device-side manager learns the new id and records it as a text round.
        VoiceChatBtDataManager.getInstance().setVcDialogId(newestDialogId);
        VoiceChatBtDataManager.getInstance().textRequest(newestDialogId);


        VoiceChatBtDataManager.getInstance().textRequestDialogIdMap.add(newestDialogId);
        TextRequest textRequest = new TextRequest();
        textRequest.setDialogId(newestDialogId);
        if (TextUtils.isEmpty(contextId)) {
            // A missing conversation id is created from the NTP-adjusted time, so text rounds
            // without a prior start still carry one.
            contextId = "" + NtpTimeSync.getAdjustedTime();
        }
        textRequest.setContextId(contextId);
        textRequest.setText(sampleText);
        textRequest.setTts(tts);
        textRequest.setEnableOpenClaw(startConfig.isEnableOpenClaw());
        textRequest.setMemoryEnable(startConfig.isMemoryEnable());
        textRequest.setMusicEnable(startConfig.isMusicEnable());
        textRequest.setLanguage((startConfig.getLanguage() != null ? startConfig.getLanguage() : vcLanguage).getLanguage());
        if (startConfig.getTargetLanguage() != null) {
            textRequest.setTargetLanguage(startConfig.getTargetLanguage().getLanguage());
        }
        Map<String, String> promptVars = startConfig.getPromptVars();
        if (!promptVars.isEmpty()) {
            textRequest.setPromptVars(promptVars);
        }

        if (speaker != null && !TextUtils.isEmpty(speaker.getRole())) {
            textRequest.setRole(speaker.getRole());
        }
        if (speaker != null && !TextUtils.isEmpty(speaker.getId())) {
            textRequest.setTtsSpeakerId(speaker.getId());
        }
        if (speaker != null && "clone".equals(speaker.getType())) {
            textRequest.setTtsSpeakerType("clone");
        }
        // 调整到0.8 ~ 2.0 间
        if (ttsSpeed > 2.0f) {
            textRequest.setTtsSpeed(2.0f);
        } else {
            textRequest.setTtsSpeed(Math.max(ttsSpeed, 0.8f));
        }
        if (ttsSampleRate > 0) {
            textRequest.setTtsSampleRate(ttsSampleRate);
        }
        String customPrompt = null;
        if (!TextUtils.isEmpty(customPrompt)) {
            textRequest.setCustomPrompt(customPrompt);
        }
        // Cleared so audio replies for this new dialog are not dropped as interrupted.
        interrupt = false;
        LogUtils.debug(TAG, "start send text:" + sampleText + ", data = " + new Gson().toJson(textRequest));
        // Sent without clearing the pending queue, so earlier queued frames still go first.
        send(new Gson().toJson(textRequest));
        LogUtils.infoForced(TAG, "voicechat.ws text sent: dialogId=" + newestDialogId);
        LogUtils.debug(TAG, "send text:" + sampleText + " end");

        // Text rounds do not set start, so the stop state is reported right after the request is
        // queued; replies arrive later through handleMessage.
        for (IVoiceChatCallback iVoiceChatCallback : iVoiceChatCallbacks) {
            if (null != iVoiceChatCallback) {
                iVoiceChatCallback.onStateChange(newestDialogId, "stop");
            }
        }
    }

    /**
     * 刷新会话
     */
    public void resetSolveContext() {
        this.resetConversationContext();
    }

    public void resetConversationContext() {
        // The next start, text, TTS or image request creates a new conversation id.
        contextId= null ;
    }

    /**
     * 设置语音对话活跃状态
     *
     * <p>存活状态由语音对话生命周期控制，不应由业务页面的 resume/pause 直接触发重连。</p>
     */
    public void setConversationActive(boolean active) {
        // Decides whether a pending MSG_RECONNECT reconnects and whether onClosed schedules a
        // reconnect.
        conversationActive = active;
        LogUtils.debug(TAG, "setConversationActive--" + active);
        // Any scheduled reconnect is cancelled whether the flag turns on or off.
        cancelReconnect();
        if (active) {
            resetNetworkErrorReported();
        }
    }

    /** 设置对话语言 */
    public void setLanguage(LanguageType lang) {
        vcLanguage = lang;
    }

    /** 调整合成音频采样率 */
    public void setTtsSampleRate(int sampleRate) {
        this.ttsSampleRate = sampleRate;
    }

    /** 设置 TTS 合成语速 */
    public void setTtsSpeed(float ttsSpeed) {
        this.ttsSpeed = ttsSpeed;
    }

    /** 设置音色 */
    public synchronized void setVcSpeaker(VcSpeaker vcSpeaker) {
        LogUtils.debug(TAG, "setVcSpeaker--" + new Gson().toJson(vcSpeaker));
        speaker = vcSpeaker;
        // A new voice always begins a new conversation id.
        contextId = "" + NtpTimeSync.getAdjustedTime();
        LogUtils.debug(TAG, "contextId reset to ==> " + contextId);
    }

    public void solveQuestion(byte[] data, String scene, String ext, boolean b) {
        // An empty image ends the call at once with error -1004 to each callback.
        if (data == null || data.length == 0) {
            LogUtils.debug(TAG, "solveQuestion: image is empty");
            for (IVoiceChatCallback iVoiceChatCallback : iVoiceChatCallbacks) {
                if (null != iVoiceChatCallback) {
                    iVoiceChatCallback.onError(-1004, "image is empty");
                }
            }
            return;
        }
        resetNetworkErrorReported();
        ensureInitialized();
        // Marks the conversation active, so a drop in the connection schedules a reconnect.
        setConversationActive(true);

        if (TextUtils.isEmpty(contextId)) {
            contextId = "" + NtpTimeSync.getAdjustedTime();
        }

        // Unlike the other entry points, this one increments the id with no check for negative
        // values.
        newestDialogId++;

        interrupt = false;
        // start must be true before firePayloadData, because sendBinary drops frames otherwise.
        start = true;
        VcRequest vcRequest = new VcRequest();
        vcRequest.setType("multi_start");
        vcRequest.setContextId(contextId);
        vcRequest.setDialogId(newestDialogId);
        vcRequest.setTts(false);
        vcRequest.setDebugEnable(true);
        vcRequest.setFormat("raw");
        vcRequest.setCodec("raw");
        QuestionToolkitInfo questionToolkitInfo = new QuestionToolkitInfo();
        questionToolkitInfo.setScene(scene);
        if (!TextUtils.isEmpty(ext)) {
            questionToolkitInfo.setUserPrompt(ext);
        }
        if (b) {
            questionToolkitInfo.setImageResp(true);
        }

        vcRequest.setToolkitInfo(questionToolkitInfo);

        // Stored as startJson so interrupt and prefetch treat the image round as started.
        startJson = new Gson().toJson(vcRequest);
        DebugLogger.logSize(new StringBuilder("solveQuestion startJson--").append(startJson).append(", imageSize="),
                data.length, TAG);

        // The multi_start, the framed image and the stop go out in this order, either directly or
        // through pendingMessages.
        send(startJson, true);
        firePayloadData(buildImageFrame(data));

        VcRequest stopRequest = new VcRequest();
        stopRequest.setType("stop");
        stopRequest.setDialogId(newestDialogId);
        send(new Gson().toJson(stopRequest));
        // The round is closed at once; further audio is dropped by sendBinary.
        start = false;
    }

    /** 打开会话并发送 start 消息 */
    public void start(int dialogId, String format, String codec, int inputPackageSize, int outputPackageSize) {
        // Uses the plain start type with default config.
        this.start(dialogId, format, codec, inputPackageSize, outputPackageSize, REQUEST_TYPE_START);
    }

    /** 停止会话并发送 stop 消息 */
    public void stop() {
        // Ignored unless a round started by start is active.
        if (!start) {
            LogUtils.infoForced(TAG, "voicechat.ws stop ignored: not starting");
            LogUtils.debug(TAG, "is not starting");
            return;
        }
        LogUtils.infoForced(TAG, "voicechat.ws stop: dialogId=" + newestDialogId);
        for (IVoiceChatCallback iVoiceChatCallback : iVoiceChatCallbacks) {
            if (null != iVoiceChatCallback) {
                iVoiceChatCallback.onStateChange(newestDialogId, "stop");
            }
        }
        VcRequest vcRequest = new VcRequest();
        vcRequest.setType("stop");
        vcRequest.setDialogId(newestDialogId);
        // The stop carries newestDialogId, which may differ from the id the caller passed to
        // start.
        String startJson = new Gson().toJson(vcRequest);
        BusinessLogger.logPayload("stop--", startJson, TAG);
        send(startJson);
        start = false;
    }

    /** 直接请求服务端合成 TTS，并以 WebSocket 二进制帧返回音频 */
    public void synthesizeTts(String text) {
        // Empty text is ignored without a callback.
        if (TextUtils.isEmpty(text)) {
            LogUtils.debug(TAG, "synthesizeTts text is empty");
            return;
        }
        resetNetworkErrorReported();
        ensureInitialized();

        // Advances the dialog id like requestByText, so audio for older rounds is dropped from
        // here on.
        newestDialogId = newestDialogId < 0 ? 2 : newestDialogId + 1;
        for (IVoiceChatCallback iVoiceChatCallback : iVoiceChatCallbacks) {
            if (null != iVoiceChatCallback) {
                iVoiceChatCallback.onStateChange(newestDialogId, "start");
            }
        }
        VoiceChatBtDataManager.getInstance().setVcDialogId(newestDialogId);

        VcRequest vcRequest = new VcRequest();
        // The type constant tells the server this is a direct synthesis request carrying
        // sampleText.
        vcRequest.setType(REQUEST_TYPE_TTS);
        vcRequest.setDialogId(newestDialogId);
        vcRequest.setSampleText(text);
        vcRequest.setTts(true);
        vcRequest.setDebugEnable(true);
        if (TextUtils.isEmpty(contextId)) {
            contextId = "" + NtpTimeSync.getAdjustedTime();
        }
        vcRequest.setContextId(contextId);

        if (speaker != null && !TextUtils.isEmpty(speaker.getRole())) {
            vcRequest.setRole(speaker.getRole());
        }
        if (speaker != null && !TextUtils.isEmpty(speaker.getId())) {
            vcRequest.setTtsSpeakerId(speaker.getId());
        }
        if (speaker != null && "clone".equals(speaker.getType())) {
            vcRequest.setTtsSpeakerType("clone");
        }
        if (ttsSpeed > 2.0f) {
            vcRequest.setTtsSpeed(2.0f);
        } else {
            vcRequest.setTtsSpeed(Math.max(ttsSpeed, 0.8f));
        }
        if (ttsSampleRate > 0) {
            vcRequest.setTtsSampleRate(ttsSampleRate);
        }

        // Cleared so the synthesized audio for this dialog passes the binary filter.
        interrupt = false;
        String json = new Gson().toJson(vcRequest);
        BusinessLogger.logPayload("synthesizeTts--", json, TAG);
        send(json);

        // The stop state is reported right away; start is never set, so this call does not block
        // start.
        for (IVoiceChatCallback iVoiceChatCallback : iVoiceChatCallbacks) {
            if (null != iVoiceChatCallback) {
                iVoiceChatCallback.onStateChange(newestDialogId, "stop");
            }
        }
    }

    /** 开启对话，使用默认配置 */
    public void start(int dialogId, String format, String codec, int inputPackageSize, int outputPackageSize, String type) {
        this.start(dialogId, format, codec, inputPackageSize, outputPackageSize, type, new VoiceChatStartConfig());
    }

    public void start(int dialogId, String format, String codec, int inputPackageSize, int outputPackageSize, String type, VoiceChatStartConfig startConfig) {
        // A null config falls back to defaults.
        if (startConfig == null) {
            startConfig = new VoiceChatStartConfig();
        }
        // Only one round at a time: start stays set until stop, interrupt, solveQuestion,
        // onClosed, onFailure or forceCloseSocketByExternal clears it.
        if (start) {
            LogUtils.infoForced(TAG, "voicechat.ws start ignored: already starting, dialogId=" + dialogId);
            LogUtils.debug(TAG, "is starting");
            return;
        }
        LogUtils.infoForced(TAG, "voicechat.ws start: dialogId=" + dialogId + ", format=" + format + ", codec=" + codec + ", requestType=" + type);
        resetNetworkErrorReported();
        // Starts the handler thread and a connection if needed; the start frame may be queued
        // until the connection opens.
        ensureInitialized();
        // contextId 为空时使用校准后的当前时间生成
        if (TextUtils.isEmpty(contextId)) {
            contextId = "" + NtpTimeSync.getAdjustedTime();
        }
        LogUtils.debug(TAG, "start11111--newestDialogId--" + newestDialogId + "--dialogId--" + dialogId);

        // Keeps ids rising: with newestDialogId 5, a caller id of 3 becomes 6 and the device-side
        // manager is told; a caller id of 9 is taken as is.
        if (newestDialogId >= dialogId) {
            newestDialogId = newestDialogId + 1;
            VoiceChatBtDataManager.getInstance().setVcDialogId(newestDialogId);
        } else {
            newestDialogId = dialogId;
        }
        for (IVoiceChatCallback iVoiceChatCallback : iVoiceChatCallbacks) {
            if (null != iVoiceChatCallback) {
                try {
                    // A callback that throws is removed; the copy-on-write list allows removal
                    // during this loop.
                    iVoiceChatCallback.onStateChange(newestDialogId, "start");
                } catch (Exception e) {
                    // 回调执行失败，移除该回调并继续执行
                    LogUtils.debug(TAG, "Callback onStateChange error, callback=" + iVoiceChatCallback.getClass().getName()
                            + ", msg=" + e.getMessage());
                    removeVoiceChatCallback(iVoiceChatCallback);
                }
            }
        }
        // Records which caller id the internal id stands for, e.g. 6 maps to 3 in the case above.
        VoiceChatBtDataManager.getInstance().deviceAppDialogIdMap.put(newestDialogId, dialogId);

        // Remembered for requestOpeningRemarks.
        this.format = format;
        this.codec = codec;
        this.inputSize = inputPackageSize;
        this.outSize = outputPackageSize;
        interrupt = false;

        // Set before the start is sent so audio the caller streams right after start passes
        // sendBinary.
        start = true;

        VcRequest vcRequest = buildStartRequest(newestDialogId, format, codec, inputPackageSize, outputPackageSize, type, startConfig);
        startJson = new Gson().toJson(vcRequest);

        LogUtils.debug(TAG, "startJson--" + startJson);
        // clear=true drops queued frames from an older round so the new start leads the queue.
        send(startJson, true);
    }

    /** 常量定义 */
    private static final String KEY_TYPE = "type";

    /**
     * Only these types get forced log lines in send.
     */
    private boolean isControlMessage(String messageType) {
        return REQUEST_TYPE_START.equals(messageType)
                || REQUEST_TYPE_OPENING_REMARKS.equals(messageType)
                || "multi_start".equals(messageType)
                || "stop".equals(messageType)
                || "interrupt".equals(messageType);
    }

    /**
     * Non-JSON or empty input yields an empty type, so such messages are never treated as control
     * messages.
     */
    private String getMessageType(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return "";
        }
        try {
            return new JSONObject(msg).optString(KEY_TYPE);
        } catch (JSONException ignore) {
            return "";
        }
    }

    /**
     * Reads four bytes as a little-endian int: bytes 05 00 00 00 give 5, and 01 02 00 00 give 513.
     */
    private static int readLittleEndianInt(ByteString bytes, int offset) {
        return (bytes.getByte(offset) & 0xFF)
                | ((bytes.getByte(offset + 1) & 0xFF) << 8)
                | ((bytes.getByte(offset + 2) & 0xFF) << 16)
                | ((bytes.getByte(offset + 3) & 0xFF) << 24);
    }

    /**
     * 添加语音回调 (支持多回调监听)
     *
     * @param vcCallback 语音回调接口
     */
    public void addVoiceChatCallback(IVoiceChatCallback vcCallback) {
        // Duplicates are not checked here, so the same callback added twice is called twice.
        if (vcCallback != null) {
            iVoiceChatCallbacks.add(vcCallback);
        }
    }

    /**
     * Removing first keeps a single entry; index 0 makes it the first to be notified.
     */
    public void addVoiceChatCallbackFirst(IVoiceChatCallback vcCallback) {
        if (vcCallback != null) {
            iVoiceChatCallbacks.remove(vcCallback);
            iVoiceChatCallbacks.add(0, vcCallback);
        }
    }

    /**
     * The private constructor keeps subclasses inside this class, so onOpen only has to handle the
     * text and binary kinds.
     */
    public abstract static class PendingFrame {
        private PendingFrame() {
        }
    }

    public static class PendingTextFrame extends PendingFrame {
        private final String text;

        private PendingTextFrame(String text) {
            super();
            this.text = text;
        }
    }

    public static class PendingBinaryFrame extends PendingFrame {
        private final byte[] bytes;

        private PendingBinaryFrame(byte[] bytes) {
            super();
            this.bytes = bytes;
        }
    }

    private void logDroppedAudioFrame(int dialogId, int currentDialogId, int audioBytes, String reason) {
        // Counts every drop, then logs at most once per interval; the compare-and-set lets only
        // one thread log for a given window.
        droppedAudioPackets.incrementAndGet();
        droppedAudioBytes.addAndGet(Math.max(audioBytes, 0));
        long now = System.currentTimeMillis();
        long last = lastDroppedAudioLogTime.get();
        long elapsedMs = now - last;
        // E.g. after a log at t=1000, drops at 1300 and 1800 are only counted; a drop at 2100 is
        // 1100 ms later and logs three packets. The very first drop logs at once with intervalMs
        // 0.
        if (elapsedMs < STALE_AUDIO_LOG_INTERVAL_MS || !lastDroppedAudioLogTime.compareAndSet(last, now)) {
            return;
        }
        long packets = droppedAudioPackets.getAndSet(0L);
        long bytes = droppedAudioBytes.getAndSet(0L);
        LogUtils.debug(TAG, "drop downlink audio: reason=" + reason
                + ", dialogId=" + dialogId
                + ", newestDialogId=" + currentDialogId
                + ", packets=" + packets
                + ", audioBytes=" + bytes
                + ", intervalMs=" + (last == 0L ? 0L : elapsedMs));
    }

    /**
     * Set removal succeeds once per socket, so only the first listener callback for a forced close
     * sees it.
     */
    private boolean consumeExternalForceClose(WebSocket socket) {
        return socket != null && externallyForceClosedSockets.remove(socket);
    }

    /** 确保 Handler 和 WebSocket 已初始化，避免重复创建 */
    public synchronized void ensureInitialized() {
        // 如果 handler 未初始化，则初始化 HandlerThread 和 Handler
        if (handlerThread == null || handler == null) {
            LogUtils.debug(TAG, "ensureInitialized: start handler thread");
            initHandlerThread();
        }
        if (!isOpen && mContext != null) {
            LogUtils.debug(TAG, "ensureInitialized: connect ws");
            connectWs();
        }
    }

    /**
     * 由外部强制关闭当前 WebSocket 会话。
     */
    public void forceCloseSocketByExternal() {
        // Marks the socket before cancelling it, so its listener callbacks can tell a forced close
        // from a real drop.
        WebSocket closingWs;
        synchronized (wsLock) {
            closingWs = ws;
            if (closingWs != null) {
                externallyForceClosedSockets.add(closingWs);
            }
            ws = null;
            isOpen = false;
        }
        synchronized (connectionLock) {
            isConnecting = false;
        }
        // Clearing conversationActive and start means no reconnect and no more audio until a new
        // round begins.
        conversationActive = false;
        start = false;
        asrCache = "";
        responsCache = "";
        resetNetworkErrorReported();
        resetDialogErrorReported();
        cancelReconnect();
        Handler currentHandler = getHandler();
        if (currentHandler != null) {
            currentHandler.removeMessages(MSG_HEART);
            currentHandler.removeMessages(MSG_RECONNECT);
            currentHandler.removeMessages(MSG_END_TIMEOUT);
        }
        if (closingWs == null) {
            LogUtils.debug(TAG, "forceCloseSocketByExternal: ws already null or closed");
            return;
        }
        try {
            LogUtils.debug(TAG, "forceCloseSocketByExternal: cancel WebSocket");
            // cancel drops the connection at once without a close handshake; if it throws, the
            // mark is removed because no callback will use it.
            closingWs.cancel();
        } catch (Exception e) {
            externallyForceClosedSockets.remove(closingWs);
            LogUtils.debug(TAG, "forceCloseSocketByExternal failed: " + e.getMessage());
        }
    }


    private boolean shouldIgnoreStaleDialogMessage(JSONObject jsonObject) {
        // Messages without a dialogId, speaker lists and image results are never filtered.
        if (!jsonObject.has("dialogId") || jsonObject.has("speakerList") || jsonObject.has("imageChatResponse")) {
            return false;
        }
        int messageDialogId = jsonObject.optInt("dialogId", newestDialogId);
        int currentDialogId = this.newestDialogId;
        // With newestDialogId 5, a message for dialog 4 is ignored, while 5, 6 or a negative id
        // pass through.
        if (messageDialogId < 0 || messageDialogId >= currentDialogId) {
            return false;
        }

        LogUtils.debug(TAG, "ignore stale dialog message, dialogId=" + messageDialogId
                + ", newestDialogId=" + currentDialogId
                + ", msg=" + jsonObject);
        return true;
    }

    private void notifyNetworkErrorOnce(int code, String msg) {
        // The first caller sets the flag under the lock and notifies; later calls are silent until
        // a new round, setConversationActive(true), onOpen, release or a forced close resets it.
        synchronized (errorCallbackLock) {
            if (networkErrorReported) {
                LogUtils.debug(TAG, "suppress duplicate network error callback: " + msg);
                return;
            }
            networkErrorReported = true;
        }
        LogUtils.infoForced(TAG, "voicechat.ws dispatch network error: code=" + code
                + ", callbackCount=" + iVoiceChatCallbacks.size() + ", msg=" + msg);
        for (IVoiceChatCallback iVoiceChatCallback : iVoiceChatCallbacks) {
            if (iVoiceChatCallback == null) {
                continue;
            }
            try {
                // Throwable is caught so a failing callback cannot stop the others or the socket
                // callback that called this.
                iVoiceChatCallback.onError(code, msg);
            } catch (Throwable throwable) {
                // 回调异常在内部处理，保障主流程不受影响
                LogUtils.infoForced(TAG, "voicechat.ws network error callback failed: callback="
                        + iVoiceChatCallback.getClass().getName() + ", msg=" + throwable.getMessage());
            }
        }
    }

    private void resetNetworkErrorReported() {
        synchronized (errorCallbackLock) {
            networkErrorReported = false;
        }
    }

    private void resetDialogErrorReported() {
        reportedAsrConnectionNilErrors.clear();
    }

    private void cancelReconnect() {
        // Clears the flag and removes any pending MSG_RECONNECT.
        reconnectScheduled = false;
        Handler currentHandler = getHandler();
        if (currentHandler != null) {
            currentHandler.removeMessages(MSG_RECONNECT);
        }
    }

    private void scheduleReconnect() {
        Handler currentHandler = getHandler();
        // Without a handler no reconnect can be posted, e.g. after release.
        if (currentHandler == null) {
            return;
        }
        reconnectScheduled = true;
        // Removing first keeps a single reconnect pending, due 2 s after the last disconnect.
        currentHandler.removeMessages(MSG_RECONNECT);
        currentHandler.sendEmptyMessageDelayed(MSG_RECONNECT, 2000);
    }

    private boolean shouldReconnectAfterDisconnect(boolean previousConversationActive) {
        // Reconnects if the conversation was active at disconnect or is active now; otherwise only
        // when frames are still waiting to be sent.
        if (previousConversationActive || conversationActive) {
            return true;
        }
        synchronized (mLock) {
            return !pendingMessages.isEmpty();
        }
    }

    private boolean shouldSuppressDuplicateDialogError(int code, JSONObject jsonObject) {
        // Only ERROR_CODE_ASR_CONNECTION_NIL is deduplicated; all other codes pass.
        if (code != ERROR_CODE_ASR_CONNECTION_NIL) {
            return false;
        }

        int dialogId = jsonObject.optInt("dialogId", newestDialogId);
        String requestId = jsonObject.optString("requestId", "");
        // E.g. requestId r1 and dialog 3 give r1:3:6103; the first add succeeds and the error is
        // delivered, while a repeat of the same key is suppressed.
        String dedupKey = requestId + ":" + dialogId + ":" + code;
        if (reportedAsrConnectionNilErrors.add(dedupKey)) {
            return false;
        }

        BusinessLogger.logPayload("suppress duplicate 6103 error callback, key=", dedupKey, TAG);
        return true;
    }

    /**
     * Responses with this code are dropped in handleMessage without any callback.
     */
    private static final int ERROR_CODE_DUPLICATE_DIALOG = 6201;

    /** Handler 和 HandlerThread 初始化与消息分发 */
    private void initHandlerThread() {
        // Refills the emotion map on every call; repeated puts overwrite the same keys.
        initEmotion();

        synchronized (handlerLock) {
            // A thread that is already running is kept, so repeated ensureInitialized calls create
            // no new thread.
            if (handlerThread != null) {
                return;
            }

            handlerThread = new HandlerThread(TAG + "-Handler");
            handlerThread.start();

            // 等待 Looper 准备完毕（最多等待 2 秒）
            Looper looper = handlerThread.getLooper();
            // Polls up to 20 times at 100 ms, about 2 s in all, before giving up.
            if (looper == null) {
                // 如果 getLooper() 返回 null，使用同步等待
                int count = 0;
                while (looper == null && count < 20) {  // 最多等待 2 秒
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignore) {
                        // 忽略中断异常
                    }
                    looper = handlerThread.getLooper();
                    count++;
                }
            }

            // 检查 Looper 是否准备就绪
            if (looper == null) {
                LogUtils.debug(TAG, "Looper still null, initHandlerThread failed!");
                // Leaves handler null so the next ensureInitialized tries again.
                return;  // 直接返回下次再初始化
            }

            // Looper准备完毕，创建 Handler
            handler = new Handler(handlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_RECONNECT:
                            LogUtils.debug(TAG, "MSG_RECONNECT--" + startJson);
                            // Reconnects only while the conversation is active; an idle state just
                            // clears the flag.
                            reconnectScheduled = false;
                            if (conversationActive) {
                                connectWs();
                            } else {
                                LogUtils.debug(TAG, "skip reconnect: voice chat is idle");
                            }
                            break;
                        case MSG_HEART:
                            // The heartbeat re-posts itself every 20 s; onClosing, onClosed,
                            // onFailure and forced closes remove it.
                            heart();
                            sendEmptyMessageDelayed(MSG_HEART, 20000);
                            break;
                    }
                }
            };
        }
    }

    private void initEmotion() {
        // Tags found here get their index; any other tag gets 255 in handleMessage and no device
        // message.
        emotionMap.put("Happy", 0); // 开心
        emotionMap.put("", 1);
        emotionMap.put("Caring", 2); // 关心
        emotionMap.put("Surprised", 3); // 惊讶
        emotionMap.put("Afraid", 4); // 担心
        emotionMap.put("Disgusted", 5); // 厌恶
        emotionMap.put("Confused", 6); // 疑惑
        emotionMap.put("Bored", 7); // 无聊
        emotionMap.put("Tired", 8); // 困了
        emotionMap.put("Curious", 9); // 好奇心
        emotionMap.put("Relaxed", 10); // 轻松
        emotionMap.put("Smiling", 11); // 微笑
        emotionMap.put("Frowning", 12); // 皱眉
        emotionMap.put("Grimacing", 13); // 龇牙
        emotionMap.put("Winking", 14); // 眨眨眼
        emotionMap.put("Neutral", 15); // 中性
        emotionMap.put("Pensive", 16); // 沉思
        emotionMap.put("Amused", 17); // 滑稽
        emotionMap.put("Doubtful", 18); // 怀疑
        emotionMap.put("Angry", 19); // 生气
        emotionMap.put("Unknow", 255); // 未知的
        emotionMap.put("Default smiling", 254); // 默认微笑face
        emotionMap.put("Default content Face", 253); // 默认满意face
        emotionMap.put("Default thinking Face", 252); // 默认思考face
    }

    /**
     * 获取或创建消息处理执行器
     */
    private synchronized ExecutorService getOrCreateMessageProcessor() {
        // Builds a new executor after release has shut the old one down.
        if (messageProcessor == null || messageProcessor.isShutdown() || messageProcessor.isTerminated()) {
            messageProcessor = Executors.newSingleThreadExecutor();
        }
        return messageProcessor;
    }

    /**
     * 处理 WebSocket 消息
     *
     * @param text JSON 消息字符串
     */
    private void handleMessage(String text) {
        // Every message must carry an integer code; a missing or bad code throws and is reported
        // as error -1003 below.
        try {
            JSONObject jsonObject = new JSONObject(text);
            LogUtils.debug(TAG, "Received JSON start ");

            int code = jsonObject.getInt("code");
            // Replies for rounds older than newestDialogId are dropped before any callback runs.
            if (shouldIgnoreStaleDialogMessage(jsonObject)) {
                return;
            }
            if (code == 200) {
                // asr 结果
                if (jsonObject.has("textResult")) {
                    String text_result = jsonObject.getString("textResult");
                    // Empty ASR text or the literal string null is skipped for callbacks.
                    if (!TextUtils.isEmpty(text_result) && !text_result.equals("null")) {
                        boolean definite = jsonObject.getBoolean("definite");
                        if (jsonObject.has("")) {
                            jsonObject.getBoolean("");
                        }
                        int dialogId = jsonObject.getInt("dialogId");
                        for (IVoiceChatCallback iVoiceChatCallback : iVoiceChatCallbacks) {
                            iVoiceChatCallback.onAsr(dialogId, definite, text_result);
                        }
                        // Definite ASR results are also synced to the device, with definiteIndex
                        // defaulting to 0.
                        if (definite) {
                            int definiteIndex = jsonObject.has("definiteIndex") ? jsonObject.getInt("definiteIndex") : 0;
                            BleMsgManager.getInstance().synchronizedMsgToDevice2(0, dialogId, definiteIndex, definite, 0, 1, text_result);
                        }

                        if (definite) {
                            asrCache = "";
                        } else {
                            asrCache = text_result;
                        }
                    }
                    // A definite result also sends the master device a frame made of two fixed
                    // bytes and the 4-byte little-endian dialog id, even when the text was empty.
                    if (jsonObject.getBoolean("definite")) {
                        byte[][] allData = new byte[2][];
                        byte[] bytes = {0x0C, 0x00};
                        int dialogId = jsonObject.getInt("dialogId");
                        allData[0] = bytes;
                        allData[1] = ByteTools.little_intToByte(dialogId, 4);
                        BleMsgManager.getInstance().sendRequestMsgNoEncryption(ConnectedDeviceManager.getInstance().getMasterDevice(), 0x4A, ByteTools.concatAll(allData));

                        asrCache = "";
                    }
                }
                // 模型回答
                if (jsonObject.has("responseText")) {
                    String response_text = jsonObject.getString("responseText");
                    // Callbacks get the full text; the device gets only the new suffix computed
                    // below.
                    if (!TextUtils.isEmpty(response_text) && !response_text.equals("null")) {
                        boolean conversationFinish = jsonObject.getBoolean("conversationFinish");
                        int dialogId = jsonObject.getInt("dialogId");
                        for (IVoiceChatCallback iVoiceChatCallback : iVoiceChatCallbacks) {
                            LogUtils.debug(TAG, "dialogId = " + dialogId + ", responseText = " + response_text);
                            if (null != iVoiceChatCallback) {
                                iVoiceChatCallback.onResponse(dialogId, conversationFinish, response_text);
                            }
                        }
                        String response_text_i = response_text;
                        if (!TextUtils.isEmpty(responsCache)) {
                            // E.g. a cache of Hello and a new text of Hello there send " there" to
                            // the device; text that does not start with the cache is sent whole.
                            if (response_text_i.startsWith(responsCache)) {
                                response_text_i = response_text_i.substring(responsCache.length());
                            }
                        }
                        responsCache = response_text;
                        int definiteIndex = jsonObject.has("definiteIndex") ? jsonObject.getInt("definiteIndex") : 0;
                        BleMsgManager.getInstance().synchronizedMsgToDevice2(1, dialogId, definiteIndex, conversationFinish, 0, 1, response_text_i);
                        // A finished round clears the cache so the next round starts from empty.
                        if (conversationFinish) {
                            responsCache = "";
                        }
                    }
                }

                // 标签（情绪 / 意图）
                if (jsonObject.has("tagType") && jsonObject.has("tagContent")) {
                    String tagType = jsonObject.getString("tagType");
                    String tagContent = jsonObject.getString("tagContent");
                    // 情绪
                    if (tagType.equals("emotion")) {
                        int dialogId = jsonObject.getInt("dialogId");
                        for (IVoiceChatCallback iVoiceChatCallback : iVoiceChatCallbacks) {
                            if (null != iVoiceChatCallback) {
                                // The raw tag always reaches onEmotionRaw; onEmotion follows only
                                // for non-empty content.
                                iVoiceChatCallback.onEmotionRaw(dialogId, tagType, tagContent, text);
                            }
                        }

                        if (!TextUtils.isEmpty(tagContent) && !tagContent.equals("null")) {
                            LogUtils.debug(TAG, "emotion--" + tagContent);
                            int emotionIndex = 255;
                            if (emotionMap.containsKey(tagContent)) {
                                emotionIndex = emotionMap.get(tagContent);
                            }
                            for (IVoiceChatCallback iVoiceChatCallback : iVoiceChatCallbacks) {
                                if (null != iVoiceChatCallback) {
                                    iVoiceChatCallback.onEmotion(dialogId, tagContent, emotionIndex, text);
                                }
                            }

                            // Only known emotions go to the device, as the 2-byte little-endian
                            // dialog id, a byte 1 and the index byte; e.g. Happy sends index 0.
                            if (emotionMap.containsKey(tagContent)) {
                                byte[] temp = new byte[]{};
                                temp = ByteTools.concatAll(temp, ByteTools.little_intToByte(dialogId, 2), new byte[]{1, (byte) (emotionIndex & 0xff)});
                                BleMsgManager.getInstance().sendRequestMsgNoEncryption(ConnectedDeviceManager.getInstance().getMasterDevice(), 0x4B, temp);
                            }
                        }
                    } else if (tagType.equals("intent")) {
                        LogUtils.debug(TAG, "text = " + text + "tagContent = " + tagContent);
                        if (!TextUtils.isEmpty(tagContent) && !tagContent.equals("null")) {
                            try {
                                // An intent that fails to parse is only printed, and no callback
                                // is made.
                                int dialogId = jsonObject.optInt("dialogId", newestDialogId);
                                VoiceChatIntent voiceChatIntent = new Gson().fromJson(tagContent, VoiceChatIntent.class);
                                for (IVoiceChatCallback iVoiceChatCallback : iVoiceChatCallbacks) {
                                    iVoiceChatCallback.onIntent(voiceChatIntent, dialogId, text);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // 音色list反馈
                if (jsonObject.has("speakerList")) {
                    // Delivered to the listener set by the last getSpeakerList call, if any.
                    ArrayList<VcSpeaker> speakerList = JsonUtils.parseJsonList(VcSpeaker.class, jsonObject.getJSONArray("speakerList").toString());
                    if (iSpeakerListCallback != null) {
                        iSpeakerListCallback.onResult(speakerList);
                    }
                }

                // 拍照解题结构化结果
                if (jsonObject.has("imageChatResponse") && !jsonObject.isNull("imageChatResponse")) {
                    JSONObject imageJson = jsonObject.optJSONObject("imageChatResponse");
                    if (imageJson != null) {
                        int dialogId = jsonObject.optInt("dialogId", newestDialogId);
                        QuestionSolveResult solveResult = null;
                        try {
                            // A parse failure is logged and skips onImageChatResponse, but a
                            // finished round still ends with onResponse below.
                            solveResult = new Gson().fromJson(imageJson.toString(), QuestionSolveResult.class);
                        } catch (Exception e) {
                            LogUtils.debug(TAG, "parse imageChatResponse error--" + e.getMessage());
                        }
                        if (solveResult != null) {
                            for (IVoiceChatCallback iVoiceChatCallback : iVoiceChatCallbacks) {
                                if (null != iVoiceChatCallback) {
                                    iVoiceChatCallback.onImageChatResponse(dialogId, solveResult);
                                }
                            }
                        }
                        // conversationFinish 时通过 onResponse 通知对话结束
                        if (jsonObject.optBoolean("conversationFinish", false)) {
                            for (IVoiceChatCallback iVoiceChatCallback : iVoiceChatCallbacks) {
                                if (null != iVoiceChatCallback) {
                                    iVoiceChatCallback.onResponse(dialogId, true, "");
                                }
                            }
                        }
                    }
                }
            } else if (code == 20000) {
                // These codes are only logged.
                LogUtils.debug(TAG, "20000 old version data");
            } else if (code == 7999) {
                LogUtils.debug(TAG, "7999 old version data");
            } else if (code == 600001) {
                // The whole message is parsed as a sample-rate notice; only positive rates are
                // stored and passed on.
                TtsSampleRate ttsSampleRate = new Gson().fromJson(text, TtsSampleRate.class);
                if (ttsSampleRate != null && ttsSampleRate.getPlayAudioSampleRate() > 0) {
                    int dialogId = ttsSampleRate.getDialogId();
                    int playAudioSampleRate = ttsSampleRate.getPlayAudioSampleRate();
                    synchronized (VoiceChatWs.this) {
                        // E.g. requestId A with dialog 3 at 24000 is cached; a notice for
                        // requestId B empties the cache first, so dialog 3 falls back to 16000.
                        if (!TextUtils.equals(currentRequestId, ttsSampleRate.getRequestId())) {
                            currentRequestId = ttsSampleRate.getRequestId();
                            sampleRateCache.clear();
                        }
                        sampleRateCache.put(dialogId, playAudioSampleRate);
                    }
                    for (IVoiceChatCallback iVoiceChatCallback : iVoiceChatCallbacks) {
                        iVoiceChatCallback.onTtsSampleRate(dialogId, playAudioSampleRate);
                    }
                }
            } else if (code == ERROR_CODE_DUPLICATE_DIALOG || shouldSuppressDuplicateDialogError(code, jsonObject)) {
                return;
            } else {
                for (IVoiceChatCallback iVoiceChatCallback : iVoiceChatCallbacks) {
                    if (null != iVoiceChatCallback) {
                        // A reply without a msg field throws here and ends up as the -1003 error
                        // below.
                        iVoiceChatCallback.onError(code, jsonObject.getString("msg"));
                    }
                }
                LogUtils.infoForced(TAG, "voicechat.ws server error: dialogId=" + newestDialogId
                        + ", code=" + code + ", msg=" + jsonObject.optString("msg"));
            }
            LogUtils.debug(TAG, "Received JSON over ");

        } catch (JSONException e) {
            e.printStackTrace();
            // Any JSON problem in the message reaches every callback as -1003.
            for (IVoiceChatCallback iVoiceChatCallback : iVoiceChatCallbacks) {
                if (null != iVoiceChatCallback) {
                    iVoiceChatCallback.onError(-1003, "Received JSONException");
                }
            }
            LogUtils.infoForced(TAG, "voicechat.ws parse failed: msg=" + e.getMessage());
            LogUtils.debug(TAG, "Received JSONException " + e.getMessage());
        }
    }

    /**
     * 构造拍照解题图片帧：IMAGE + 图片数据 + IMAGEEND
     */
    private byte[] buildImageFrame(byte[] imageData) {
        // Wraps the image between the ASCII markers IMAGE and IMAGEEND; the empty array adds no
        // bytes.
        return ByteTools.concatAll("IMAGE".getBytes(), new byte[]{}, imageData, "IMAGEEND".getBytes());
    }

    private void initWs() {
        LogUtils.debug(TAG, "initWs  ");
        synchronized (wsLock) {
            // A socket that opened meanwhile is reused and the connecting flag is released.
            if (isOpen) {
                LogUtils.debug(TAG, "Already connected, reuse existing connection");
                synchronized (connectionLock) {
                    isConnecting = false;
                }
                return;
            }
        }
        try {
            synchronized (connectionLock) {
                // Derives a client from the shared OkHttp client so its settings are reused.
                OkHttpClient.Builder builder = OkHttpUtils.getInstance().getOkHttpClient().newBuilder();
                // 如果有正在进行的重连请求，取消它
                Handler currentHandler = getHandler();
                if (currentHandler != null) {
                    currentHandler.removeMessages(MSG_RECONNECT);
                }

                // 重置识别与回答缓存
                asrCache = "";
                responsCache = "";
                client = builder.build();
                String urlString = NetworkConstants.getChatWebSocketUrl();
                LogUtils.debug(TAG, "targetUrl ==> " + urlString);
                LogUtils.logRedacted(TAG, "appId==>"
                        + myAuthInfoRes.getAppId()
                        + ", token=>***"
                        + ", productKey = " + myAuthInfoRes.getProductKey()
                        + ", deviceName==>" + myAuthInfoRes.getDeviceName() +
                        ", timestamp==>" + AliAgentImpl.sGetSignTimestamp + "sign==>***");
                Request.Builder requestBuilder = new Request.Builder()
                        .url(urlString);
                // Auth headers come from myAuthInfoRes and the shared sign timestamp; the sign
                // method is fixed to hmacsha256.
                requestBuilder.addHeader("appId", myAuthInfoRes.getAppId())
                        .addHeader("token", myAuthInfoRes.getToken())
                        .addHeader("productKey", myAuthInfoRes.getProductKey())
                        .addHeader("deviceName", myAuthInfoRes.getDeviceName())
                        .addHeader("timestamp", AliAgentImpl.sGetSignTimestamp)
                        .addHeader("sign", myAuthInfoRes.getBusinessSign())
                        .addHeader("signMethod", "hmacsha256");
                StarburstConfigImpl.applyDebugHeaders(requestBuilder, "voice_chat");
                Request request = requestBuilder.build();
                //创建连接
                ws = client.newWebSocket(request, new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        // 打印传输的文本
                        BusinessLogger.logPayload("onMessage text: ", text, TAG);
                        // 将消息放入队列中
                        messageQueue.offer(text);
                        //检查队列中是否有消息等待处理
                        processNextMessage();
                    }

                    /** 二进制帧：0 ~ 3 字节: 对话索引；4 ~ 7 字节: 语音数据包索引；8 ~ 15 字节: 不解析；16 ~ end 字节: 音频数据 */
                    @Override
                    public void onMessage(WebSocket webSocket, ByteString bytes) {
                        // Frames shorter than the 16-byte header are dropped with a warning.
                        if (bytes == null || bytes.size() < AUDIO_FRAME_HEADER_BYTES) {
                            LogUtils.warn(TAG, "ignore invalid audio frame, bytes=" + (bytes == null ? 0 : bytes.size()));
                            return;
                        }

                        int dialogId = readLittleEndianInt(bytes, 0);
                        int currentDialogId = newestDialogId;
                        // E.g. a header of 07 00 00 00 then 02 00 00 00 is packet 2 of dialog 7;
                        // it is delivered when newestDialogId is 7 and dropped as stale when it is
                        // 8.
                        if (interrupt || dialogId != currentDialogId) {
                            logDroppedAudioFrame(dialogId, currentDialogId, bytes.size() - AUDIO_FRAME_HEADER_BYTES, interrupt ? "interrupted" : "stale-dialog");
                            return;
                        }

                        int index = readLittleEndianInt(bytes, 4);
                        byte[] audioData = bytes.substring(AUDIO_FRAME_HEADER_BYTES).toByteArray();
                        // A silent audio chunk is taken as the last TTS package of the dialog.
                        boolean isTtsLastPackage = SilenceDetector.isSilent(audioData);

                        if (isTtsLastPackage) {
                            PrefixLogger.logWithIndex("", dialogId, TAG);
                        }
                        LogUtils.debug(TAG, "onMessage tts data: dialogId = " + dialogId + ", newestDialogId = " + currentDialogId + ", index = " + index + ", audio length = " + audioData.length + ", isTtsLastPackage = " + isTtsLastPackage + ", iVoiceChatCallbacks.size = " + iVoiceChatCallbacks.size());

                        // Uses the rate stored by a sample-rate notice for this dialog, or 16000
                        // when none is cached.
                        int sampleRate = 16000;
                        synchronized (this) {
                            Integer cached = sampleRateCache.get(dialogId);
                            if (cached != null) {
                                sampleRate = cached;
                            }
                        }
                        for (IVoiceChatCallback iVoiceChatCallback : iVoiceChatCallbacks) {
                            if (iVoiceChatCallback != null) {
                                // 调用对应句柄的onSpeech方法响应服务端返回的TTS音频数据
                                iVoiceChatCallback.onSpeech(index, dialogId, sampleRate, audioData);
                            } else {
                                LogUtils.debug(TAG, "iVoiceChatCallback is null");
                            }
                        }

                        // 不支持 A2DP 时，TTS 音频走蓝牙数据转发队列
                        if (BluetoothConfigManager.getInstance().getConfig().audioPlay.isSupportA2dp == 0) {
                            TtsBtDataManager.getInstance().enqueuePcmData(audioData, isTtsLastPackage);
                        }
                    }

                    @Override
                    public void onOpen(WebSocket webSocket, Response response) {
                        LogUtils.infoForced(TAG, "voicechat.ws open");
                        LogUtils.debug(TAG, "Connected to the server ");
                        // 标记连接成功，允许重新快速连接
                        synchronized (connectionLock) {
                            // Clears isConnecting first so a later connectWs is not blocked.
                            isConnecting = false;
                        }
                        // The queued frames go first; the socket counts as open only after them, so
                        // a frame sent meanwhile cannot overtake the queued start.
                        synchronized (mLock) {
                            // Sends every queued frame, text or binary, in the order it was
                            // queued.
                            while (!pendingMessages.isEmpty()) {
                                PendingFrame pendingFrame = pendingMessages.poll();
                                if (pendingFrame instanceof PendingTextFrame) {
                                    webSocket.send(((PendingTextFrame) pendingFrame).text);
                                } else if (pendingFrame instanceof PendingBinaryFrame) {
                                    webSocket.send(ByteString.of(((PendingBinaryFrame) pendingFrame).bytes));
                                }
                            }
                            synchronized (wsLock) {
                                ws = webSocket;
                                isOpen = true;
                            }
                        }
                        Handler currentHandler = getHandler();
                        if (currentHandler != null) {
                            currentHandler.removeMessages(MSG_RECONNECT);
                        }
                        // A fresh connection may report a new network error.
                        resetNetworkErrorReported();
                        LogUtils.debug(TAG, "onOpen--");
                        for (IVoiceChatCallback iVoiceChatCallback : iVoiceChatCallbacks) {
                            if (iVoiceChatCallback != null) {
                                iVoiceChatCallback.onOpen();
                            }
                        }
                        currentHandler = getHandler();
                        if (currentHandler != null) {
                            // Starts the 20 s heartbeat, removing any old one so only one runs.
                            currentHandler.removeMessages(MSG_HEART);
                            currentHandler.sendEmptyMessageDelayed(MSG_HEART, 20000);
                        }
                    }

                    @Override
                    public void onClosing(WebSocket webSocket, int code, String reason) {
                        LogUtils.debug(TAG, "onClosing.." + code + ", reason = " + reason);
                        synchronized (wsLock) {
                            // New frames are queued from now on; ws itself stays set until
                            // onClosed.
                            isOpen = false;
                        }
                        Handler currentHandler = getHandler();
                        if (currentHandler != null) {
                            currentHandler.removeMessages(MSG_HEART);
                        }
                    }

                    @Override
                    public void onClosed(WebSocket webSocket, int code, String reason) {
                        LogUtils.infoForced(TAG, "voicechat.ws closed: code=" + code + ", reason=" + reason);
                        LogUtils.debug(TAG, "Connection closed: " + code + ", reason--" + reason);
                        // Reads the forced-close mark and the active flag before the state is
                        // cleared.
                        boolean externalForceClose = consumeExternalForceClose(webSocket);
                        boolean previousConversationActive = conversationActive;
                        synchronized (wsLock) {
                            isOpen = false;
                            ws = null;
                        }
                        synchronized (connectionLock) {
                            isConnecting = false;
                        }
                        // The round ends with the connection, so start may be called again.
                        start = false;
                        asrCache = "";
                        responsCache = "";
                        Handler currentHandler = getHandler();
                        if (currentHandler != null) {
                            currentHandler.removeMessages(MSG_HEART);
                        }
                        if (externalForceClose) {
                            cancelReconnect();
                            LogUtils.debug(TAG, "skip reconnect onClosed: external force close");
                            return;
                        }
                        // 关闭码 1001 不自动重连
                        if (code != 1001 && shouldReconnectAfterDisconnect(previousConversationActive)) {
                            scheduleReconnect();
                            return;
                        }
                        cancelReconnect();
                        LogUtils.debug(TAG, "skip reconnect onClosed: idle or normal close");
                    }

                    @Override
                    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                        LogUtils.infoForced(TAG, "voicechat.ws failed: msg=" + (t == null ? "null" : t.toString())
                                + ", responseCode=" + (response == null ? -1 : response.code()));
                        LogUtils.debug(TAG, "Error connecting to the server: " + t.toString());
                        // Cleans up like onClosed, but a forced close skips error reporting as
                        // well.
                        boolean externalForceClose = consumeExternalForceClose(webSocket);
                        synchronized (wsLock) {
                            isOpen = false;
                            ws = null;
                        }
                        synchronized (connectionLock) {
                            isConnecting = false;
                        }
                        if (externalForceClose) {
                            cancelReconnect();
                            Handler currentHandler = getHandler();
                            if (currentHandler != null) {
                                currentHandler.removeMessages(MSG_HEART);
                            }
                            LogUtils.debug(TAG, "suppress onFailure callback: external force close");
                            return;
                        }
                        // The auth layer gets the failure and response for unauthorized handling
                        // before the error is reported.
                        AuthInfoManager.handleUnauthorized(mContext, myAuthInfoRes, t, response);
                        start = false;
                        // Callbacks get -1001 at most once until a reset.
                        notifyNetworkErrorOnce(-1001, t.toString());

                        Handler currentHandler = getHandler();
                        if (currentHandler == null) {
                            return; // handler 为空，直接返回
                        }
                        currentHandler.removeMessages(MSG_HEART);
                        // No automatic reconnect after a failure; the next send or
                        // ensureInitialized call connects again.
                        cancelReconnect();
                        LogUtils.debug(TAG, "skip reconnect onFailure: wait for caller retry");
                    }
                });
            }
        } catch (Exception exception) {
            // An error while building the request clears isConnecting so the next connectWs can
            // retry.
            LogUtils.debug(TAG, "initWs exception, reset isConnecting: " + exception.getMessage());
            synchronized (connectionLock) {
                isConnecting = false;
            }
        }
    }

    /** 检查队列并准备处理下一个消息 */
    private synchronized void processNextMessage() {
        // Synchronized with itself, so a frame from the reader thread and the drain's finally
        // block cannot both schedule a task.
        if (isProcessing || messageQueue.isEmpty()) {
            return;
        }

        isProcessing = true;
        getOrCreateMessageProcessor().execute(this::drainMessageQueue);
    }

}
