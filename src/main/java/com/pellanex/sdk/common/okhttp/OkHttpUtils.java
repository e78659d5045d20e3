/*
 * Holds one process-wide OkHttpClient and the builders that turn a URL, headers and parameters
 * into a RequestCall. get, postString and post each start a Builder of a different kind. build
 * then adds the headers, applies the PPE debug headers if a service was set, and picks the request
 * body by kind. The built RequestCall fetches its client from getInstance only when it runs.
 */
package com.pellanex.sdk.common.okhttp;

import com.pellanex.sdk.common.okhttp.request.RequestCall;
import com.pellanex.sdk.core.auth.AliAgentImpl;
import com.pellanex.sdk.resp.AuthInfoRes;
import com.pellanex.sdk.utils.StarburstConfigImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The SDK's HTTP client: one shared OkHttpClient and request builders for a GET with query
 * parameters, a POST of a string body, and a POST of a form (multipart when it carries a file).
 */
public class OkHttpUtils {
    /**
     * Volatile, so a thread reading it outside the lock in getInstance sees a fully built
     * instance.
     */
    private static volatile OkHttpUtils sInstance;
    private final OkHttpClient okHttpClient;

    private OkHttpUtils(OkHttpClient client) {
        // A null client falls back to a default OkHttpClient.
        okHttpClient = client != null ? client : new OkHttpClient();
    }

    public static OkHttpUtils initClient(OkHttpClient client) {
        synchronized (OkHttpUtils.class) {
            // Each call replaces the current instance, even if one already exists. Calls that run
            // afterwards use the new client, because RequestCall looks up the instance when it
            // executes.
            sInstance = new OkHttpUtils(client);
        }
        return sInstance;
    }

    public static OkHttpUtils getInstance() {
        // Checked a second time inside the lock, so two threads racing here still create only one
        // default instance.
        if (sInstance == null) {
            synchronized (OkHttpUtils.class) {
                if (sInstance == null) {
                    sInstance = new OkHttpUtils(null);
                }
            }
        }
        return sInstance;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public static Builder get() {
        return new Builder("GET");
    }

    public static Builder postString() {
        return new Builder("POST_STRING");
    }

    public static Builder post() {
        return new Builder("POST_FORM");
    }

    public static final class Builder {
        private static final MediaType TEXT_PLAIN = MediaType.parse("text/plain;charset=utf-8");
        private final String kind;
        private String url;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private final Map<String, String> params = new LinkedHashMap<>();
        private final List<Object[]> files = new ArrayList<>();
        private String ppeService;
        private MediaType mediaType;
        private String content;

        Builder(String kind) {
            this.kind = kind;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder addHeader(String name, String value) {
            // A null name or value is dropped without notice. Reusing a name replaces the value
            // but keeps its first position in the order.
            if (name != null && value != null) headers.put(name, value);
            return this;
        }

        /** The sign-in headers that every cloud call carries. */
        public Builder addCommonHeaders(AuthInfoRes authInfo) {
            // Any getter that returns null leaves its header out, through the null check in
            // addHeader. Only timestamp and signMethod have fallbacks.
            addHeader("appId", authInfo.getAppId());
            addHeader("token", authInfo.getToken());
            addHeader("productKey", authInfo.getProductKey());
            addHeader("deviceName", authInfo.getDeviceName());
            addHeader("timestamp", authInfo.getTimestamp() != null ? authInfo.getTimestamp() : AliAgentImpl.sGetSignTimestamp);
            addHeader("sign", authInfo.getBusinessSign());
            addHeader("signMethod", authInfo.getSignMethod() != null ? authInfo.getSignMethod() : AuthInfoRes.DEFAULT_SIGN_METHOD);
            return this;
        }

        /** Adds the debug or PPE headers configured for the service, if any. */
        public Builder addPpeHeadersIfNeeded(String service) {
            // Only records the service here; build applies the headers, after the plain headers.
            ppeService = service;
            return this;
        }

        public Builder addPpeHeadersIfNeeded() {
            // The empty service name still counts as set, because build checks only for null.
            return addPpeHeadersIfNeeded("");
        }

        public Builder mediaType(MediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public Builder addParams(String name, String value) {
            if (name != null && value != null) params.put(name, value);
            return this;
        }

        public Builder addFile(String name, String fileName, File file) {
            // Stored as a name, file name and file, then cast back in that same order in build.
            files.add(new Object[]{name, fileName, file});
            return this;
        }

        public RequestCall build() {
            Request.Builder builder = new Request.Builder();
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.addHeader(header.getKey(), header.getValue());
            }
            if (ppeService != null) {
                // Runs after the plain headers are copied, so the debug headers come later in the
                // header list.
                StarburstConfigImpl.applyDebugHeaders(builder, ppeService);
            }
            if ("GET".equals(kind)) {
                // HttpUrl.get throws on a malformed URL. Parameters are appended to any query the
                // URL already has.
                HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    urlBuilder.addQueryParameter(param.getKey(), param.getValue());
                }
                builder.url(urlBuilder.build()).get();
            } else if ("POST_STRING".equals(kind)) {
                // A missing content gives an empty body, and a missing media type gives text/plain
                // in UTF-8.
                builder.url(url).post(RequestBody.create(content != null ? content : "",
                        mediaType != null ? mediaType : TEXT_PLAIN));
            } else if (files.isEmpty()) {
                FormBody.Builder form = new FormBody.Builder();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    form.add(param.getKey(), param.getValue());
                }
                builder.url(url).post(form.build());
            } else {
                // A form with any file becomes multipart. For example, param a=1 plus one file
                // gives a part a, then a file part.
                MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
                for (Map.Entry<String, String> param : params.entrySet()) {
                    multipart.addFormDataPart(param.getKey(), param.getValue());
                }
                for (Object[] file : files) {
                    multipart.addFormDataPart((String) file[0], (String) file[1],
                            RequestBody.create((File) file[2], MediaType.parse("application/octet-stream")));
                }
                builder.url(url).post(multipart.build());
            }
            // Nothing is sent yet; the request goes out only when the RequestCall is executed.
            return new RequestCall(builder.build());
        }
    }
}
