/*
 * Network and upload settings copied field by field from a Builder into one object, including the
 * HTTP service, callback, encryptor, header JSON, filter lists and feature switches.
 */
package app.apm.core;

import com.bytedance.apm.impl.net.UserHttpServiceImpl;

import http.HttpCallback;

import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

public final class NetworkConfig {
    public final HttpCallback callback;
    public final UserHttpServiceImpl httpService;
    public final boolean enableLogs;
    public final boolean enableDebug;
    public final JSONObject headerJson;
    public final boolean enableEncrypt;
    /**
     * The three lists are non-final, so they can be replaced after construction while the other
     * fields cannot.
     */
    public List<String> allowList;
    public final boolean enableTrace;
    public final HashSet skipSet;
    public List<String> blockList;
    public final ByteEncryptor encryptor;
    public List<String> ignoreList;
    public final boolean enableNetwork;
    public final boolean enableSample;
    public final boolean enableUpload;
    public final long maxSize;
    public final long timeoutMs;

    /**
     * References are assigned, not copied, so the lists, the set and the header JSON stay shared
     * with the builder; a new builder field needs its own line here or it never reaches the
     * config.
     */
    public NetworkConfig(Builder builder) {
        this.headerJson = builder.headerJson;
        this.callback = builder.callback;
        this.allowList = builder.allowList;
        this.httpService = builder.httpService;
        this.enableEncrypt = builder.enableEncrypt;
        this.enableDebug = builder.enableDebug;
        this.enableTrace = builder.enableTrace;
        this.timeoutMs = builder.timeoutMs;
        this.enableLogs = builder.enableLogs;
        this.skipSet = builder.skipSet;
        this.blockList = builder.blockList;
        this.ignoreList = builder.ignoreList;
        this.maxSize = builder.maxSize;
        this.encryptor = builder.encryptor;
        this.enableNetwork = builder.enableNetwork;
        this.enableSample = builder.enableSample;
        this.enableUpload = builder.enableUpload;
    }

    /**
     * Unset fields keep Java defaults of false, 0 and null, so an unset maxSize or timeoutMs is 0.
     */
    public static final class Builder {
        public boolean enableEncrypt;
        public boolean enableDebug;
        public boolean enableNetwork;
        public boolean enableSample;
        public boolean enableUpload;
        public List<String> allowList;
        public boolean enableTrace;
        public HashSet skipSet;
        public List<String> blockList;
        public List<String> ignoreList;
        public ByteEncryptor encryptor;
        public long timeoutMs;
        public UserHttpServiceImpl httpService;
        public boolean enableLogs;
        public long maxSize;
        public HttpCallback callback;
        public JSONObject headerJson;
    }
}
