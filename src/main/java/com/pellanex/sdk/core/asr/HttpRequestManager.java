/*
 * Streams text jobs (summary, translation and travel-info extraction) to an LLM endpoint over
 * server-sent events and relays each event to an ISplitRequestCallback. Each public entry point
 * picks a callback and runs its own checks. It then loads auth info asynchronously, builds a
 * signed JSON POST and passes it to doRequest, which opens the stream. One stream is live at a
 * time. Each doRequest takes a new sequence number, cancels the previous source, and the listener
 * drops any callback whose sequence is no longer activeSeq. cancelRequest records the active
 * sequence so the resulting failure surfaces as onClose instead of onError. init must run first so
 * the client and context are set.
 */
package com.pellanex.sdk.core.asr;

import android.content.Context;
import android.text.TextUtils;

import com.pellanex.sdk.api.ISplitRequestCallback;
import com.pellanex.sdk.business.BusinessLogger;
import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.core.auth.AliAgentImpl;
import com.pellanex.sdk.core.auth.AuthInfoManager;
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback;
import com.pellanex.sdk.core.device.bt.ConnectedDeviceManager;
import com.pellanex.sdk.core.feature.TcFeatureDecision;
import com.pellanex.sdk.core.feature.TcFeatureManager;
import com.pellanex.sdk.core.network.NetworkConstants;
import com.pellanex.sdk.req.AsrSse;
import com.pellanex.sdk.req.LanguageType;
import com.pellanex.sdk.resp.AuthInfoRes;
import com.pellanex.sdk.utils.JsonUtils;
import com.pellanex.sdk.utils.LogUtils;
import com.pellanex.sdk.utils.StarburstConfigImpl;
import logs.LogHelper;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.sse.RealEventSource;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestManager {

    /**
     * Media type with an explicit UTF-8 charset, shared by every request body built here.
     */
    private static final MediaType JSON_MEDIA_TYPE =
            MediaType.parse("application/json;charset=utf-8");

    /**
     * Stays null until init runs; doRequest hands it to the event-source factory for every stream.
     */
    private OkHttpClient mOkHttpClient;

    private final String TAG = "HttpRequestManager";

    /**
     * Created on first getInstance call and then reused.
     */
    private static HttpRequestManager instance;

    private Context mContext;

    private ISplitRequestCallback splitRequestCallback;

    /**
     * The stream currently open, if any; doRequest replaces it and cancelRequest clears it.
     */
    private EventSource currentEventSource;

    /**
     * Only ever incremented, so every doRequest call gets a sequence number larger than all
     * earlier ones.
     */
    private final AtomicInteger requestSeq = new AtomicInteger(0);

    /**
     * Sequence of the newest request; listener callbacks compare their own captured seq against
     * it. It is volatile so that callbacks running off the caller's thread see the latest value.
     */
    private volatile int activeSeq;

    /**
     * Highest sequence the caller canceled. For example, if activeSeq is 3 and cancelRequest runs,
     * this becomes 3, and the canceled stream's onFailure sees 3 <= 3, so it reports onClose
     * rather than an error.
     */
    private volatile int userCanceledSeq;

    /**
     * Auth info from the most recent successful load; the 401 branch in onFailure passes it to
     * tokenError.
     */
    private AuthInfoRes authInfoRes;

    public HttpRequestManager() {

    }

    /**
     * The token, ids and business sign all come from the auth info. The timestamp is read from
     * AliAgentImpl's static field, so it is whatever value that field holds at build time.
     */
    private void addCommonHeaders(Request.Builder builder, AuthInfoRes authInfoRes) {
        builder.addHeader("appId", authInfoRes.getAppId()).addHeader("token", authInfoRes.getToken())
                .addHeader("productKey", authInfoRes.getProductKey())
                .addHeader("deviceName", authInfoRes.getDeviceName())
                .addHeader("timestamp", AliAgentImpl.sGetSignTimestamp)
                .addHeader("sign", authInfoRes.getBusinessSign()).addHeader("Content-Type", "application/json")
                .addHeader("signMethod", "hmacsha256");
    }

    /**
     * Looks up the static RequestBody.create overload by reflection. It tries the (String,
     * MediaType) order first and falls back to (MediaType, String) only when that method does not
     * exist. Any other reflection failure is rethrown as a RuntimeException.
     */
    private RequestBody createRequestBodyCompat(MediaType mediaType, String content) {
        try {
            LogUtils.debug(TAG, "RequestBody.create for OkHttp 5.x");
            Method createMethod = RequestBody.class.getMethod("create", String.class, MediaType.class);
            return (RequestBody) createMethod.invoke(null, content, mediaType);
        } catch (NoSuchMethodException e) {
            LogUtils.debug(TAG, "Exception RequestBody.create change to OkHttp 4.x");
            try {
                Method createMethod = RequestBody.class.getMethod("create", MediaType.class, String.class);
                return (RequestBody) createMethod.invoke(null, mediaType, content);
            } catch (Exception ex) {
                throw new RuntimeException("RequestBody.create failed", ex);
            }
        } catch (Exception e) {
            throw new RuntimeException("RequestBody.create failed", e);
        }
    }

    /**
     * Synchronized so that taking a sequence number and swapping currentEventSource happen as one
     * step when two requests start at once.
     */
    private synchronized void doRequest(Request request, ISplitRequestCallback callback) {
        final int seq = requestSeq.incrementAndGet();
        // Advanced before the old source is canceled, so any callback that the cancel triggers on
        // the old listener already fails the seq check and is dropped.
        activeSeq = seq;
        if (currentEventSource != null) {
            currentEventSource.cancel();
            currentEventSource = null;
        }
        // Callbacks of a superseded request (seq != activeSeq) are ignored
        currentEventSource = newSseConnectionCompat(mOkHttpClient, request, new EventSourceListener() {
            @Override
            public void onClosed(EventSource eventSource) {
                // Each listener callback first drops events from a stream that a newer doRequest
                // has replaced.
                if (seq != activeSeq) {
                    return;
                }
                LogUtils.infoForced(TAG, "speech.textTranslate.sse closed");
                LogUtils.debug(TAG, "onClosed--");
                if (callback != null) {
                    callback.onClose();
                }
            }

            @Override
            public void onEvent(EventSource eventSource, String id, String type, String payload) {
                if (seq != activeSeq) {
                    return;
                }
                BusinessLogger.log("onEvent--", payload, TAG);
                if (callback != null) {
                    // Every event payload is parsed into an AsrSse and passed on one at a time, so
                    // a callback may receive many results for a single request.
                    AsrSse parseObject = JsonUtils.parseJsonObject(AsrSse.class, payload);
                    callback.onResult(parseObject);
                }
            }

            @Override
            public void onFailure(EventSource eventSource, Throwable t, Response response) {
                if (seq != activeSeq) {
                    return;
                }
                // A failure caused by cancelRequest reaches this point because cancel leaves
                // activeSeq unchanged. Here it is turned into a normal close.
                if (seq <= userCanceledSeq) {
                    LogUtils.infoForced(TAG, "speech.textTranslate.sse canceled");
                    LogUtils.debug(TAG, "onFailure: canceled");
                    if (callback != null) {
                        callback.onClose();
                    }
                    return;
                }
                // A failure message containing "401" triggers AuthInfoManager.tokenError with the
                // stored auth info. Execution still continues below, so the callback also receives
                // onError.
                if (t != null && !TextUtils.isEmpty(t.getMessage()) && t.getMessage().contains("401")) {
                    AuthInfoManager.tokenError(ConnectedDeviceManager.getInstance().getMasterDevice(), mContext, authInfoRes);
                } else {
                    String tmpMsg = t != null ? t.getMessage() : "null";
                    LogHelper.appendAndLog(new StringBuilder("onFailure: t = "), tmpMsg, TAG);
                }
                // If the response body cannot be read, the IOException is swallowed and str stays
                // null, so the error text falls back to "request fail".
                String str = null;
                if (response != null && response.body() != null) {
                    try {
                        str = response.body().string();
                    } catch (IOException e) { }
                }

                if (callback != null) {
                    // Every stream failure that was not user-canceled is reported with code 10001,
                    // the same code the auth-load failure uses.
                    callback.onError(10001,
                            TextUtils.isEmpty(str) ? "request fail" : str);
                }
                LogUtils.infoForced(TAG, "speech.textTranslate.sse failed: " + (TextUtils.isEmpty(str) ? "request fail" : str));
                LogHelper.appendAndLog(new StringBuilder("onFailure--"),
                        TextUtils.isEmpty(str) ? "request fail" : str, TAG);
            }

            @Override
            public void onOpen(EventSource eventSource, Response response) {
                if (seq != activeSeq) {
                    return;
                }
                LogUtils.infoForced(TAG, "speech.textTranslate.sse open");
                LogUtils.debug(TAG, "onOpen--");
            }
        });
    }

    /**
     * Creates the instance on first use. The public constructor still allows separate instances,
     * each with its own stream and sequence state.
     */
    public static HttpRequestManager getInstance() {
        if (instance == null) {
            instance = new HttpRequestManager();
        }
        return instance;
    }

    /**
     * When okhttp3.sse.EventSources is present, the stream is created through its factory.
     * Otherwise a RealEventSource is constructed reflectively and connected to the client. Both
     * paths wrap reflection errors in a RuntimeException.
     */
    private EventSource newSseConnectionCompat(OkHttpClient client, Request request, EventSourceListener listener) {
        try {
            Class<?> factoryClass = Class.forName("okhttp3.sse.EventSources");
            Method createFactoryMethod = factoryClass.getMethod("createFactory", OkHttpClient.class);
            Object factory = createFactoryMethod.invoke(null, client);

            Method newEventSourceMethod = EventSource.Factory.class.getMethod("newEventSource", Request.class, EventSourceListener.class);
            return (EventSource) newEventSourceMethod.invoke(factory, request, listener);
        } catch (ClassNotFoundException e) {
            try {
                Constructor<?> constructor = RealEventSource.class.getConstructor(Request.class, EventSourceListener.class);
                RealEventSource source = (RealEventSource) constructor.newInstance(request, listener);

                Method connectMethod = RealEventSource.class.getMethod("connect", OkHttpClient.class);
                connectMethod.invoke(source, client);

                return source;
            } catch (Exception ex) {
                throw new RuntimeException("SSE init failed for OkHttp 4.x", ex);
            }
        } catch (Exception e) {
            throw new RuntimeException("SSE init failed", e);
        }
    }

    public void cancelRequest() {
        // Math.max keeps the canceled mark from moving backwards. activeSeq is not touched, so the
        // stream's failure callback still passes the stale check and lands in the canceled branch.
        userCanceledSeq = Math.max(userCanceledSeq, activeSeq);
        if (currentEventSource != null) {
            currentEventSource.cancel();
            currentEventSource = null;
        }
    }

    /**
     * Must be called before any request, since the auth load uses mContext and doRequest uses
     * mOkHttpClient.
     */
    public void init(Context context) {
        mContext = context;
        mOkHttpClient = OkHttpUtils.getInstance().getOkHttpClient();
    }

    /**
     * Default callback, used by the request methods whenever they are given null.
     */
    public void setSplitRequestCallback(ISplitRequestCallback callback) {
        splitRequestCallback = callback;
    }

    /**
     * A null callback falls back to the stored one, and a non-null one replaces it for later
     * calls. Empty text fails at once with 1004, and a failed auth load with 10001.
     */
    public void summerBytextWithSplit(final String text, final ISplitRequestCallback callback) {
        // A non-null callback also becomes the new default for later calls that pass null. A null
        // one leaves the stored default in use.
        final ISplitRequestCallback finalCallback = callback == null ? splitRequestCallback : callback;
        splitRequestCallback = finalCallback;
        if (TextUtils.isEmpty(text)) {
            if (finalCallback != null) {
                finalCallback.onError(1004, "Text can't be empty!");
            }
            return;
        }
        // The request is built only after auth info loads, so this method returns before any
        // network call starts.
        AuthInfoManager.getAuthInfo(mContext, new IAuthInfoGetCallback() {
            @Override
            public void onAuthInfoLoad(AuthInfoRes authInfoRes) {
                HttpRequestManager.this.authInfoRes = authInfoRes;
                String targetUrl = NetworkConstants.getLlmStreamUrl();
                LogUtils.debug(TAG, "targetUrl ==> " + targetUrl);
                JSONObject json = new JSONObject();
                // If the JSON build throws, the stack trace is printed and the empty string is
                // posted as the body.
                String jsonStr = "";
                try {
                    json.put("text", text);
                    json.put("scene", "summary");
                    jsonStr = json.toString();
                    LogUtils.debug(TAG, "requestbody--" + jsonStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RequestBody body = HttpRequestManager.this.createRequestBodyCompat(JSON_MEDIA_TYPE, jsonStr);
                Request.Builder builder = new Request.Builder().url(targetUrl);
                HttpRequestManager.this.addCommonHeaders(builder, authInfoRes);
                StarburstConfigImpl.applyDebugHeaders(builder, "llm_stream");
                builder.post(body);
                // Starting this request cancels any stream that is still running, including one
                // started by a different entry point.
                HttpRequestManager.this.doRequest(builder.build(), finalCallback);
            }

            @Override
            public void onLoadFailed() {
                LogUtils.debug(TAG, "AuthInfo load failed");
                if (finalCallback != null) {
                    finalCallback.onError(10001, "auth info load failed");
                }
            }
        });
    }

    /**
     * Before any network work, this checks for empty text and then checks both the source and
     * target languages against the "feature_text_translate" gate, in that order. The first failing
     * check reports its own code through onError and stops.
     */
    public void translateBytextWithSplit(final String text, final LanguageType language, final LanguageType targetLanguage, final ISplitRequestCallback callback) {
        final ISplitRequestCallback finalCallback = callback == null ? splitRequestCallback : callback;
        splitRequestCallback = finalCallback;
        // Logs only the text length and language codes, not the text itself; null inputs log as 0
        // or null.
        LogUtils.infoForced(TAG, "speech.textTranslate.sse prepare: textLen=" + (text == null ? 0 : text.length())
                + ", from=" + (language == null ? null : language.getLanguage())
                + ", to=" + (targetLanguage == null ? null : targetLanguage.getLanguage()));
        if (TextUtils.isEmpty(text)) {
            LogUtils.infoForced(TAG, "speech.textTranslate.sse failed: text is null");
            if (finalCallback != null) {
                finalCallback.onError(1004, "text is null");
            }
            return;
        }
        // A null source language is passed to the gate as null, and the gate's decision alone
        // determines whether the call continues.
        TcFeatureDecision sourceDecision = TcFeatureManager.getInstance().checkFeatureLanguage(
                "feature_text_translate",
                language == null ? null : language.getLanguage());
        if (!sourceDecision.isAllowed()) {
            LogUtils.infoForced(TAG, "speech.textTranslate.sse blocked: code=" + sourceDecision.getCode() + ", msg=" + sourceDecision.getMessage());
            if (finalCallback != null) {
                finalCallback.onError(sourceDecision.getCode(), sourceDecision.getMessage());
            }
            return;
        }
        // The target is checked only after the source passes, so a call with both languages
        // blocked reports the source decision.
        TcFeatureDecision targetDecision = TcFeatureManager.getInstance().checkFeatureLanguage(
                "feature_text_translate",
                targetLanguage == null ? null : targetLanguage.getLanguage());
        if (!targetDecision.isAllowed()) {
            LogUtils.infoForced(TAG, "speech.textTranslate.sse blocked: code=" + targetDecision.getCode() + ", msg=" + targetDecision.getMessage());
            if (finalCallback != null) {
                finalCallback.onError(targetDecision.getCode(), targetDecision.getMessage());
            }
            return;
        }
        AuthInfoManager.getAuthInfo(mContext, new IAuthInfoGetCallback() {
            @Override
            public void onAuthInfoLoad(AuthInfoRes authInfoRes) {
                HttpRequestManager.this.authInfoRes = authInfoRes;
                String targetUrl = NetworkConstants.getLlmStreamUrl();
                LogUtils.debug(TAG, "targetUrl ==> " + targetUrl);
                JSONObject json = new JSONObject();
                String jsonStr = "";
                try {
                    json.put("text", text);
                    // Unlike the summary body, this one nests a translateParam object holding both
                    // language codes.
                    json.put("scene", "translate");
                    JSONObject translateParam = new JSONObject();
                    translateParam.put("language", language.getLanguage());
                    translateParam.put("targetLanguage", targetLanguage.getLanguage());
                    json.put("translateParam", translateParam);

                    jsonStr = json.toString();
                    LogUtils.debug(TAG, "requestbody--" + jsonStr);

                } catch (JSONException e) {
                    // Here a JSON failure is rethrown unchecked on the auth callback's thread,
                    // whereas the summary and extraction paths only print it.
                    throw new RuntimeException(e);
                }
                RequestBody body = HttpRequestManager.this.createRequestBodyCompat(JSON_MEDIA_TYPE, jsonStr);
                Request.Builder builder = new Request.Builder().url(targetUrl);
                HttpRequestManager.this.addCommonHeaders(builder, authInfoRes);
                StarburstConfigImpl.applyDebugHeaders(builder, "llm_stream");
                builder.post(body);
                HttpRequestManager.this.doRequest(builder.build(), finalCallback);
            }

            @Override
            public void onLoadFailed() {
                LogUtils.infoForced(TAG, "speech.textTranslate.sse failed: auth info load failed");
                LogUtils.debug(TAG, "AuthInfo load failed");
                if (finalCallback != null) {
                    finalCallback.onError(10001, "auth info load failed");
                }
            }
        });
    }

    /**
     * Only the feature gate is checked before the auth load; the text is not validated first.
     */
    public void travelInfoExtractionByTextWithSplit(final String text, final ISplitRequestCallback callback) {
        final ISplitRequestCallback finalCallback = callback == null ? splitRequestCallback : callback;
        splitRequestCallback = finalCallback;
        TcFeatureDecision decision = TcFeatureManager.getInstance().checkFeature("feature_travel_info_extraction");
        if (!decision.isAllowed()) {
            if (finalCallback != null) {
                finalCallback.onError(decision.getCode(), decision.getMessage());
            }
            return;
        }
        AuthInfoManager.getAuthInfo(mContext, new IAuthInfoGetCallback() {
            @Override
            public void onAuthInfoLoad(AuthInfoRes authInfoRes) {
                HttpRequestManager.this.authInfoRes = authInfoRes;
                String targetUrl = NetworkConstants.getLlmStreamUrl();
                LogUtils.debug(TAG, "targetUrl ==> " + targetUrl);
                JSONObject json = new JSONObject();
                String jsonStr = "";
                try {
                    json.put("text", text);
                    // Same body shape as the summary request; only the scene value differs.
                    json.put("scene", "travel_info_extraction");
                    jsonStr = json.toString();
                    LogUtils.debug(TAG, "requestbody--" + jsonStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RequestBody body = HttpRequestManager.this.createRequestBodyCompat(JSON_MEDIA_TYPE, jsonStr);
                Request.Builder builder = new Request.Builder().url(targetUrl);
                HttpRequestManager.this.addCommonHeaders(builder, authInfoRes);
                StarburstConfigImpl.applyDebugHeaders(builder, "llm_stream");
                builder.post(body);
                HttpRequestManager.this.doRequest(builder.build(), finalCallback);
            }

            @Override
            public void onLoadFailed() {
                LogUtils.debug(TAG, "AuthInfo load failed");
                if (finalCallback != null) {
                    finalCallback.onError(10001, "auth info load failed");
                }
            }
        });
    }
}
