/*
 * Decides whether the device's bound package allows a feature, optionally for a given language,
 * using a feature list fetched from the server. refresh loads auth info, POSTs productKey and
 * deviceName as JSON, parses the body into TcFeatureResponse, and stores it both in memory and in
 * SharedPrefsStore under a key built from product key and device name. Every read path first calls
 * ensureRestored, which loads the stored JSON once per cache lifetime, then looks features up
 * through an id-to-config map that is rebuilt on demand. A missing list, entry or stored value
 * resolves to allow.
 */
package com.pellanex.sdk.core.feature;

import app.link.SdkManager;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.common.okhttp.callback.Callback;
import com.pellanex.sdk.core.auth.AuthApiImpl;
import com.pellanex.sdk.core.auth.AuthInfoManager;
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback;
import com.pellanex.sdk.core.network.NetworkConstants;
import com.pellanex.sdk.resp.AuthInfoRes;
import com.pellanex.sdk.utils.LogUtils;
import com.pellanex.sdk.utils.SharedPrefsStore;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Feature配置管理（inner）
 * <p>
 * - 内存缓存 + SharedPreferences 磁盘持久化
 * - refresh(...) 成功时：
 * 1) 先赋值给内存缓存
 * 2) 再持久化请求返回的内容到SP
 * - 其他时间：优先读内存，缺失时从SP恢复；若仍无则返回“允许”
 */
public final class TcFeatureManager {
    private static final String TAG = "TcFeatureManager";

    // SP按 productKey+deviceName 隔离
    private static final String SP_KEY_PREFIX = "tc_feature_config_";

    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile TcFeatureManager sInstance;

    /**
     * 内存缓存（最新一次刷新或最近一次从SP恢复）
     */
    private volatile TcFeatureResponse cached;
    /**
     * featureID -> config 索引，避免每次 O(n) 查找
     */
    private volatile Map<String, TcFeatureConfig> cachedIndex;
    /**
     * 避免重复恢复
     */
    private volatile boolean restoredOnce;

    private final Gson gson = new Gson();

    /**
     * The SP key is computed from AuthApiImpl at this moment, so if productKey or deviceName is
     * still empty the restore reads the key built from "unknownpk" or "unknowndn".
     */
    private TcFeatureManager() {
        // 初始化时直接尝试从SP恢复
        restoreFromDisk();
        restoredOnce = true;
    }

    public static TcFeatureManager getInstance() {
        if (sInstance == null) {
            synchronized (TcFeatureManager.class) {
                if (sInstance == null) {
                    sInstance = new TcFeatureManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 刷新回调
     */
    public interface RefreshCallback {
        void onSuccess(TcFeatureResponse response);

        void onError(int code, String message);
    }


    /**
     * 刷新Feature配置（成功后更新内存并写入SP）
     */
    public void refresh(RefreshCallback cb) {
        // 确保鉴权信息已就绪
        AuthInfoManager.getAuthInfo(SdkManager.getInstance().getContext(), new IAuthInfoGetCallback() {
            @Override
            public void onAuthInfoLoad(AuthInfoRes res) {
                // Every failure path reports code -1 to cb, and cb may be null, so each call to it
                // is guarded.
                if (res == null) {
                    if (cb != null) cb.onError(-1, "authInfoRes is null");
                    return;
                }
                try {
                    JSONObject bodyObj = new JSONObject();
                    // The body takes productKey and deviceName from the auth response, while the
                    // SP key in applyAndPersist reads the AuthApiImpl static fields.
                    bodyObj.put("productKey", res.getProductKey());
                    bodyObj.put("deviceName", res.getDeviceName());

                    String url = NetworkConstants.getTcFeatureUrl();

                    OkHttpUtils.postString().url(url).addCommonHeaders(res).addPpeHeadersIfNeeded("feature").mediaType(MediaType.parse("application/json; charset=utf-8")).content(bodyObj.toString()).build().execute(new Callback() {
                        @Override
                        public Object parseNetworkResponse(Response response, int id) throws Exception {
                            // A null response becomes null, which onResponse reports as "empty
                            // response"; a non-2xx reply becomes a marker string, so a 404 turns
                            // into "HTTP 404".
                            if (response == null) return null;
                            if (response.isSuccessful() && response.body() != null) {
                                return response.body().string();
                            }
                            return "HTTP " + response.code();
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            if (cb != null)
                                cb.onError(-1, e != null ? e.getMessage() : "refresh failed");
                        }

                        @Override
                        public void onResponse(Object response, int id) {
                            if (!(response instanceof String)) {
                                if (cb != null) cb.onError(-1, "empty response");
                                return;
                            }
                            String json = (String) response;
                            // Recognises the marker from parseNetworkResponse; for a 500 reply,
                            // "HTTP 500" is passed to cb.onError as the message, and the cache is
                            // left unchanged.
                            if (json.startsWith("HTTP ")) {
                                if (cb != null) cb.onError(-1, json);
                                return;
                            }
                            try {
                                // Gson returns null for an empty body and throws on malformed
                                // JSON; both paths report an error and keep the previous cache.
                                TcFeatureResponse model = gson.fromJson(json, TcFeatureResponse.class);
                                if (model == null) {
                                    if (cb != null) cb.onError(-1, "parse response null");
                                    return;
                                }

                                // 成功：先赋值内存，再落盘
                                applyAndPersist(model, json);
                                // Called after the model has been stored, so checks made from
                                // inside onSuccess already see the new list.
                                if (cb != null) cb.onSuccess(model);
                            } catch (Throwable t) {
                                LogUtils.debug(TAG, "parse error: " + t.getMessage());
                                if (cb != null) cb.onError(-1, "parse error");
                            }
                        }
                    });

                } catch (Throwable t) {
                    // Catches anything thrown while the request body is built or the request is
                    // started.
                    if (cb != null) cb.onError(-1, t.getMessage());
                }
            }

            @Override
            public void onLoadFailed() {
                if (cb != null) cb.onError(-1, "auth info load failed");
            }
        });
    }

    /**
     * Returns null when nothing has been fetched or restored for the current key.
     */
    public TcFeatureResponse getCached() {
        ensureRestored();
        return cached;
    }

    /**
     * 对外提供：某个功能是否允许使用。
     * 默认策略：
     * - 未缓存 -> 允许
     * - 缓存存在但未找到该功能 -> 允许
     * - 找到该功能：enable=false => 拒绝；否则允许
     */
    public TcFeatureDecision checkFeature(String featureId) {
        ensureRestored();
        // An empty or null id is always allowed, before any lookup is made.
        if (TextUtils.isEmpty(featureId)) return TcFeatureDecision.allow();

        TcFeatureConfig cfg = getFeatureConfig(featureId);
        if (cfg == null) return TcFeatureDecision.allow();

        // For an entry with enable=false and description "X", the result is a denial with code
        // 81001 and the message prefix followed by "X"; an empty description gives DEFAULT_MESSAGE
        // instead.
        if (!cfg.isEnable()) {
            String desc = cfg.getDescription();
            String msg = TextUtils.isEmpty(desc) ? TcFeatureDecision.DEFAULT_MESSAGE : ("设备绑定套餐不支持此功能：" + desc);
            return TcFeatureDecision.deny(msg);
        }
        return TcFeatureDecision.allow();
    }

    /**
     * 对外提供：某个功能 + 语言是否允许使用。
     * 规则在 checkFeature(featureId) 的基础上增加：
     * - 如果语言列表为空/无 -> 允许
     * - 如果 language 为空但列表非空 -> 默认允许
     */
    public TcFeatureDecision checkFeatureLanguage(String featureId, String language) {
        ensureRestored();

        // A feature-level denial is returned unchanged, so its message takes priority over any
        // language message.
        TcFeatureDecision base = checkFeature(featureId);
        if (!base.isAllowed()) return base;

        TcFeatureConfig cfg = getFeatureConfig(featureId);
        if (cfg == null) return TcFeatureDecision.allow();

        List<String> langs = cfg.getLanguageList();
        if (langs == null || langs.isEmpty()) return TcFeatureDecision.allow();

        if (TextUtils.isEmpty(language)) return TcFeatureDecision.allow();

        // The match ignores case but must cover the whole string: "EN" matches "en", while "en-US"
        // does not match "en" and is denied.
        for (String l : langs) {
            if (language.equalsIgnoreCase(l)) return TcFeatureDecision.allow();
        }
        return TcFeatureDecision.deny("套餐不支持该语种：" + language);
    }

    /**
     * 清空内存缓存（不影响SP）。下一次调用时会从SP恢复。
     */
    public void invalidateMemoryCache() {
        // Clearing restoredOnce makes the next read run restoreFromDisk again; the stored JSON is
        // kept.
        cached = null;
        cachedIndex = null;
        restoredOnce = false;
    }

    private void applyAndPersist(TcFeatureResponse model, String rawJson) {
        // Memory is updated before the write to SP, and the index is cleared so that
        // getFeatureConfig rebuilds it from the new list instead of serving old entries.
        cached = model;
        // 索引失效，下次查找时重建
        cachedIndex = null;
        String key = SP_KEY_PREFIX + safePkDnKey();
        // The raw response text is stored rather than a re-serialised model, so a later restore
        // parses the same JSON that refresh parsed.
        SharedPrefsStore.getInstance().putString(key, rawJson == null ? "" : rawJson);
        // Runs only when the new model marks the custom-audio feature disabled and the SDK context
        // is set; any exception from it is swallowed, so the refresh still counts as successful.
        if (isFeatureDisabled(model, FeatureIds.FEATURE_CUSTOM_AUDIO)) {
            try {
                SdkManager sdk = SdkManager.getInstance();
                if (sdk.context != null) {
                    sdk.applyVadConfig();
                }
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * The first entry with a matching id decides the result; an absent id, missing list or null
     * model gives false.
     */
    private static boolean isFeatureDisabled(TcFeatureResponse model, String featureId) {
        if (model == null || model.getFeatureList() == null || TextUtils.isEmpty(featureId)) {
            return false;
        }
        for (TcFeatureConfig cfg : model.getFeatureList()) {
            if (cfg == null || !featureId.equals(cfg.getFeatureID())) {
                continue;
            }
            return !cfg.isEnable();
        }
        return false;
    }

    /**
     * Double-checked with this instance as the lock, so concurrent first readers restore only
     * once.
     */
    private void ensureRestored() {
        if (restoredOnce) return;
        synchronized (this) {
            if (restoredOnce) return;
            restoreFromDisk();
            restoredOnce = true;
        }
    }

    /**
     * Every failure is silent, and the cache is replaced only when parsing yields a non-null
     * model, so an empty or unreadable stored value leaves the current memory state in place.
     */
    private void restoreFromDisk() {
        try {
            String key = SP_KEY_PREFIX + safePkDnKey();

            String json = SharedPrefsStore.getInstance().getString2(key);
            if (TextUtils.isEmpty(json)) return;

            TcFeatureResponse model = gson.fromJson(json, TcFeatureResponse.class);
            if (model != null) {
                cached = model;
                cachedIndex = null;
            }
        } catch (Throwable ignore) {
        }
    }

    private TcFeatureConfig getFeatureConfig(String featureId) {
        ensureRestored();
        // The volatile fields are copied to locals so that an applyAndPersist running in parallel
        // cannot null them partway through. An empty index is rebuilt on each call, which happens
        // for example when every entry has an empty id.
        Map<String, TcFeatureConfig> index = cachedIndex;
        if (index == null || index.isEmpty()) {
            TcFeatureResponse c = cached;
            if (c == null || c.getFeatureList() == null) return null;
            index = indexByFeatureId(c.getFeatureList());
            cachedIndex = index;
        }
        return index != null ? index.get(featureId) : null;
    }

    /**
     * Null entries and entries with empty ids are skipped; for duplicate ids the later entry
     * overwrites the earlier one.
     */
    private static Map<String, TcFeatureConfig> indexByFeatureId(List<TcFeatureConfig> list) {
        Map<String, TcFeatureConfig> map = new HashMap<>();
        if (list == null) return map;
        for (TcFeatureConfig cfg : list) {
            if (cfg == null) continue;
            String id = cfg.getFeatureID();
            if (TextUtils.isEmpty(id)) continue;
            map.put(id, cfg);
        }
        return map;
    }

    /**
     * Both parts are lower-cased and each character outside a-z, 0-9, underscore and hyphen
     * becomes an underscore: pk "Ab.C" with dn "Dev 01" gives "ab_c_dev_01".
     */
    private static String safePkDnKey() {
        String pk = AuthApiImpl.productKey;
        String dn = AuthApiImpl.deviceName;
        if (TextUtils.isEmpty(pk)) pk = "unknownpk";
        if (TextUtils.isEmpty(dn)) dn = "unknowndn";
        // 作为key，非 [a-z0-9_-] 的字符替换为下划线
        return pk.toLowerCase(Locale.US).replaceAll("[^a-z0-9_\\-]", "_") + "_" + dn.toLowerCase(Locale.US).replaceAll("[^a-z0-9_\\-]", "_");
    }
}
