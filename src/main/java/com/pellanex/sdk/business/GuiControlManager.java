/*
 * Keeps one process-wide WebSocket session for GUI-control requests and hands each reply to the
 * caller's callback. send checks the request and records it, with its callback, as pendingRequest
 * under wsLock. If a socket is already open the request goes out at once; if not, connect loads
 * auth info, openWebSocket builds a signed upgrade request, and onOpen sends the pending request.
 * Only one request may be active: a request blocks new sends while pending, and again from when
 * its frame is enqueued until the next text message arrives. connectGeneration lets close and a
 * dropped socket make every older listener's events stale. The outgoing JSON is the serialized
 * request, then its parameters map, then config defaults, and a later source never overwrites a
 * key already present.
 */
package com.pellanex.sdk.business;

import app.link.SdkManager;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pellanex.sdk.api.GuiControlConfig;
import com.pellanex.sdk.api.IGuiControlCallback;
import com.pellanex.sdk.api.IGuiControlManager;
import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.core.AiAgentSdk;
import com.pellanex.sdk.core.auth.AliAgentImpl;
import com.pellanex.sdk.core.auth.AuthInfoManager;
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback;
import com.pellanex.sdk.core.network.NetworkConstants;
import com.pellanex.sdk.req.GuiAppInfo;
import com.pellanex.sdk.req.GuiControlRequest;
import com.pellanex.sdk.resp.AuthInfoRes;
import com.pellanex.sdk.resp.GuiControlResponse;
import com.pellanex.sdk.utils.LogUtils;
import com.pellanex.sdk.utils.StarburstConfigImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class GuiControlManager implements IGuiControlManager {

    private static final String TAG = "GuiControlManager";
    /**
     * Longest text kept in debug logs before the rest is replaced by an "omitted, length" marker.
     */
    private static final int LOG_TEXT_LIMIT = 512;
    /**
     * Ping interval set on the socket's OkHttp client in openWebSocket.
     */
    private static final long WS_PING_INTERVAL_SECONDS = 15L;

    private final Gson gson = new Gson();
    private final Context appContext;
    /**
     * Guards isOpen, requestInFlight, pendingRequest, webSocket and connectGeneration, and most
     * writes to currentCallback; listener threads and caller threads both take it.
     */
    private final Object wsLock = new Object();

    private static volatile GuiControlManager sInstance;

    /**
     * Gets every event for the most recently accepted send; close and a failed auth load set it to
     * null, and onFailure leaves it set.
     */
    private IGuiControlCallback currentCallback;

    private WebSocket webSocket;
    /**
     * The last auth result that loaded; onFailure passes it to handleUnauthorized.
     */
    private AuthInfoRes authInfo;

    /**
     * Accepted but not yet enqueued on the socket; while it is non-null, send rejects new requests
     * with -1007.
     */
    private GuiControlRequest pendingRequest;
    /**
     * Volatile because setGuiConfig and the sending thread may differ; each reader copies it to a
     * local once so a whole JSON build sees one config.
     */
    private volatile GuiControlConfig guiControlConfig;

    /**
     * True only from an accepted onOpen until close, onFailure, onClosed or a failed send.
     */
    private boolean isOpen;
    /**
     * True from a successful webSocket.send until the next text message; it blocks new sends just
     * as pendingRequest does.
     */
    private boolean requestInFlight;
    /**
     * Bumped for each new socket and on close; listener events from an older socket are ignored.
     */
    private int connectGeneration;

    private GuiControlManager(Context context) {
        // Keeps the application context, not the caller's, so the singleton holds no shorter-lived
        // context; a null context is allowed and connect then falls back to SdkManager's.
        this.appContext = context == null ? null : context.getApplicationContext();
    }

    /**
     * Double-checked locking on the volatile sInstance; the context is used only by the first
     * call, and later calls ignore theirs.
     */
    public static GuiControlManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (GuiControlManager.class) {
                if (sInstance == null) {
                    sInstance = new GuiControlManager(context);
                }
            }
        }
        return sInstance;
    }

    @Override
    public void setGuiConfig(GuiControlConfig config) {
        // A null config clears the defaults, so buildRequestJson then adds no device, maxRound or
        // extra params.
        this.guiControlConfig = config == null ? null : new GuiControlConfig(config);
    }

    @Override
    public void close() {
        synchronized (wsLock) {
            isOpen = false;
            requestInFlight = false;
            pendingRequest = null;
            currentCallback = null;
            // Bumping the generation first makes this socket's listener drop its own onClosed, so
            // the caller gets no onClosed after calling close.
            connectGeneration++;
            if (webSocket != null) {
                // 1000 is the WebSocket normal-closure code.
                webSocket.close(1000, "client close");
                webSocket = null;
            }
        }
    }

    @Override
    public GuiControlRequest createRequest() {
        return GuiControlRequest.create();
    }

    @Override
    public void send(GuiControlRequest request, IGuiControlCallback callback) {
        // The checks for null, authentication and validation run before any shared state is
        // touched, so a rejected call never disturbs the request that is active; each failure has
        // its own code: -1003, -1002, -1004.
        if (request == null) {
            notifyError(callback, -1003, "request is null");
            return;
        }

        if (!SdkManager.getInstance().getConfigStore().hasAuthentication()) {
            notifyError(callback, -1002, "Not Authentication");
            return;
        }

        String validateError = validateRequest(request);
        if (!TextUtils.isEmpty(validateError)) {
            notifyError(callback, -1004, validateError);
            return;
        }

        synchronized (wsLock) {
            // One request at a time: a second send before the first one's reply arrives gets
            // -1007, and its callback is not stored.
            if (requestInFlight || pendingRequest != null) {
                notifyError(callback, -1007, "gui request busy, wait for current response");
                return;
            }
            currentCallback = callback;
            pendingRequest = request;

            // Reuses the open socket; sendPendingRequest takes wsLock again, which works because
            // Java monitors are reentrant.
            if (webSocket != null && isOpen) {
                sendPendingRequest();
                return;
            }
        }

        // Runs outside the lock because loading auth and opening the socket are asynchronous; the
        // request stays pending until onOpen sends it.
        connect(callback);
    }

    @Override
    public void start(String instruction, String appointApp,
                      List<GuiAppInfo> appList, IGuiControlCallback callback) {
        send(GuiControlRequest.start(instruction, appointApp, appList), callback);
    }

    @Override
    public void start(String instruction, String appointApp,
                      String screenshotUrl, String imageFormat,
                      List<GuiAppInfo> appList, IGuiControlCallback callback) {
        send(GuiControlRequest.startWithImage(instruction, appointApp, screenshotUrl, imageFormat, appList), callback);
    }

    @Override
    public void next(String instruction, IGuiControlCallback callback) {
        sendNext(instruction, null, null, callback);
    }

    @Override
    public void next(String instruction, String appointApp, IGuiControlCallback callback) {
        sendNext(instruction, appointApp, null, callback);
    }

    @Override
    public void next(String instruction, String appointApp,
                     String screenshotUrl, IGuiControlCallback callback) {
        sendNextWithImage(instruction, appointApp, screenshotUrl, null, null, callback);
    }

    @Override
    public void next(String instruction, String appointApp,
                     String screenshotUrl, String imageFormat,
                     IGuiControlCallback callback) {
        sendNextWithImage(instruction, appointApp, screenshotUrl, imageFormat, null, callback);
    }

    @Override
    public void next(String instruction, String appointApp,
                     String screenshotUrl, String imageFormat,
                     List<GuiAppInfo> appList, IGuiControlCallback callback) {
        sendNextWithImage(instruction, appointApp, screenshotUrl, imageFormat, appList, callback);
    }

    @Override
    public void next(String instruction, String appointApp, List<GuiAppInfo> appList, IGuiControlCallback callback) {
        sendNext(instruction, appointApp, appList, callback);
    }

    @Override
    public void reset(IGuiControlCallback callback) {
        send(GuiControlRequest.reset(), callback);
    }

    private void sendNext(String instruction, String appointApp,
                          List<GuiAppInfo> appList, IGuiControlCallback callback) {
        send(GuiControlRequest.next(instruction, appointApp, appList), callback);
    }

    private void sendNextWithImage(String instruction, String appointApp,
                                   String screenshotUrl, String imageFormat,
                                   List<GuiAppInfo> appList, IGuiControlCallback callback) {
        send(GuiControlRequest.nextWithImage(instruction, appointApp, screenshotUrl, imageFormat, appList), callback);
    }

    private void connect(IGuiControlCallback callback) {
        Context context = appContext != null ? appContext : SdkManager.getInstance().getContext();
        AuthInfoManager.getAuthInfo(context, new IAuthInfoGetCallback() {
            @Override
            public void onAuthInfoLoad(AuthInfoRes authInfoRes) {
                // A null result is treated like a load failure: clearBusyState frees the busy slot
                // so the caller can retry, then -1002 is reported.
                if (authInfoRes == null) {
                    clearBusyState();
                    notifyError(callback, -1002, "authentication error");
                    return;
                }
                // Kept for onFailure, which hands it to handleUnauthorized.
                authInfo = authInfoRes;
                openWebSocket(authInfoRes, callback);
            }

            @Override
            public void onLoadFailed() {
                clearBusyState();
                notifyError(callback, -1002, "authentication error");
            }
        });
    }

    private void openWebSocket(AuthInfoRes authInfoRes, IGuiControlCallback callback) {
        String url = NetworkConstants.getGuiControlWebSocketUrl();
        // safe turns null auth fields into empty strings, because OkHttp's addHeader rejects null
        // values.
        Request.Builder builder = new Request.Builder()
                .url(url)
                .addHeader("appId", safe(authInfoRes.getAppId()))
                .addHeader("token", safe(authInfoRes.getToken()))
                .addHeader("productKey", safe(authInfoRes.getProductKey()))
                .addHeader("deviceName", safe(authInfoRes.getDeviceName()))
                .addHeader("timestamp", safe(AliAgentImpl.sGetSignTimestamp))
                .addHeader("sign", safe(authInfoRes.getBusinessSign()))
                .addHeader("signMethod", "hmacsha256");
        StarburstConfigImpl.applyDebugHeaders(builder, "gui_control");
        Request request = builder.build();

        LogUtils.debug(TAG, "open gui ws: " + url);
        // Derived from the shared client so its settings carry over, with only the ping interval
        // added for this socket.
        OkHttpClient client = OkHttpUtils.getInstance().getOkHttpClient().newBuilder()
                .pingInterval(WS_PING_INTERVAL_SECONDS, TimeUnit.SECONDS)
                .build();
        // The generation is taken before the socket exists, so a close or a newer connect that
        // comes later makes this listener's events stale.
        final int generation;
        synchronized (wsLock) {
            generation = ++connectGeneration;
        }
        client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                synchronized (wsLock) {
                    // A socket that opens after close or a newer connect is shut at once instead
                    // of being adopted.
                    if (generation != connectGeneration) {
                        ws.close(1000, "client close");
                        return;
                    }
                    webSocket = ws;
                    isOpen = true;
                }
                if (callback != null) {
                    callback.onOpen();
                }
                // Sends whatever is pending; if close cleared it meanwhile, sendPendingRequest
                // returns without sending.
                sendPendingRequest();
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                LogUtils.debug(TAG, "gui ws onMessage: " + text);
                // parseResponse never returns null, so response can be used below without a check.
                GuiControlResponse response = parseResponse(text);
                IGuiControlCallback activeCallback = currentCallback;
                synchronized (wsLock) {
                    // Any text message clears the busy flag, so the next send is accepted right
                    // after a reply arrives.
                    requestInFlight = false;
                }
                if (activeCallback != null) {
                    activeCallback.onResponse(response);
                    // The caller gets onResponse for every message and, in addition, onError for
                    // any code other than 200, including -1006 when the text could not be parsed.
                    if (response.getCode() != 200) {
                        activeCallback.onError(response.getCode(), response.getMsg());
                    }
                }
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                // Clears pendingRequest but leaves currentCallback in place, so the error below
                // reaches the caller and a later send opens a new socket.
                synchronized (wsLock) {
                    if (generation != connectGeneration) {
                        return;
                    }
                    isOpen = false;
                    requestInFlight = false;
                    pendingRequest = null;
                    webSocket = null;
                }
                Context context = appContext != null ? appContext : SdkManager.getInstance().getContext();
                // The throwable and HTTP response go to handleUnauthorized together with the
                // stored auth info before the caller hears of the failure.
                AuthInfoManager.handleUnauthorized(context, authInfo, t, response);
                notifyError(currentCallback, -1001,
                        t == null ? "ws failure" : t.getMessage());
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                synchronized (wsLock) {
                    if (generation != connectGeneration) {
                        return;
                    }
                    // Unlike onFailure, pendingRequest and currentCallback are left as they are
                    // here; the caller only gets onClosed with the server's code and reason.
                    isOpen = false;
                    requestInFlight = false;
                    webSocket = null;
                }
                IGuiControlCallback activeCallback = currentCallback;
                if (activeCallback != null) {
                    activeCallback.onClosed(code, reason);
                }
            }
        });
    }

    private void sendPendingRequest() {
        // Read and serialized outside the lock so JSON building does not hold it; the socket state
        // is checked again under the lock below.
        GuiControlRequest request = pendingRequest;
        if (request == null) {
            return;
        }
        String json = buildRequestJson(request);
        synchronized (wsLock) {
            if (webSocket == null || !isOpen) {
                return;
            }
            // The file is written before the frame is enqueued, and only when the config enables
            // it and the image type is base64.
            saveBase64RequestIfNeeded(request, json);
            LogUtils.debug(TAG, "gui ws send: " + buildSafeRequestLog(request, json));
            // A false return means OkHttp did not enqueue the frame. The socket is dropped and
            // pendingRequest cleared, so the next send opens a new socket.
            if (!webSocket.send(json)) {
                requestInFlight = false;
                isOpen = false;
                webSocket = null;
                connectGeneration++;
                if (pendingRequest == request) {
                    pendingRequest = null;
                }
                notifyError(currentCallback, -1005, "ws send failed");
                return;
            }
            // The identity check clears pendingRequest only if it is still the request that was
            // sent, not one recorded by another thread in between.
            if (pendingRequest == request) {
                requestInFlight = true;
                pendingRequest = null;
            }
        }
    }

    private String buildRequestJson(GuiControlRequest request) {
        // Gson's own fields come first, so a request field wins over a parameter or config value
        // with the same key; for example, if parameters hold device "a" and the config holds
        // device "b", the JSON gets "a".
        JsonObject json = gson.toJsonTree(request).getAsJsonObject();
        applyRequestParameters(json, request);
        GuiControlConfig config = guiControlConfig;
        if (config != null) {
            applyGuiControlConfig(json, config);
        }
        return gson.toJson(json);
    }

    private void applyRequestParameters(JsonObject json, GuiControlRequest request) {
        Map<String, Object> parameters = request.getParameters();
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            String key = entry.getKey();
            // Entries with an empty key, a null value or a key already present are skipped, so
            // parameters only add keys and never replace any.
            if (TextUtils.isEmpty(key) || entry.getValue() == null || json.has(key)) {
                continue;
            }
            json.add(key, gson.toJsonTree(entry.getValue()));
        }
    }

    private void applyGuiControlConfig(JsonObject json, GuiControlConfig config) {
        // device and maxRound are filled from the config only when neither the request nor its
        // parameters supplied them.
        if (!json.has("device") && !TextUtils.isEmpty(config.getDevice())) {
            json.addProperty("device", config.getDevice());
        }
        if (!json.has("maxRound") && config.getMaxRound() != null) {
            json.addProperty("maxRound", config.getMaxRound());
        }

        Map<String, Object> extraParams = config.getExtraParams();
        for (Map.Entry<String, Object> entry : extraParams.entrySet()) {
            String key = entry.getKey();
            if (TextUtils.isEmpty(key) || entry.getValue() == null || json.has(key)) {
                continue;
            }
            json.add(key, gson.toJsonTree(entry.getValue()));
        }
    }

    private void saveBase64RequestIfNeeded(GuiControlRequest request, String json) {
        GuiControlConfig config = guiControlConfig;
        if (config == null || !config.isSaveBase64RequestEnabled()) {
            return;
        }
        if (request == null || !"base64".equals(request.getImageType())) {
            return;
        }
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            // Millisecond precision in the file name keeps saves within the same second from
            // reusing a name.
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
            File dir = new File(AiAgentSdk.getInstance().getSdkPath(), "gui_control/request");
            // If the directory cannot be made, the save is skipped with a log line and the send
            // still goes ahead.
            if (!dir.exists() && !dir.mkdirs()) {
                LogUtils.debug(TAG, "save gui base64 request failed: mkdirs " + dir.getAbsolutePath());
                return;
            }
            File file = new File(dir, "gui_control_base64_request_" + timestamp + ".json");
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(json.getBytes(StandardCharsets.UTF_8));
                fos.flush();
            }
            LogUtils.debug(TAG, "save gui base64 request: " + file.getAbsolutePath());
        } catch (Throwable e) {
            LogUtils.debug(TAG, "save gui base64 request failed: " + e.getMessage());
        }
    }

    private String validateRequest(GuiControlRequest request) {
        // Returns null when the request is valid, otherwise the first problem found, checked in
        // this order: empty type, start without an instruction, start or next without an image;
        // other types such as reset need no image.
        String type = request.getType();
        if (TextUtils.isEmpty(type)) {
            return "type is empty";
        }
        if ("start".equals(type)
                && TextUtils.isEmpty(request.getInstruction())) {
            return "instruction is required when type=start";
        }
        if (("start".equals(type)
                || "next".equals(type))
                && !hasImagePayload(request)) {
            return "image is required when type=" + type;
        }
        return null;
    }

    private boolean hasImagePayload(GuiControlRequest request) {
        if (request == null) {
            return false;
        }
        // imageType "http" needs image data or a screenshot URL; "base64" needs both a format and
        // data; any other value, or null, needs either a URL or data. For example, base64 with
        // data but no format fails, and send reports "image is required when type=next".
        if ("http".equals(request.getImageType())) {
            return !TextUtils.isEmpty(request.getImageData()) || !TextUtils.isEmpty(request.getScreenshotUrl());
        }
        if ("base64".equals(request.getImageType())) {
            return !TextUtils.isEmpty(request.getImageFormat()) && !TextUtils.isEmpty(request.getImageData());
        }
        return !TextUtils.isEmpty(request.getScreenshotUrl()) || !TextUtils.isEmpty(request.getImageData());
    }

    private GuiControlResponse parseResponse(String text) {
        GuiControlResponse response;
        try {
            // Gson returns null for empty input, and that case is turned into a -1006 response
            // just as a parse exception is.
            response = gson.fromJson(text, GuiControlResponse.class);
            if (response == null) {
                response = new GuiControlResponse();
                response.setCode(-1006);
                response.setMsg("response is null");
            }
        } catch (Throwable e) {
            response = new GuiControlResponse();
            response.setCode(-1006);
            response.setMsg("parse response error: " + e.getMessage());
        }
        // Runs even after a parse failure, so fields from valid JSON can still be set on the -1006
        // response; the raw text is always attached.
        normalizeGuiControlResponse(response, text);
        response.setRaw(text);
        return response;
    }

    private void clearBusyState() {
        // Frees the busy slot and drops the callback, but leaves the socket and the generation
        // alone.
        synchronized (wsLock) {
            requestInFlight = false;
            pendingRequest = null;
            currentCallback = null;
        }
    }

    private void notifyError(IGuiControlCallback callback, int code, String msg) {
        if (callback != null) {
            callback.onError(code, msg);
        }
    }

    private void normalizeGuiControlResponse(GuiControlResponse target, String source) {
        if (target == null || TextUtils.isEmpty(source)) {
            return;
        }
        try {
            // Parses the raw text a second time to copy four fields that may arrive under
            // PascalCase or camelCase keys; text that is not a JSON object only logs, and the Gson
            // result is kept as it is.
            JsonObject root = JsonParser.parseString(source).getAsJsonObject();
            applyGuiControlPayload(target, root);
        } catch (Throwable e) {
            LogUtils.debug(TAG, "normalize gui response failed: " + e.getMessage());
        }
    }

    private void applyGuiControlPayload(GuiControlResponse target, JsonObject root) {
        if (target == null || root == null) {
            return;
        }
        // The PascalCase key is tried first, so it wins when both spellings are present; a missing
        // or null key leaves the existing value unchanged.
        String action = getString(root, "Action", "action");
        if (action != null) {
            target.setAction(action);
        }
        String summary = getString(root, "Summary", "summary");
        if (summary != null) {
            target.setSummary(summary);
        }
        Boolean needUserConfirm = getBoolean(root, "NeedUserConfirm", "needUserConfirm");
        if (needUserConfirm != null) {
            target.setNeedUserConfirm(needUserConfirm);
        }
        String interruptReason = getString(root, "InterruptReason", "interruptReason");
        if (interruptReason != null) {
            target.setInterruptReason(interruptReason);
        }
    }

    private String getString(JsonObject root, String... keys) {
        for (String key : keys) {
            // Returns the first key that is present and not JSON null; getAsString throws on an
            // object or array, and normalizeGuiControlResponse's catch then skips the fields not
            // yet copied.
            if (root.has(key) && !root.get(key).isJsonNull()) {
                return root.get(key).getAsString();
            }
        }
        return null;
    }

    private Boolean getBoolean(JsonObject root, String... keys) {
        for (String key : keys) {
            if (root.has(key) && !root.get(key).isJsonNull()) {
                return root.get(key).getAsBoolean();
            }
        }
        return null;
    }

    private String buildSafeConfigLog() {
        GuiControlConfig config = guiControlConfig;
        if (config == null) {
            return "{}";
        }
        // Logs only the device, maxRound and the count of extra params, never their values.
        return "{device=" + safe(config.getDevice())
                + ", maxRound=" + config.getMaxRound()
                + ", extraParamsSize=" + config.getExtraParams().size() + "}";
    }

    private String buildSafeRequestLog(GuiControlRequest request, String json) {
        if (request == null) {
            return "";
        }
        String screenshotUrl = request.getScreenshotUrl();
        String safeScreenshotUrl;
        String prefix1 = "data:image/";
        // A screenshot URL is logged four ways: empty; a data URL shown only up to its comma; any
        // base64 image type fully hidden; a plain URL cut to LOG_TEXT_LIMIT.
        boolean isBase64File = TextUtils.isEmpty(screenshotUrl) ? false : screenshotUrl.startsWith(prefix1);
        if (TextUtils.isEmpty(screenshotUrl)) {
            safeScreenshotUrl = "";
        } else if (isBase64File) {
            int commaIndex = screenshotUrl.indexOf(',');
            // With no comma, a fixed placeholder header is used; for example,
            // "data:image/png;base64,AAAA" logs as "data:image/png;base64,<omitted, length=26>".
            prefix1 = commaIndex >= 0 ? screenshotUrl.substring(0, commaIndex + 1) : "data:image/...;base64,";
            safeScreenshotUrl = prefix1 + "<omitted, length=" + screenshotUrl.length() + ">";
        } else if ("base64".equals(request.getImageType())) {
            safeScreenshotUrl = "<base64 omitted, length=" + screenshotUrl.length() + ">";
        } else if (screenshotUrl.length() > LOG_TEXT_LIMIT) {
            safeScreenshotUrl = screenshotUrl.substring(0, LOG_TEXT_LIMIT)
                    + "...<omitted, length=" + screenshotUrl.length() + ">";
        } else {
            safeScreenshotUrl = screenshotUrl;
        }

        return "{type=" + request.getType()
                + ", instruction=" + safeLimit(request.getInstruction())
                + ", additionalInfo=" + safeLimit(request.getAdditionalInfo())
                + ", additionalInstruction=" + safeLimit(request.getAdditionalInstruction())
                + ", imageType=" + request.getImageType()
                + ", imageFormat=" + request.getImageFormat()
                + ", screenshotUrl=" + safeScreenshotUrl
                + ", appListSize=" + (request.getAppList() == null ? 0 : request.getAppList().size())
                + ", parameterSize=" + request.getParameters().size()
                + ", guiConfig=" + buildSafeConfigLog()
                + ", rawJsonLength=" + (json == null ? 0 : json.length())
                + "}";
    }

    private String safeLimit(String text) {
        // Null or empty text becomes "", and text of up to 512 characters stays whole; a
        // 1000-character instruction logs 512 characters plus "...<omitted, length=1000>".
        if (TextUtils.isEmpty(text) || text.length() <= LOG_TEXT_LIMIT) {
            return safe(text);
        }
        return text.substring(0, LOG_TEXT_LIMIT) + "...<omitted, length=" + text.length() + ">";
    }

    private String safe(String text) {
        return text == null ? "" : text;
    }
}
