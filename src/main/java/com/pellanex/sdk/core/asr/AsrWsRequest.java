/*
 * Streams speech audio to a speech-recognition service over an OkHttp WebSocket and hands each
 * text result to an IWsAsrCallback. A session begins with start(), which builds a JSON start
 * request and caches it. data() then sends Base64 audio chunks and stop() asks the server to
 * finish. All outgoing JSON goes through send(): it writes straight to an open socket, or else
 * queues the message, fetches auth info and opens a socket whose onOpen flushes the queue. A
 * main-looper Handler drives the timed steps (end timeout, reconnect, restart after a
 * language-detection failure) and shares the start/stop flags with the socket callbacks.
 */
package com.pellanex.sdk.core.asr;

import app.link.SdkManager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pellanex.sdk.business.BusinessLogger;
import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.core.asr.callback.IWsAsrCallback;
import com.pellanex.sdk.core.auth.AliAgentImpl;
import com.pellanex.sdk.core.auth.AuthInfoManager;
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback;
import com.pellanex.sdk.core.feature.TcFeatureManager;
import com.pellanex.sdk.core.network.NetworkConstants;
import com.pellanex.sdk.req.LanguageType;
import com.pellanex.sdk.req.OpusExtraInfo;
import com.pellanex.sdk.resp.AuthInfoRes;
import com.pellanex.sdk.utils.Base64Utils;
import com.pellanex.sdk.utils.JsonUtils;
import com.pellanex.sdk.utils.LogUtils;
import com.pellanex.sdk.utils.NetworkUtils;
import com.pellanex.sdk.utils.StarburstConfigImpl;

import logs.LogHelper;
import logging.ErrorLogger;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * @Description Asr对接
 */
public class AsrWsRequest {
    private final static String TAG = "AsrWsRequest";
    /** 6101：语言识别失败；在 LANG_FAIL_RESTART_MIN_INTERVAL_MS 间隔内只重启一次会话 */
    private static final int CODE_LANGUAGE_DETECT_FAILED = 6101;
    private static final long LANG_FAIL_RESTART_MIN_INTERVAL_MS = 3000L;
    /**
     * Set by onAuthInfoLoad and read by initWs for the request headers and by onFailure for the
     * unauthorized check; initWs does nothing while it is null.
     */
    private AuthInfoRes myAuthInfoRes;

    /**
     * Handler message codes; each is handled by the main-looper Handler below, and removeMessages
     * before a send keeps at most one of each pending.
     */
    private final int MSG_END_TIMEOUT = 101;
    private final int MSG_RECONNECT = 102;
    /** 6101 语言识别失败后断开连接，走正常重连逻辑以重新发送 start */
    private final int MSG_RESTART_ON_LANG_FAIL = 103;
    /**
     * Rebuilt on every initWs from the shared OkHttp client, so each reconnect gets a fresh
     * builder with retryOnConnectionFailure switched on.
     */
    private OkHttpClient client;
    /**
     * Last serialized start request; MSG_RECONNECT and MSG_RESTART_ON_LANG_FAIL resend it, so a
     * reconnect resumes with the same session settings.
     */
    private String startJson;
    private IWsAsrCallback mCallback;
    /** 开关与取值默认以 {@link AsrConfig} 为单一来源；下列 legacy* 与 legacy 值表示静态 API 曾被调用、需优先于 config */
    public static boolean enableSpeakerSeparate;

    /**
     * Set only by setLegacyEnableSpeakerSeparate; once true, the static value wins over config
     * even when it is false.
     */
    private static boolean legacyEnableSpeakerSeparateSet;

    /**
     * 16000 doubles as the "not changed" value: any other static value, or the legacy flag, makes
     * effectiveTtsSampleRate ignore config.
     */
    public static int ttsSampleRate = 16000;

    private static boolean legacyTtsSampleRateSet;

    public static float ttsSpeed = 1.0F;

    private static boolean legacyTtsSpeedSet;
    public static boolean llmTranslate;

    private static boolean legacyLlmTranslateSet;

    /** 若曾调用 setLegacy* / setEnableSpeakerSeparate 或静态值不是默认值，则忽略 {@link AsrConfig} */
    private static boolean effectiveEnableSpeakerSeparate() {
        // Worked example: flag unset and static false gives config.enableSpeakerSeparate; static
        // true gives true whatever config says; flag set with static false gives false.
        return legacyEnableSpeakerSeparateSet || enableSpeakerSeparate ? enableSpeakerSeparate : config.enableSpeakerSeparate;
    }

    private static boolean effectiveLlmTranslate() {
        // Same rule as the speaker-separate switch: a true static value or the legacy flag wins,
        // otherwise config.llmTranslate is used.
        return legacyLlmTranslateSet || llmTranslate ? llmTranslate : config.llmTranslate;
    }

    private static int effectiveTtsSampleRate() {
        // Example: static left at 16000 with no legacy call gives config.ttsSampleRate;
        // setLegacyTtsSampleRate(16000) sets the flag, so 16000 is used even if config holds
        // another rate.
        return legacyTtsSampleRateSet || ttsSampleRate != 16000 ? ttsSampleRate : config.ttsSampleRate;
    }

    private static float effectiveTtsSpeed() {
        // Example: static 1.0 with no legacy call gives config.ttsSpeed; static 1.3 is used
        // directly, as is 1.0 after setLegacyTtsSpeed(1.0).
        return legacyTtsSpeedSet || ttsSpeed != 1.0F ? ttsSpeed : config.ttsSpeed;
    }
    private final Gson mGson = new Gson();

    /**
     * True only after onOpen has flushed the queue; cleared by onClosing, onClosed, onFailure and
     * release, so send() queues while it is false.
     */
    private boolean isOpen = false;
    /**
     * Guarded by mLock. It holds the latest start message and whatever was sent after it; a new
     * start clears older entries, and other messages are queued only behind a start.
     */
    private final Queue<String> pendingMessages = new LinkedList<>();
    /** 单线程执行，保证 WebSocket 回调解析与 6101 重启不阻塞 OkHttp 回调线程 */
    private final ExecutorService receiveExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set when the first code-1099 result of a session is forwarded, so repeats are dropped until
     * start() resets it.
     */
    private boolean rev1099 = false;
    /**
     * elapsedRealtime of the last restart triggered by code 6101; volatile because the receive
     * thread writes it and start() resets it to zero.
     */
    private volatile long lastLangFailRestartAt = 0L;

    /**
     * Runs on the main looper, so these steps run on the main thread, apart from the socket
     * callbacks and the receive executor.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), message -> {
        switch (message.what) {
            // Forced end of a stopping session when no further server message arrives within the
            // delay that stop() or onMessage set.
            case MSG_END_TIMEOUT:
                try {
                    // A null socket means the session already ended another way, so no second
                    // onEnd is reported.
                    if (this.ws==null) {
                        return true;
                    }
                    if (null != mCallback) {
                        mCallback.onEnd();
                    }
                    stop = false;
                    start = false;
                    this.ws.close(1000, "close");
                    LogUtils.debug("MSG_END_TIMEOUT close socket.");
                    ws = null;
                    // Dropping the callback here means late results from a closing socket are not
                    // delivered.
                    mCallback = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            // Reconnect: clearing ws makes send() treat the cached start as needing a new
            // connection, so it queues it and fetches auth again.
            case MSG_RECONNECT:
                LogHelper.appendAndLog(new StringBuilder("MSG_RECONNECT--"), startJson, TAG);
                ws = null;
                if (TextUtils.isEmpty(startJson)) {
                    return true;
                }
                send(startJson);
                return true;
            case MSG_RESTART_ON_LANG_FAIL:
                LogHelper.appendAndLog(new StringBuilder("MSG_RESTART_ON_LANG_FAIL--restart asr session, startJson="), startJson, TAG);
                if (TextUtils.isEmpty(startJson)) {
                    return true;
                }
                // Restart only while a session is running and not stopping; after stop() or
                // release() the message is ignored.
                if (!this.start || this.stop) {
                    return true;
                }
                WebSocket socket = this.ws;
                if (socket != null) {
                    try {
                        // Closing with start set and stop clear lets onClosed schedule
                        // MSG_RECONNECT, which replays startJson on a new socket.
                        socket.close(1000, "restart on language detect failed");
                        LogUtils.debug(TAG, "close socket for language detect failed, wait reconnect");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // With no socket to close, onClosed never fires, so the reconnect is scheduled
                    // here with the same 3000 ms delay.
                    this.handler.removeMessages(MSG_RECONNECT);
                    this.handler.sendEmptyMessageDelayed(MSG_RECONNECT, 3000);
                }
                return true;
            default:
                return false;
        }
    });

    /**
     * Assigned by initWs as soon as the connection is requested, before it opens; send() uses a
     * non-null ws to avoid opening a second connection.
     */
    WebSocket ws = null;

    private static AsrWsRequest defaultInstance;

    /**
     * 默认单例。
     */
    public static AsrWsRequest getInstance() {
        // Lazily created on the first call; later calls return the same object.
        if (defaultInstance == null) {
            defaultInstance = new AsrWsRequest();

        }
        return defaultInstance;
    }

    /**
     * 新建一个独立的 AsrWsRequest 实例，供需要与默认实例隔离的场景使用。
     */
    public static AsrWsRequest createNewInstance() {
        // A separate instance has its own socket, queue, handler and flags, but still shares the
        // static config and legacy settings.
        return new AsrWsRequest();
    }

    private AsrWsRequest() {
        init();

    }

    /**
     * 设置 ASR 配置；传入 null 时使用默认配置。
     */
    public static void setConfig(AsrConfig newConfig) {
        // A null argument resets to a new default AsrConfig, so effective* reads and start() never
        // see a null config.
        AsrWsRequest.config = newConfig != null ? newConfig : new AsrConfig();
    }

    /**
     * Read at each start(); a change affects the next start request, not one already sent.
     */
    public static volatile AsrConfig config = new AsrConfig();


    public void init() {
    }

    /**
     * Set by stop() and read by onMessage and the close/failure callbacks to tell a requested end
     * from a dropped connection.
     */
    private boolean stop = false;

    /**
     * True from start() until the session is stopped, ended or released; a second start() is
     * ignored while it is set.
     */
    private boolean start = false;

    private boolean reconnect = false;

    /**
     * Volatile so that one auth lookup at a time is started from send(); cleared in both auth
     * callbacks.
     */
    private volatile boolean authLoading = false;

    /**
     * Serializes send() against the queue flush in onOpen and the queue clear in onLoadFailed.
     */
    private final Object mLock = new Object();

    public boolean isStart() {
        return start;
    }

    /**
     * Ends everything without reporting onEnd: the callback is dropped first and every pending
     * Handler message, including a scheduled reconnect, is removed.
     */
    public void release() {
        stop = false;
        start = false;
        mCallback = null;
        handler.removeCallbacksAndMessages(null);
        if (ws != null) {
            ws.close(1000, "close");
            ws = null;
        }
        isOpen = false;
        pendingMessages.clear();
    }


    /**
     * Does nothing unless a session is started. The stop request goes through send(), so if the
     * socket is not open it queues behind a cached start.
     */
    public void stop() {
        if (!start) {
            return;
        }
        // Dropping pending reconnects and restarts keeps a closed socket from reopening a session
        // that is being stopped.
        handler.removeMessages(MSG_RECONNECT);
        handler.removeMessages(MSG_RESTART_ON_LANG_FAIL);
        WsAsrReq req = new WsAsrReq();
        req.setType("stop");
        String gsonStr = mGson.toJson(req);
        BusinessLogger.log("send--stop--", gsonStr, TAG);
        send(gsonStr);
        // start is cleared here, so a later start() can begin a new session before the server
        // confirms the end.
        stop = true;
        start = false;
        handler.removeMessages(MSG_END_TIMEOUT);
        // After 10 s with no server message, MSG_END_TIMEOUT reports onEnd and closes the socket;
        // each incoming message moves this deadline.
        handler.sendEmptyMessageDelayed(MSG_END_TIMEOUT, 10000);
    }

    /**
     * Convenience overload with no Opus extra info and no feature id.
     */
    public void start(boolean translate, String language, String targetLanguage, boolean tts, String ttsType, String ttsSoundType, String mediaType, String audioFormat, String audioCodec, IWsAsrCallback callback) {
        start(translate, language, targetLanguage, tts, ttsType, ttsSoundType, mediaType, audioFormat, audioCodec, null, null, callback);
    }

    /**
     * Overload that passes a null feature id.
     */
    public void start(boolean translate, String language, String targetLanguage, boolean tts, String ttsType, String ttsSoundType, String mediaType, String audioFormat, String audioCodec,
                      OpusExtraInfo extraInfo, IWsAsrCallback callback) {
        start(translate, language, targetLanguage, tts, ttsType, ttsSoundType, mediaType, audioFormat, audioCodec, extraInfo, null, callback);
    }

    /**
     * 发送 start 消息；featureId 与 extraInfo 可为 null。
     */
    public void start(boolean translate, String language, String targetLanguage, boolean tts, String ttsType, String ttsSoundType, String mediaType, String audioFormat, String audioCodec,
                      OpusExtraInfo extraInfo, String featureId, IWsAsrCallback callback) {
        // A running session is left alone; the caller must stop() or release() before starting
        // again.
        if (start) {
            LogUtils.debug(TAG, "is starting");
            return;
        }
        // A socket left from an earlier session is closed and its callback gets onEnd before the
        // new callback replaces it.
        if (ws != null) {
            try {
                stop = false;
                if (null != mCallback) {
                    mCallback.onEnd();
                }
                ws.close(1000, "close");
                LogUtils.debug("close socket.");
                ws = null;
                mCallback = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Per-session state: the 1099 dedup flag and the 6101 throttle begin fresh, and a leftover
        // end timeout or restart from the old session is cancelled.
        rev1099 = false;
        lastLangFailRestartAt = 0L;
        handler.removeMessages(MSG_END_TIMEOUT);
        handler.removeMessages(MSG_RESTART_ON_LANG_FAIL);
        mCallback = callback;
        stop = false;
        start = true;
        LogUtils.debug(TAG, "send start...");
        WsAsrReq req = new WsAsrReq();
        req.setType("start");
        req.setFeatureId(featureId);
        req.setTranslate(translate);
        req.setTargetLanguage(targetLanguage);
        req.setTtsSpeaker(mediaType);
        req.setTtsAudioFormat(ttsSoundType);
        // For the auto language the field is left unset, and ITN below is switched off.
        if (!LanguageType.AUTO.getLanguage().equals(language)) {
            req.setLanguage(language);
        }
        req.setTtsType(ttsType);
        // Translation improvement is requested only for AR_SA recognition without TTS.
        if (!tts && language.equals(LanguageType.AR_SA.getLanguage())) {
            req.setEnableTranslateImprove(true);
        }
        req.setTts(tts);
        req.setCodec(audioCodec);
        req.setFormat(audioFormat);

        // The session overrides, set only during the override overload, win over the effective
        // static/config values.
        final float ttsSpeed = sessionTtsSpeed != null ? sessionTtsSpeed : effectiveTtsSpeed();
        final boolean enableSpeakerSeparate = effectiveEnableSpeakerSeparate();
        final boolean llmTranslate = effectiveLlmTranslate();
        final int ttsSampleRate = sessionTtsSampleRate != null ? sessionTtsSampleRate : effectiveTtsSampleRate();
        // Speed is clamped to 0.8..2.0: 2.5 becomes 2.0, 0.5 becomes 0.8 and 1.2 is kept.
        if (ttsSpeed > 2.0f) {
            req.setTtsSpeed(2.0f);
        } else {
            req.setTtsSpeed(Math.max(ttsSpeed, 0.8f));
        }
        req.setEnableItn(!LanguageType.AUTO.getLanguage().equals(language));
        req.setSpeakerSeparate(enableSpeakerSeparate);
        // LLM translation is forced on when the simultaneous-interpretation feature is not
        // allowed; otherwise the effective setting decides.
        req.setLlmTranslate(!TcFeatureManager.getInstance().checkFeature("feature_simultaneous_interpretation").isAllowed() || llmTranslate);
        LogUtils.debug(TAG, "ttsSampleRate = " + ttsSampleRate);
        req.setTtsSampleRate(ttsSampleRate);
        req.setEndWindowSize(config.endWindowSize);
        if (extraInfo != null) {
            req.setExtraInfo(extraInfo);
        }

        // Cached before sending so that reconnects and language-failure restarts replay this exact
        // request.
        startJson = mGson.toJson(req);
        LogUtils.info(TAG, "start ==> " + startJson);
        send(startJson);
    }

    /**
     * Single path for all outgoing JSON; its message type decides whether it may be queued while
     * there is no open socket.
     */
    private void send(String json) {
        synchronized (mLock) {
            LogUtils.debug(TAG, "websocket = " + ws + ", is open =" + isOpen);
            if (ws != null && isOpen) {
                boolean sendState = ws.send(json);
                LogUtils.debug(TAG, "send state--" + sendState);
            } else {
                // 如果是 start 消息，需要更新缓存（覆盖之前的 start 消息）
                String msgType = extractMessageType(json);
                // Queueing a start clears the queue, so older audio, older stops and older starts
                // are never sent ahead of the newest start.
                if ("start".equals(msgType)) {
                    // 清除之前缓存的 start 消息，只保留最新的
                    pendingMessages.clear();
                    pendingMessages.offer(json);
                } else if (!pendingMessages.isEmpty()) {
                    pendingMessages.offer(json);
                }
                // A new connection is requested only when no socket object exists and no auth
                // lookup is in flight. While a socket is connecting (ws set but not open), messages just queue and are flushed by
                // onOpen.
                if (this.ws == null && !authLoading) {
                    authLoading = true;
                    // Auth info is fetched on every new connection, including reconnects, so
                    // initWs always uses the result of the latest lookup.
                    AuthInfoManager.getAuthInfo(SdkManager.getInstance().getContext(), new IAuthInfoGetCallback() {
                        @Override
                        public void onLoadFailed() {
                            // Queued messages are discarded because no socket will open for them.
                            synchronized (mLock) {
                                authLoading = false;
                                pendingMessages.clear();
                            }
                            // The session is ended and reported only if it was still started; the
                            // callback is read once into a local so a concurrent release cannot
                            // null it between the check and the call.
                            if (!start) {
                                return;
                            }
                            start = false;
                            stop = false;
                            IWsAsrCallback cb = mCallback;
                            if (null != cb) {
                                cb.onEnd();
                            }
                        }

                        @Override
                        public void onAuthInfoLoad(AuthInfoRes authInfoRes) {
                            LogUtils.debug(TAG, "AuthInfoManager.getAuthInfo onAuthInfoLoad... ");
                            authLoading = false;
                            myAuthInfoRes = authInfoRes;
                            LogUtils.debug(TAG, " handler = " + handler);
                            // A reconnect scheduled meanwhile would open a second socket, so it is
                            // cancelled before this one is created.
                            handler.removeMessages(MSG_RECONNECT);

                            initWs();
                        }
                    });
                }
            }

        }
    }

    /**
     * Opens the socket with the auth headers; messages keep queuing in send() until onOpen flushes
     * them.
     */
    private void initWs() {
        LogUtils.debug(TAG, "initWs  " + myAuthInfoRes);
        if (null == myAuthInfoRes) {
            return;
        }

        // 配置 OkHttp 客户端
        OkHttpClient.Builder clientBuilder = OkHttpUtils.getInstance().getOkHttpClient().newBuilder();
        // OkHttp then retries failed connection attempts on its own before reporting onFailure.
        clientBuilder.retryOnConnectionFailure(true);
        client = clientBuilder.build();

        String targetUrl = NetworkConstants.getAsrWebSocketUrl();

        LogUtils.debug(TAG, "targetUrl ==> " + targetUrl);
        Request.Builder requestBuilder = new Request.Builder().url(targetUrl);
        // Every header comes from the loaded auth info except the timestamp, which is read from
        // AliAgentImpl, and the fixed sign method name.
        requestBuilder.addHeader("appId", myAuthInfoRes.getAppId())
                .addHeader("token", myAuthInfoRes.getToken())
                .addHeader("productKey", myAuthInfoRes.getProductKey())
                .addHeader("deviceName", myAuthInfoRes.getDeviceName())
                .addHeader("timestamp", AliAgentImpl.sGetSignTimestamp)
                .addHeader("sign", myAuthInfoRes.getBusinessSign())
                .addHeader("signMethod", "hmacsha256");
        // Extra debug headers for the "asr" channel are added by StarburstConfigImpl before the
        // request is built.
        StarburstConfigImpl.applyDebugHeaders(requestBuilder, "asr");

        /**
         * websocket 实例化
         */
        ws = client.newWebSocket(requestBuilder.build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                LogUtils.infoForced(TAG, "speech.asr.ws open");
                LogUtils.debug(TAG, "Connected to the server ");
                // A successful open cancels any reconnect that is still waiting.
                handler.removeMessages(MSG_RECONNECT);
                // 发送等待队列中的所有消息
                synchronized (mLock) {
                    // The queue is drained under the same lock send() uses, and the socket counts
                    // as open only after it, so a send racing with open cannot slip in ahead of the
                    // cached start.
                    while (!pendingMessages.isEmpty()) {
                        // Uses the webSocket argument rather than the ws field, so the flush goes
                        // to the connection that actually opened.
                        String queuedMessage = pendingMessages.poll();
                        boolean sendState = webSocket.send(queuedMessage);
                        LogUtils.debug(TAG, "Send cached message: " + queuedMessage + " | " + sendState);
                    }
                    isOpen = true;
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                // 在单线程中顺序做解析、重启，避免阻塞 OkHttp 回调线程
                LogUtils.debug(TAG, "Received message: " + rev1099 + "  " + LogUtils.omitAudioData(text));
                // Any server message cancels the end timeout; while stopping it is re-armed at 5
                // s, so the session ends 5 s after the server goes quiet.
                if (handler != null) {
                    handler.removeMessages(MSG_END_TIMEOUT);
                    if (stop) {
                        handler.sendEmptyMessageDelayed(MSG_END_TIMEOUT, 5000);
                    }
                }
                // The single-thread executor keeps results in arrival order while parsing and
                // callbacks run off the OkHttp thread.
                receiveExecutor.execute(() -> {
                    try {
                        final AsrRes asrRes = (AsrRes) JsonUtils.parseJsonObject(AsrRes.class, text);
                        if (asrRes == null) {
                            return;
                        }
                        // Code 6101 is not forwarded to the callback; it only triggers a throttled
                        // session restart on the main thread.
                        if (asrRes.getCode() != null && asrRes.getCode() == CODE_LANGUAGE_DETECT_FAILED) {
                            long now = SystemClock.elapsedRealtime();
                            // Example: a failure at 10000 ms restarts; another at 11500 ms is 1500
                            // ms later, below 3000, and is skipped; one at 13500 ms restarts
                            // again.
                            if (now - lastLangFailRestartAt < LANG_FAIL_RESTART_MIN_INTERVAL_MS) {
                                LogUtils.debug(TAG, "6101 language detect failed, skip restart (throttled)");
                                return;
                            }
                            lastLangFailRestartAt = now;
                            LogUtils.debug(TAG, "6101 language detect failed, restart asr session");
                            if (handler != null) {
                                handler.removeMessages(MSG_RESTART_ON_LANG_FAIL);
                                handler.sendEmptyMessage(MSG_RESTART_ON_LANG_FAIL);
                            }
                            return;
                        }
                        // Code 1099 is forwarded once per session; the check and set run under the
                        // instance lock.
                        if (asrRes.getCode() != null && asrRes.getCode() == 1099) {
                            synchronized (AsrWsRequest.this) {
                                if (rev1099) {
                                    return;
                                }
                                rev1099 = true;
                            }
                        }
                        // The callback is read once into a local so that release() or the end
                        // timeout nulling it cannot cause a null call.
                        IWsAsrCallback asrCallback = mCallback;
                        if (asrCallback != null) {
                            asrCallback.onAsrResult(text);
                        }
                    } catch (Exception e) {
                        ErrorLogger.logError(e, "onMessage handle error: ", TAG);
                    }
                });
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                LogUtils.debug(TAG, "onClosing..");
                // Marking the socket closed at once makes send() queue instead of writing to a
                // socket that is closing.
                isOpen = false;
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                LogUtils.infoForced(TAG, "speech.asr.ws closed: code=" + code + ", reason=" + reason);
                LogHelper.appendAndLog(new StringBuilder("Connection closed: "), reason, TAG);
                isOpen = false;
                // Clearing the last error lets a later network outage report 30005 again.
                errorCode = -1;
                // Closes that come after stop(), release() or a failed auth lookup have start
                // cleared and cause no reconnect.
                if (!start) return;
                // A close while both flags are set ends the session with onClose then onEnd; any
                // other close of a running session reconnects after 3 s.
                if (stop) {
                    if (null != mCallback) mCallback.onClose();
                    start = false;
                    if (null != mCallback) mCallback.onEnd();
                } else {
                    handler.removeMessages(MSG_RECONNECT);
                    handler.sendEmptyMessageDelayed(MSG_RECONNECT, 3000);
                }
            }


            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                LogUtils.infoForced(TAG, "speech.asr.ws failed: msg=" + (t == null ? "null" : t.toString())
                        + ", responseCode=" + (response == null ? -1 : response.code()));
                if (t != null){
                    LogUtils.debug(TAG, "Error connecting to the server: " + t);
                    // AuthInfoManager receives the auth info, error and HTTP response so it can
                    // handle an unauthorized reply.
                    AuthInfoManager.handleUnauthorized(SdkManager.getInstance().getContext(), myAuthInfoRes, t, response);
                }else{
                    LogUtils.debug(TAG, "Error connecting to the server: t = null");
                }
                // The close/reconnect decision below follows the same start/stop rules as
                // onClosed.
                isOpen = false;
                if (!start) return;
                if (stop) {
                    if (null != mCallback) mCallback.onClose();
                    start = false;
                    if (null != mCallback) mCallback.onEnd();
                } else {
                    LogUtils.debug(TAG, "errorCode: " + errorCode);
                    // A ping timeout is reported as 30004 and returns without scheduling a
                    // reconnect.
                    if (t.toString().contains("sent ping but didn't receive pong")) {
                        if (null != mCallback) mCallback.onError(30004, "sent ping but didn't receive pong");
                        errorCode = 30004;
                        return;
                    }
                    // With the network down, 30005 is reported only on the first failure of a run
                    // (errorCode remembers it) and reconnects keep being tried every 3 s.
                    if (!NetworkUtils.isNetworkAvailable(SdkManager.getInstance().getContext())) {
                        if (null != mCallback && errorCode != 30005) mCallback.onError(30005, "network is unAvailable");
                        errorCode = 30005;
                        handler.removeMessages(MSG_RECONNECT);
                        handler.sendEmptyMessageDelayed(MSG_RECONNECT, 3000);
                    } else {
                        // Other failures on a live network retry after 3 s without reporting an
                        // error.
                        handler.removeMessages(MSG_RECONNECT);
                        handler.sendEmptyMessageDelayed(MSG_RECONNECT, 3000);
                    }
                }
            }

        });

    }

    /**
     * Last error code reported from onFailure; -1 means none since the last close.
     */
    private int errorCode = -1;

    /**
     * Sends one audio chunk as Base64; while the socket is not open it is queued only if a start
     * is already queued, otherwise it is dropped.
     */
    public void data(byte[] b) {
        WsAsrReq req = new WsAsrReq();
        req.setType("data");
        req.setData(Base64Utils.encodeBase64(b));
        send(mGson.toJson(req));
        LogUtils.info(TAG, "send--data--" + b.length);
    }

    /**
     * 提取消息类型
     */
    private String extractMessageType(String json) {
        // Parses the outgoing JSON only to read its "type" field, which send() uses to pick the
        // queueing rule.
        try {
            JsonObject jsonObject = (JsonObject) JsonUtils.parseJsonObject(JsonObject.class, json);
            LogUtils.debug(TAG, "extractMessageType--" + jsonObject.get("type").getAsString());
            return jsonObject.get("type").getAsString();
        } catch (Exception e) {
            // Unparseable JSON or a missing type yields an empty string, which send() treats as a
            // non-start message.
            return "";
        }
    }

    /**
     * These legacy setters change static state shared by all instances and make the static value
     * win over AsrConfig from then on.
     */
    public static void setLegacyEnableSpeakerSeparate(boolean enableSpeakerSeparate) {
        AsrWsRequest.enableSpeakerSeparate = enableSpeakerSeparate;
        AsrWsRequest.legacyEnableSpeakerSeparateSet = true;
    }

    public static void setLegacyLlmTranslate(boolean llmTranslate) {
        AsrWsRequest.llmTranslate = llmTranslate;
        AsrWsRequest.legacyLlmTranslateSet = true;
    }

    public static void setLegacyTtsSampleRate(int ttsSampleRate) {
        AsrWsRequest.ttsSampleRate = ttsSampleRate;
        AsrWsRequest.legacyTtsSampleRateSet = true;
    }

    public static void setLegacyTtsSpeed(float ttsSpeed) {
        AsrWsRequest.ttsSpeed = ttsSpeed;
        AsrWsRequest.legacyTtsSpeedSet = true;
    }

    /** 兼容已有调用名；实现同 {@link #setLegacyEnableSpeakerSeparate(boolean)} */
    public void setEnableSpeakerSeparate(boolean enableSpeakerSeparate) {
        // Instance-method forms of the legacy setters; they change the static values for every
        // instance, not only this one.
        setLegacyEnableSpeakerSeparate(enableSpeakerSeparate);
    }

    public void setTtsSampleRate(int ttsSampleRate) {
        setLegacyTtsSampleRate(ttsSampleRate);
    }

    public void setTtsSpeed(float ttsSpeed) {
        setLegacyTtsSpeed(ttsSpeed);
    }

    /**
     * Non-null only while the override overload of start() runs; the regular start() reads them in
     * place of the effective values.
     */
    private Integer sessionTtsSampleRate;
    private Float sessionTtsSpeed;

    /** 覆盖单次 start 的 TTS 语速与合成采样率，调用结束后复位 */
    public void start(boolean translate, String language, String targetLanguage, boolean tts, String ttsType,
                      String ttsSoundType, String mediaType, String audioFormat, String audioCodec,
                      OpusExtraInfo opusExtraInfo, String aiSubtitleFeatureId,
                      int sessionTtsSampleRateOverride, float sessionTtsSpeedOverride,
                      IWsAsrCallback callback) {
        // Both overrides are primitives, so every call through this overload replaces both the
        // sample rate and the speed, and the speed is still clamped to 0.8..2.0.
        sessionTtsSampleRate = sessionTtsSampleRateOverride;
        sessionTtsSpeed = sessionTtsSpeedOverride;
        try {
            start(translate, language, targetLanguage, tts, ttsType, ttsSoundType, mediaType, audioFormat, audioCodec,
                    opusExtraInfo, aiSubtitleFeatureId, callback);
        } finally {
            // Reset in finally so an exception in start() cannot leak the overrides into later
            // starts or reconnects; reconnects replay startJson, which already holds the values.
            sessionTtsSampleRate = null;
            sessionTtsSpeed = null;
        }
    }
}
