/*
 * Streams audio to a speech-recognition WebSocket service and relays its JSON replies to an
 * IWsAsrCallback, one session at a time, with getInstance lazily creating a shared instance.
 * start() serializes a start request, stores it as startJson and hands it to send(); with no
 * socket yet, send() loads auth info and opens a socket whose onOpen sends that request. data()
 * then sends Base64-encoded audio chunks, and stop() sends a stop request and closes the socket. A
 * private looper thread owns the Handler that runs delayed reconnects and the end-of-session
 * timeout, so init() must run before start(), stop() or any socket callback. The listener
 * callbacks, the handler and the public methods share the start, stop, isOpen and ws fields, and
 * two nested classes use reflection to log ping and pong frames inside OkHttp for debugging.
 */
package com.pellanex.sdk.core.feed.ws;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.pellanex.sdk.business.BusinessLogger;
import com.pellanex.sdk.business.DebugLogger;
import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.core.asr.AsrRes;
import com.pellanex.sdk.core.asr.WsAsrReq;
import com.pellanex.sdk.core.asr.callback.IWsAsrCallback;
import com.pellanex.sdk.core.auth.AliAgentImpl;
import com.pellanex.sdk.core.auth.AuthInfoManager;
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback;
import com.pellanex.sdk.core.network.NetworkConstants;
import com.pellanex.sdk.req.LanguageType;
import com.pellanex.sdk.req.OpusExtraInfo;
import com.pellanex.sdk.resp.AuthInfoRes;
import com.pellanex.sdk.utils.Base64Utils;
import com.pellanex.sdk.utils.JsonUtils;
import com.pellanex.sdk.utils.NetworkUtils;
import com.pellanex.sdk.utils.LogUtils;
import com.pellanex.sdk.utils.StarburstConfigImpl;

import logging.BuilderLogger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.internal.ws.RealWebSocket;
import okhttp3.internal.ws.WebSocketReader;

import okio.Buffer;
import okio.ByteString;

/**
 * websocket建立连接逻辑，asr建联通这个类
 * */
public class AsrWsRequestFeed {

    private static final String TAG = "AsrWsRequestFeed";

    /**
     * Current socket; set by initWs and cleared by stop(), the end timeout and a reconnect, so a
     * null value makes the next send() open a new connection.
     */
    WebSocket ws = null;
    /**
     * Last serialized start request, kept so a reconnect can open a fresh socket and replay it.
     */
    private String startJson;
    /**
     * Auth data loaded by send() just before initWs runs; initWs does nothing while it is null.
     */
    private AuthInfoRes myAuthInfoRes;
    private final Gson mGson = new Gson();

    private OkHttpClient client;
    private Context mContext;
    private IWsAsrCallback mCallback;
    /**
     * True between onOpen and the next onClosing, onClosed or onFailure; send() drops messages
     * while it is false.
     */
    private boolean isOpen = false;
    /**
     * Set by stop(); while it is set, each incoming message pushes the end timeout to 5 seconds
     * after that message.
     */
    private boolean stop = false;
    /**
     * True from start() until stop(), the end timeout or an auth failure; closes and failures
     * schedule a reconnect only while it is set.
     */
    private boolean start = false;
    private AsrMsgLooperThread asrMsgLooperThread;
    private Handler handler;
    private boolean reconnect = false;
    /**
     * Serializes send() so that ws is checked and used under one lock.
     */
    private final Object mLock = new Object();
    /**
     * Message codes for the looper handler; the delays sent with them are in milliseconds.
     */
    private final int MSG_END_TIMEOUT = 101;
    private final int MSG_RECONNECT = 102;
    private static final int MSG_PING = 1001;
    private static final long PING_INTERVAL = 10;

    /**
     * Last error reported from onFailure; it keeps 30005 from being reported again on each retry,
     * and onClosed resets it to -1.
     */
    private int errorCode = -1;
    /**
     * Whether a reply with code 1099 was already passed on in this session; start() clears it.
     */
    private boolean rev1099 = false;
    /**
     * End window sent in the start request when speaker separation is off.
     */
    private static final int DEFAULT_WINDOW_SIZE = 900;


    private static AsrWsRequestFeed instance;

    /**
     * Read by start(), so a change applies from the next session on.
     */
    private boolean enableSpeakerSeparate = false;

    public AsrWsRequestFeed() {
    }

    public static AsrWsRequestFeed getInstance() {
        if (instance == null) {
            instance = new AsrWsRequestFeed();
        }
        return instance;
    }

    /**
     * Connects with the loaded auth data and sends testjson once the socket opens; newWebSocket
     * returns at once, so ws is set before the socket is open.
     */
    private void initWs(final String testjson) {
        LogUtils.debug(TAG, "initWs  " +myAuthInfoRes);
        if (myAuthInfoRes == null) {
            return;
        }

        // Derives a client from the shared one so it keeps that client's settings, adding retry on
        // connection failure.
        OkHttpClient.Builder builder = OkHttpUtils.getInstance().getOkHttpClient().newBuilder();

        builder.retryOnConnectionFailure(true);

        client = builder.build();

        String targetUrl = NetworkConstants.getAsrWebSocketUrl();
        LogUtils.debug(TAG, "targetUrl ==> " + targetUrl);
        final Request.Builder requestBuilder = new Request.Builder()
                .url(targetUrl);

        // 将签名和参数组合，形成最终 Headers
        requestBuilder.addHeader("appId", myAuthInfoRes.getAppId())
                .addHeader("token", myAuthInfoRes.getToken())
                .addHeader("productKey", myAuthInfoRes.getProductKey())
                .addHeader("deviceName", myAuthInfoRes.getDeviceName())
                .addHeader("timestamp", AliAgentImpl.sGetSignTimestamp)
                .addHeader("sign", myAuthInfoRes.getBusinessSign())
                .addHeader("signMethod", "hmacsha256");

        StarburstConfigImpl.applyDebugHeaders(requestBuilder, "asr");

        ws = client.newWebSocket(requestBuilder.build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // 连接成功时，发送消息给服务器
                BuilderLogger.log(new StringBuilder("Connected to the server "), testjson, TAG);


                isOpen = true;

                // A reconnect still pending would drop ws and open a second socket, so opening
                // cancels it.
                handler.removeMessages(MSG_RECONNECT);
                // On a reconnect testjson is startJson, so the service gets the start request
                // again on the new socket.
                if (!TextUtils.isEmpty(testjson)) {
                    send(testjson);
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                // 收到服务器发来的消息时，处理消息
                handler.removeMessages(MSG_END_TIMEOUT);
                // Any message first cancels the end timeout; after stop() it is re-armed 5 seconds
                // after each message, so the session ends 5 s after the last reply, or 10 s after
                // stop() if no reply arrives.
                if (stop) {
                    handler.sendEmptyMessageDelayed(MSG_END_TIMEOUT, 5000);
                }
                // Text that does not parse into AsrRes is logged and never reaches the callback.
                AsrRes asrRes = JsonUtils.parseJsonObject(AsrRes.class, text);
                LogUtils.debug(TAG, "Received message: " + rev1099 + "  " + LogUtils.omitAudioData(text));
                if (asrRes != null) {
                    // Only the first reply with code 1099 in a session reaches the callback;
                    // repeats are ignored until the next start().
                    if (asrRes.getCode() != null && asrRes.getCode() == 1099) {
                        if (rev1099) {
                            return;
                        }
                        rev1099 = true;
                    }
                    if (mCallback != null) {
                        mCallback.onAsrResult(text);
                    }
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                LogUtils.debug(TAG, "onClosing..");
                isOpen = false;
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                // 连接关闭时，进行后续处理
                BusinessLogger.log("Connection closed: ", reason, TAG);
                // A close clears errorCode so that a later network loss is reported again.
                isOpen = false;
                errorCode = -1;
                //异常断开 进行重连重发
                if (start) {
                    if (stop) {
                        if (mCallback != null) {
                            mCallback.onClose();
                        }
                        start = false;
                        if (mCallback != null) {
                            mCallback.onEnd();
                        }
                        return;
                    }
                    // While a session is active the close is treated as unexpected, and a
                    // reconnect is queued 3 seconds later, replacing any pending one.
                    handler.removeMessages(MSG_RECONNECT);
                    handler.sendEmptyMessageDelayed(MSG_RECONNECT, 3000);
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // 连接失败或网络错误时，进行处理
                if (t != null) {
                    LogUtils.debug(TAG, "Error connecting to the server: " + t);
                    AuthInfoManager.handleUnauthorized(mContext,myAuthInfoRes,t,response);
                } else {
                    LogUtils.debug(TAG, "Error connecting to the server: t = null");
                }
                isOpen = false;
                if (start) {
                    if (stop) {
                        if (mCallback != null) {
                            mCallback.onClose();
                        }
                        start = false;
                        if (mCallback != null) {
                            mCallback.onEnd();
                        }

                        return;
                    } else {
                        LogUtils.debug(TAG, "errorCode: " + errorCode);
                        // A ping timeout is reported as 30004, and no reconnect is queued for it.
                        if (t.toString().contains("sent ping but didn't receive pong")) {
                            String msg = "sent ping but didn't receive pong";
                            if (mCallback != null) {
                                mCallback.onError(30004, msg);
                            }
                            errorCode = 30004;
                            return;
                        }

                        // Without network, 30005 is reported only on the first such failure while
                        // a reconnect is still queued every 3 seconds; three failed retries in a
                        // row give one onError call.
                        if (!NetworkUtils.isNetworkAvailable(mContext)) {
                            if (mCallback != null && errorCode != 30005) {
                                mCallback.onError(30005, "network is unAvailable");
                            }
                            errorCode = 30005;
                            handler.removeMessages(MSG_RECONNECT);
                            handler.sendEmptyMessageDelayed(MSG_RECONNECT, 3000);
                            return;
                        }
                        // Any other failure during a session queues a reconnect in 3 seconds.
                        handler.removeMessages(MSG_RECONNECT);
                        handler.sendEmptyMessageDelayed(MSG_RECONNECT, 3000);
                    }
                }
            }
        });
    }

    /**
     * Starts the looper thread only once; repeated calls only replace the context.
     */
    public void init(Context context) {
        mContext = context;
        if (asrMsgLooperThread == null) {
            asrMsgLooperThread = new AsrMsgLooperThread();
            asrMsgLooperThread.start();
        }

    }


    /**
     * The Handler is created inside run() with the no-argument constructor, so it binds to this
     * thread's Looper, and reconnects and end timeouts run here rather than on OkHttp's callback
     * threads.
     */
    public class AsrMsgLooperThread extends Thread {

        private AsrMsgLooperThread() {
        }

        @Override
        public void run() {
            //1.初始化Looper
            Looper.prepare();
            //2.初始化Handler
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        // Fires 10 s after stop() or 5 s after the last reply that followed it; if
                        // stop is still set, it ends the session, closes any socket and drops the
                        // callback so later replies go nowhere.
                        case MSG_END_TIMEOUT:
                            try {
                                if (stop) {
                                    if (mCallback != null) {
                                        mCallback.onEnd();
                                    }
                                    stop = false;
                                    start = false;
                                    if (ws != null) {
                                        ws.close(1000, "close");
                                    }
                                    LogUtils.debug("MSG_END_TIMEOUT close socket.");
                                    ws = null;
                                    mCallback = null;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            break;
                        // Drops the old socket reference without closing it, so send() treats the
                        // connection as absent and reconnects with freshly loaded auth data.
                        case MSG_RECONNECT:
                            LogUtils.debug(TAG, "MSG_RECONNECT--" + startJson);
                            if (ws != null) {
                                ws = null;
                            }
                            if (!TextUtils.isEmpty(startJson)) {
                                send(startJson);
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            //3.开始循环
            Looper.loop();
        }
    }

    /**
     * With no socket, this loads auth info and opens a connection that sends json on open. If auth
     * loading fails, json is lost and the session ends with an error. With a socket that is not yet
     * open, json is dropped.
     */
    private void send(String json) {
        synchronized (mLock) {
            if (ws == null) {
                AuthInfoManager.getAuthInfo(mContext, new IAuthInfoGetCallback() {
                    @Override
                    public void onAuthInfoLoad(AuthInfoRes authInfoRes) {
                        LogUtils.debug(TAG, "AuthInfoManager.getAuthInfo onAuthInfoLoad... ");
                        myAuthInfoRes = authInfoRes;
                        LogUtils.debug(TAG, " handler = " + handler);
                        // Clears a queued reconnect so it does not start a second connection next
                        // to this one.
                        handler.removeMessages(MSG_RECONNECT);
                        initWs(json);
                    }

                    @Override
                    public void onLoadFailed() {
                        // The session ends here, so a later start() is not ignored.
                        if (!start) {
                            return;
                        }
                        start = false;
                        stop = false;
                        if (mCallback != null) {
                            mCallback.onError(10001, "auth info load failed");
                        }
                    }

                });

            } else {
                LogUtils.debug(TAG, "ws--" + isOpen);
                if (!isOpen) {
                    return;
                }
                // ws.send only queues the frame; OkHttp returns false when it refuses the message,
                // for example after the socket began closing.
                boolean ok = ws.send(json);
                LogUtils.debug(TAG, "send state--" + ok);
            }
        }

    }

    /**
     * 无线程锁的发送方法
     */
    private void sendNoLock(String json) {
        // Works like send() but without mLock, and an auth failure here is ignored, leaving
        // session state unchanged.
        if (ws == null) {
            AuthInfoManager.getAuthInfo(mContext, new IAuthInfoGetCallback() {
                @Override
                public void onAuthInfoLoad(AuthInfoRes authInfoRes) {
                    LogUtils.debug(TAG, "AuthInfoManager.getAuthInfo onAuthInfoLoad... ");
                    myAuthInfoRes = authInfoRes;
                    LogUtils.debug(TAG, " handler = " + handler);
                    handler.removeMessages(MSG_RECONNECT);
                    initWs(json);
                }

                @Override
                public void onLoadFailed() {}

            });

        } else {
            LogUtils.debug(TAG, "nolock ws--" + isOpen);
            if (!isOpen){
                return;
            }
            boolean ok = ws.send(json);
            LogUtils.debug(TAG, "nolock send state--" + ok);
        }
    }

    public void start(boolean isTransfer, String srcLanguage, String target_language,
                      boolean isTts, String ttsType, String ttsAudioFormat, String ttsSpeaker,
                      String format,
                      String codec, IWsAsrCallback callback) {
        // Forwards with no Opus extra info.
        start(isTransfer, srcLanguage, target_language, isTts, ttsType, ttsAudioFormat, ttsSpeaker, format, codec, null, callback);
    }

    public void start(boolean isTransfer, String srcLanguage, String target_language,
                      boolean isTts, String ttsType, String ttsAudioFormat, String ttsSpeaker,
                      String format,
                      String codec, OpusExtraInfo opusExtraInfo,
                      IWsAsrCallback callback) {
        // A second start() during a session is ignored until stop(), the end timeout, an auth
        // failure or a close after stop clears the flag.
        if (start) {
            LogUtils.debug(TAG, "is starting");
            return;
        }
        // A leftover socket from an earlier session gets its callback ended and is closed before
        // the new session is set up.
        if (ws != null) {
            try {
                stop = false;
                if (mCallback != null) {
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

        // Resets per-session state; a pending end timeout is removed because it checks only stop
        // and would otherwise end the new session.
        rev1099 = false;
        handler.removeMessages(MSG_END_TIMEOUT);
        mCallback = callback;
        stop = false;
        start = true;
        LogUtils.debug(TAG, "send start...");
        WsAsrReq wsAsrReq = new WsAsrReq();
        wsAsrReq.setType("start");
        wsAsrReq.setTranslate(isTransfer);
        wsAsrReq.setTargetLanguage(target_language);
        wsAsrReq.setTtsSpeaker(ttsSpeaker);
        wsAsrReq.setTtsAudioFormat(ttsAudioFormat);
        wsAsrReq.setLanguage(srcLanguage);
        wsAsrReq.setTtsType(ttsType);
        // Translation improvement is requested only when TTS is off.
        if (!isTts) {
            wsAsrReq.setEnableTranslateImprove(true);
        }

        wsAsrReq.setTts(isTts);
        wsAsrReq.setCodec(codec);
        wsAsrReq.setFormat(format);
        // 源语言为自动检测（LanguageType.AUTO）时不启用 ITN
        boolean enableItn = !LanguageType.AUTO.getLanguage().equals(srcLanguage);
        // The check calls equals on the AUTO value, so a null srcLanguage also turns ITN on.
        wsAsrReq.setEnableItn(enableItn);
        wsAsrReq.setSpeakerSeparate(enableSpeakerSeparate);
        if (!enableSpeakerSeparate) {
            // 非说话人分离时使用默认窗口大小
            wsAsrReq.setEndWindowSize(DEFAULT_WINDOW_SIZE);
        }
        if (opusExtraInfo != null) {
            wsAsrReq.setExtraInfo(opusExtraInfo);
        }
        // Stored before sending so that a reconnect can resend it.
        startJson = mGson.toJson(wsAsrReq);
        BuilderLogger.log(new StringBuilder("start ==> "), startJson, TAG);
        // ws is null at this point, so this loads auth and connects, and the request goes out in
        // onOpen.
        send(startJson);
    }

    /**
     * Sends one audio chunk as Base64 inside a data request; with no socket the chunk is dropped
     * rather than opening one, and a socket that is not yet open drops it in send().
     */
    public void data(byte[] data) {
        WsAsrReq wsAsrReq = new WsAsrReq();
        wsAsrReq.setType("data");
        wsAsrReq.setData(Base64Utils.encodeBase64(data));
        String json = mGson.toJson(wsAsrReq);
        if (ws == null) {
            return;
        }
        send(json);
        DebugLogger.log(new StringBuilder("send--data--"), data.length, TAG);
    }

    /**
     * Does nothing unless a session is active.
     */
    public void stop() {
        if (!start) {
            return;
        }
        // Cancels reconnects first so a queued one cannot reopen the socket after stop.
        handler.removeMessages(MSG_RECONNECT);
        WsAsrReq wsAsrReq = new WsAsrReq();
        wsAsrReq.setType("stop");
        String json = mGson.toJson(wsAsrReq);
        BusinessLogger.log("send--stop--", json, TAG);
        // The stop request is queued before close(), so it goes out ahead of the close frame.
        send(json);
        // Setting stop and clearing start makes the later onClosed skip the reconnect branch.
        stop = true;
        start = false;
        if (ws != null) {
            ws.close(1000, "close");
        }
        ws = null;
        //超时清除
        handler.removeMessages(MSG_END_TIMEOUT);
        handler.sendEmptyMessageDelayed(MSG_END_TIMEOUT, 10000);
    }

    public void sendPing() {

    }

    public void startHeartbeat() {
        handler.sendMessageDelayed(handler.obtainMessage(MSG_PING), PING_INTERVAL);
    }

    public boolean isStart() {
        return start;
    }

    public void setEnableSpeakerSeparate(boolean enableSpeakerSeparate) {
        this.enableSpeakerSeparate = enableSpeakerSeparate;
    }

    /**
     * 调试用：拦截 RealWebSocket 收到的 Pong 帧
     */
    public static class PongInterceptor {

        private static final String TAG = "PongDebug";

        // 1. 获取真实的 RealWebSocket 对象（解开代理包装）
        private static Object getRealWebSocket(WebSocket webSocket)
            throws IllegalAccessException, NoSuchFieldException {
            Object currentObj = webSocket;
            // Only a wrapper whose class name contains Proxy is unwrapped, through its delegate
            // field; any other object is used as is.
            if (webSocket.getClass().getSimpleName().contains("Proxy")) {
                Field delegateField = webSocket.getClass().getDeclaredField("delegate");
                delegateField.setAccessible(true);
                currentObj = delegateField.get(webSocket);
            }
            return currentObj;
        }

        /**
         * Debug aid that replaces the socket reader's frame callback with a proxy that logs each
         * pong payload, then forwards every call to the original callback; a reflection error is
         * logged and leaves the socket as it was, since the replacement is the last step.
         */
        public static void hookRealWebSocketPong(WebSocket webSocket) {
            try {
                Object realWebSocket = getRealWebSocket(webSocket);

                // 2. 拿到 RealWebSocket 的 reader 对象
                RealWebSocket.Companion companion = RealWebSocket.Companion;
                // The reader comes from a private field of RealWebSocket, so the object must be a
                // RealWebSocket after unwrapping.
                Field readerField = RealWebSocket.class.getDeclaredField("reader");
                readerField.setAccessible(true);
                Object readerObj = readerField.get(realWebSocket);

                // 3. 拿到 WebSocketReader 里的 frameCallback 字段
                Field frameCallbackField = readerObj.getClass().getDeclaredField("frameCallback");
                frameCallbackField.setAccessible(true);
                Object originalCallback = frameCallbackField.get(readerObj);

                // 4. 创建动态代理来“插桩”
                Object proxyCallback = Proxy.newProxyInstance(
                    WebSocketReader.FrameCallback.class.getClassLoader(),
                    new Class<?>[]{WebSocketReader.FrameCallback.class},
                    (proxy, method, args) -> dispatchFrameCall(originalCallback, proxy, method, args)
                );

                // 5. 完成替换
                frameCallbackField.set(readerObj, proxyCallback);

            } catch (Exception e) {
                LogUtils.error(TAG, "Hook failed", e);
            }
        }

        /**
         * Logs the pong payload as UTF-8, then calls the same method on the original callback with
         * the same arguments and returns its result.
         */
        private static Object dispatchFrameCall(Object callback, Object proxy, Method method, Object[] args)
            throws IllegalAccessException, InvocationTargetException {

            if ("onReadPong".equals(method.getName())) {
                // 参数 args[0] 是底层二进制数据 Buffer
                Buffer buffer = (Buffer) args[0];
                String content = buffer.readUtf8();

                LogUtils.debug(TAG, "Internal Pong Received: " + content);
            }

            // 委托回原来的 FrameCallback 继续执行
            return method.invoke(callback, args);
        }
    }

    public static class WebSocketInterceptor {
        private static final String TAG = "WebSocketDebug";

        /**
         * Debug aid that wraps the socket's messageStreams object in a proxy that logs ping and
         * pong frames returned by readMessage and passes all other calls through unchanged.
         */
        public static void intercept(WebSocket webSocket) {
            try {
                // 1. 拿到 WebSocket 中的 messageStreams 字段
                Field readerField = webSocket.getClass().getDeclaredField("messageStreams");
                readerField.setAccessible(true);
                final Object readerObject = readerField.get(webSocket);

                // 2. 创建动态代理，拦截 readMessage 方法
                InvocationHandler handler = new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args)
                        throws IllegalAccessException, InvocationTargetException {

                        // 拦截 readMessage 方法
                        if (method.getName().equals("readMessage")) {
                            // 执行原方法，拿到读取的 ByteString 数据
                            Object result = method.invoke(readerObject, args);

                            if (result != null) {
                                ByteString data = (ByteString) result;
                                // 检查第一个字节的低 4 位，即 Opcode
                                int b0 = data.getByte(0);
                                // The low four bits of the first byte are the WebSocket opcode;
                                // 0x8A & 0x0F gives 0xA, a pong, and 0x89 gives 0x9, a ping.
                                int opcode = b0 & 0x0f;

                                if (opcode == 0x9) {
                                    LogUtils.debug(TAG, "收到协议层 Ping | 内容: " + data.utf8());
                                } else if (opcode == 0xa) {
                                    LogUtils.debug(TAG, "收到协议层 Pong | 内容: " + data.utf8());
                                }
                            }
                            return result;
                        }
                        return method.invoke(readerObject, args);
                    }
                };

                // 3. 将代理设置回 WebSocket 对象
                Object proxyReader = Proxy.newProxyInstance(
                    readerObject.getClass().getClassLoader(),
                    readerObject.getClass().getInterfaces(),
                    handler
                );
                // The proxy implements only the interfaces of the original object's class, so this
                // set works only if the field's type is one of them; otherwise the exception is
                // caught and logged.
                readerField.set(webSocket, proxyReader);

            } catch (Exception e) {
                LogUtils.error(TAG, "反射失败", e);
            }
        }
    }
}
