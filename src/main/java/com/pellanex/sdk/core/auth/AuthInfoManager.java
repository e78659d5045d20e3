/*
 * Keeps one authentication state in static fields of AuthApiImpl and AliAgentImpl, and hands it
 * out or resets it. getAuthInfo reads a snapshot of that state. If it has not expired, it returns
 * it with a freshly computed HMAC-SHA256 sign. If it has expired, it refreshes through phone auth
 * or AuthApiImpl.updateToken. handleUnauthorized detects a 401 from the status code, the exception
 * message or the response body, then calls tokenError. tokenError drops repeat calls for the same
 * productKey/deviceName within 3 seconds, resets the token fields and the stored entry, then
 * refreshes through phone auth or a device reconnect. clearAuthInfo wipes the whole cache so that
 * the next getAuthInfo refreshes.
 */
package com.pellanex.sdk.core.auth;

import textutil.ConcatBuilder;

import builderutil.KeyBuilder;

import joinutil.KeyJoiner;

import app.link.AuthCallbackAdapter;
import app.link.ClientApiImpl;

import android.content.Context;
import android.text.TextUtils;

import com.pellanex.sdk.business.DebugLogger;
import com.pellanex.sdk.common.utils.SignUtils;
import com.pellanex.sdk.core.AiAgentSdk;
import com.pellanex.sdk.core.auth.api.IAuthApi;
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback;
import com.pellanex.sdk.core.auth.api.IAuthInfoUpdateCallback;
import com.pellanex.sdk.core.device.bt.BluetoothDeviceBean;
import com.pellanex.sdk.core.device.bt.ConnectedDeviceManager;
import com.pellanex.sdk.core.device.bt.callback.IFgsStateCheckCallback;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.resp.AuthInfoRes;
import com.pellanex.sdk.utils.LogUtils;
import com.pellanex.sdk.utils.SharedPrefsStore;
import com.pellanex.sdk.utils.StarburstConfigImpl;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Response;

/**
 * 认证信息管理器
 * 用于统一管理获取和清除认证信息
 */
public class AuthInfoManager {
    private static final String TAG = "AuthInfoManager";
    // 401 场景防抖：同一缓存键在短时间内只触发一次“清缓存 + 重刷 token”
    private static final long UNAUTHORIZED_REFRESH_INTERVAL_MS = 3_000L;
    /**
     * Wall-clock time of the last refresh that tokenError accepted. It is read and written only
     * under TOKEN_ERROR_LOCK, together with sLastUnauthorizedCacheKey.
     */
    private static long sLastUnauthorizedRefreshAt = 0L;
    /**
     * Starts empty. An empty key never passes the duplicate check, so calls without a
     * productKey/deviceName are never suppressed.
     */
    private static String sLastUnauthorizedCacheKey = "";
    /**
     * Guards the key and time pair, so that checking and claiming a refresh is one atomic step
     * across threads.
     */
    private static final Object TOKEN_ERROR_LOCK = new Object();

    /**
     * 按传入的 expireTime/token/appId/productKey/deviceName 组装新的 AuthInfoRes；
     * 字段齐全时用当前时间重算 businessSign 与 timestamp 并写回缓存。
     * 每次调用返回新实例。
     */
    private static AuthInfoRes buildFreshAuthInfo(long expireTime, String token, String appId, String productKey, String deviceName) {
        // Starts from the cached sign and timestamp. If the device secret or any field is empty,
        // the result carries these unchanged instead of a new signature.
        String sign = AuthApiImpl.businessSign;
        String timestamp = AliAgentImpl.sGetSignTimestamp;
        if (!TextUtils.isEmpty(AuthApiImpl.deviceSecret)
                && !TextUtils.isEmpty(appId)
                && !TextUtils.isEmpty(token)
                && !TextUtils.isEmpty(productKey)
                && !TextUtils.isEmpty(deviceName)) {
            // Uses the same NTP-adjusted clock that getAuthInfo uses for its expiry test.
            long now = NtpTimeSync.getAdjustedTime();
            timestamp = String.valueOf(now);
            // Field order and names in this string must match what the server signs. With appId=a,
            // token=t, productKey=p, deviceName=d and now=1700000000000, the string is
            // "appId=a&token=t&productKey=p&deviceName=d&timestamp=1700000000000".
            String signStr = String.format(Locale.ROOT, "appId=%s&token=%s&productKey=%s&deviceName=%s&timestamp=%d",
                    appId, token, productKey, deviceName, now);
            // Keyed with the device secret. The signMethod label set below names this algorithm.
            sign = SignUtils.hmacSHA256(AuthApiImpl.deviceSecret, signStr);
            // Writing both values back keeps the cached sign paired with the timestamp it was
            // computed from.
            AuthApiImpl.businessSign = sign;
            AliAgentImpl.sGetSignTimestamp = timestamp;
            // Only the sign length is logged, never its value.
            DebugLogger.appendAndLog(ConcatBuilder.of("refresh cached businessSign: timestamp=", timestamp, ", signLen="),
                    sign == null ? -1 : sign.length(), TAG);
        }
        AuthInfoRes authInfoRes = new AuthInfoRes();
        authInfoRes.setExpireTime(expireTime);
        authInfoRes.setToken(token);
        authInfoRes.setAppId(appId);
        authInfoRes.setProductKey(productKey);
        authInfoRes.setDeviceName(deviceName);
        authInfoRes.setBusinessSign(sign);
        authInfoRes.setTimestamp(timestamp);
        // The label is set even when the sign was not recomputed here.
        authInfoRes.setSignMethod("hmacsha256");
        return authInfoRes;
    }

    /**
     * 清除认证信息
     */
    public static void clearAuthInfo(Context context) {
        // 清除 PPE 环境配置
        StarburstConfigImpl.updateCloudPpe(null);
        AuthApiImpl.clearPpeEnv();
        // 清除各种内存缓存
        AuthApiImpl.expireTime = 0;
        AuthApiImpl.token = null;
        AuthApiImpl.businessSign = null;
        AuthApiImpl.productKey = null;
        AuthApiImpl.deviceName = null;
        AuthApiImpl.deviceSecret = null;
        AuthApiImpl.productSecret = null;
        AliAgentImpl.sAuthTimestamp = null;
        AliAgentImpl.sGetSignTimestamp = null;
        
        // 设置认证状态为false
        AuthApiImpl.setIsAuthSuccess(false);

        // The AuthApiImpl instance is fetched to clear its authenticating state only when a
        // context is given. With null, only the static fields are cleared.
        if (context != null) {
            AuthApiImpl.getInstance(context).clearAuthenticating();
        }
    }

    /**
     * 获取认证信息：未过期时直接使用缓存，过期时向服务器刷新
     */
    public static void getAuthInfo(Context context, IAuthInfoGetCallback authInfoGetCallback) {
        // 先从缓存中取认证信息，然后根据是否过期决定是否更新token
        long cachedExpireTime = AuthApiImpl.expireTime;
        // The statics are copied once, so the expiry decision, the log and the built result all
        // use one consistent snapshot even if another thread changes them meanwhile.
        String cachedToken = AuthApiImpl.token;
        String cachedAppId = AuthApiImpl.appId;
        String cachedBusinessSign = AuthApiImpl.businessSign;
        String cachedProductKey = AuthApiImpl.productKey;
        String cachedDeviceName = AuthApiImpl.deviceName;

        long now = NtpTimeSync.getAdjustedTime();
        // The comparison is strict. After clearing (expireTime 0), any positive now counts as
        // expired, while now equal to expireTime still uses the cache.
        boolean hasExpire = now > cachedExpireTime;
        LogUtils.debug(TAG, "getAuthInfo() ENTER context=" + context + " callbackNull=" + (authInfoGetCallback == null));
        StringBuilder builder = new StringBuilder("cached auth values: now=");
        builder.append(now);
        builder.append(" expireTime=");
        builder.append(cachedExpireTime);
        builder.append(" hasExpire=");
        builder.append(hasExpire);
        builder.append(" tokenNull=");
        builder.append(cachedToken == null);
        builder.append(" tokenLen=");
        builder.append(cachedToken == null ? -1 : cachedToken.length());
        builder.append(" appId=");
        builder.append(cachedAppId);
        builder.append(" productKey=");
        KeyBuilder.append(builder, cachedProductKey, " deviceName=", cachedDeviceName, " businessSignNull=");
        LogUtils.debug(TAG, builder.append(cachedBusinessSign == null).append(" businessSignLen=")
                .append(cachedBusinessSign == null ? -1 : cachedBusinessSign.length()).toString());

        // Fetched before branching but used only on the updateToken path.
        IAuthApi authApi = AuthApiImpl.getInstance(context);
        LogUtils.debug(TAG, "AuthApiImpl.getInstance() => " + authApi);

        LogUtils.debug(TAG, "branch => " + (hasExpire ? "EXPIRED: updateToken()" : "NOT_EXPIRED: use cache"));

        // 如果当前的认证信息已过期则从服务端更新，否则直接以缓存的认证信息为准
        if (hasExpire) {
            // 优先尝试通过手机号认证刷新
            ClientApiImpl.INSTANCE.context = context;
            // Phone auth takes precedence. The adapter wraps the caller's callback, and the return
            // keeps updateToken from also starting.
            if (ClientApiImpl.INSTANCE.isPhoneAuthReady()) {
                ClientApiImpl.INSTANCE.refreshAuthInfoByPhone(new AuthCallbackAdapter(1, authInfoGetCallback));
                LogUtils.debug(TAG, "branch => EXPIRED: refresh by phone auth");
                return;
            }
            LogUtils.debug(ClientApiImpl.TAG, "refreshAuthInfoByPhoneIfAvailable skip: phone auth unavailable");
            LogUtils.debug(TAG, "calling updateToken()...");
            // The caller is told only through onUpdateSuccess or onUpdateFailed. onRequestSuccess
            // only logs.
            authApi.updateToken(new IAuthInfoUpdateCallback() {
                @Override
                public void onRequestSuccess() {
                    LogUtils.debug(TAG, "updateToken onRequestSuccess()");
                }

                @Override
                public void onUpdateFailed() {
                    LogUtils.debug(TAG, "updateToken onUpdateFailed()");
                    // A null caller callback is allowed on every path. Results are then only
                    // logged.
                    if (authInfoGetCallback != null) {
                        authInfoGetCallback.onLoadFailed();
                    }
                }

                @Override
                public void onUpdateSuccess(AuthInfoRes authInfoRes) {
                    LogUtils.debug(TAG, "updateToken onUpdateSuccess() authInfoRes=" + authInfoRes);
                    if (authInfoGetCallback != null) {
                        LogUtils.debug(TAG, "invoke authInfoGetCallback.onAuthInfoLoad() from onUpdateSuccess");
                        authInfoGetCallback.onAuthInfoLoad(authInfoRes);
                    } else {
                        LogUtils.debug(TAG, "authInfoGetCallback is null, drop onAuthInfoLoad (onUpdateSuccess)");
                    }
                }
            });
        } else {
            // 直接使用缓存的认证信息；字段齐全时用当前时间重算 businessSign 与 timestamp 并写回 AuthApiImpl，
            // 使签名与 appId/token/productKey/deviceName 同源。
            AuthInfoRes authInfoRes = buildFreshAuthInfo(cachedExpireTime, cachedToken, cachedAppId, cachedProductKey, cachedDeviceName);
            DebugLogger.appendAndLog(new StringBuilder("use cached authInfoRes =>  expireTime=").append(authInfoRes.getExpireTime())
                    .append(" tokenNull=").append(authInfoRes.getToken() == null)
                    .append(" tokenLen=").append(authInfoRes.getToken() == null ? -1 : authInfoRes.getToken().length())
                    .append(" appId=").append(authInfoRes.getAppId())
                    .append(" productKey=").append(authInfoRes.getProductKey())
                    .append(" deviceName=").append(authInfoRes.getDeviceName())
                    .append(" businessSignNull=").append(authInfoRes.getBusinessSign() == null)
                    .append(" businessSignLen="),
                    authInfoRes.getBusinessSign() == null ? -1 : authInfoRes.getBusinessSign().length(), TAG);
            if (authInfoGetCallback != null) {
                LogUtils.debug(TAG, "invoke authInfoGetCallback.onAuthInfoLoad() from cache branch");
                authInfoGetCallback.onAuthInfoLoad(authInfoRes);
            } else {
                LogUtils.debug(TAG, "authInfoGetCallback is null, drop onAuthInfoLoad (cache branch)");
            }
        }
        LogUtils.debug(TAG, "getAuthInfo() EXIT");
    }

    /**
     * 统一处理 401 鉴权失败：识别到无效 token 后清缓存并刷新 token
     *
     * @param context 当前上下文
     */
    public static void handleUnauthorized(Context context, AuthInfoRes authInfoRes, Throwable throwable, Response response) {
        // A missing throwable or response becomes "" or -1, and neither value alone meets the 401
        // test.
        final String throwableMessage = throwable != null ? throwable.getMessage() : "";
        final int responseCode = response != null ? response.code() : -1;
        String responseBody = "";
        try {
            if (response != null) {
                // peekBody copies the body without consuming it, so the caller can still read the
                // response. Long.MAX_VALUE sets no size limit on the copy.
                responseBody = response.peekBody(Long.MAX_VALUE).string();
            }
        } catch (IOException e) {
            LogUtils.debug(TAG, "peek unauthorized response body failed: " + e.getMessage());
        }

        // Any one of three signals is enough. For example, a 200 response whose body contains
        // "code":401 still counts as unauthorized.
        final boolean unauthorized = responseCode == 401
                || (!TextUtils.isEmpty(throwableMessage) && throwableMessage.contains("401"))
                || isUnauthorizedBody(responseBody);
        if (!unauthorized) {
            return;
        }
        LogUtils.debug(TAG, "handleUnauthorized hit: responseCode=" + responseCode
                + ", throwableMsg=" + throwableMessage + ", responseBody=" + responseBody);
        // Passes the current master device. tokenError falls back to it again if this is null.
        tokenError(ConnectedDeviceManager.getInstance().getMasterDevice(), context, authInfoRes);
    }

    private static boolean isUnauthorizedBody(String responseBody) {
        if (TextUtils.isEmpty(responseBody)) {
            return false;
        }
        // A plain text search that matches only these two spacings of the JSON code field; the
        // body is not parsed.
        return responseBody.contains("\"code\":401") || responseBody.contains("\"code\": 401");
    }

    /**
     * token 失效时清除本地认证缓存并刷新：优先手机号认证，否则重新连接主设备
     */
    public static void tokenError(BluetoothDeviceBean bean, Context context, AuthInfoRes authInfoRes) {
        String productKey;
        // Each identity field prefers the failing request's value and falls back to the cached
        // static when that value is null or empty.
        if (authInfoRes != null && !TextUtils.isEmpty(authInfoRes.getProductKey())) {
            productKey = authInfoRes.getProductKey();
        } else {
            productKey = AuthApiImpl.productKey;
        }
        String deviceName;
        if (authInfoRes != null && !TextUtils.isEmpty(authInfoRes.getDeviceName())) {
            deviceName = authInfoRes.getDeviceName();
        } else {
            deviceName = AuthApiImpl.deviceName;
        }
        String appId;
        if (authInfoRes != null && !TextUtils.isEmpty(authInfoRes.getAppId())) {
            appId = authInfoRes.getAppId();
        } else {
            appId = AuthApiImpl.appId;
        }
        String cacheKey = "";
        // Without both parts the key stays empty. That turns off the duplicate check and the reset
        // of the stored entry below.
        if (!TextUtils.isEmpty(productKey) && !TextUtils.isEmpty(deviceName)) {
            cacheKey = KeyJoiner.join(productKey, "###", deviceName);
        }
        synchronized (TOKEN_ERROR_LOCK) {
            long currentTimeMillis = System.currentTimeMillis();
            // Example: two calls for the same key at t=1000 ms and t=2500 ms. The second is
            // dropped because 1500 < 3000. A call at t=4100 ms goes ahead.
            if (!TextUtils.isEmpty(cacheKey) && cacheKey.equals(sLastUnauthorizedCacheKey)
                    && currentTimeMillis - sLastUnauthorizedRefreshAt < UNAUTHORIZED_REFRESH_INTERVAL_MS) {
                LogUtils.debug(TAG, "skip duplicated unauthorized refresh, cacheKey=" + cacheKey);
                return;
            }
            // The claim is recorded inside the lock before any work starts, so a concurrent caller
            // with the same key sees it at once and skips.
            sLastUnauthorizedRefreshAt = currentTimeMillis;
            sLastUnauthorizedCacheKey = cacheKey;
        }
        LogUtils.debug(TAG, "tokenError: clear local auth cache and refresh token, cacheKey=" + cacheKey);
        // Only non-empty values overwrite the cache, so this step never erases known identity
        // fields.
        if (!TextUtils.isEmpty(productKey)) {
            AuthApiImpl.productKey = productKey;
        }
        if (!TextUtils.isEmpty(deviceName)) {
            AuthApiImpl.deviceName = deviceName;
        }
        if (!TextUtils.isEmpty(appId)) {
            AuthApiImpl.appId = appId;
        }
        // Invalidates only the token, sign and expiry. The next getAuthInfo then refreshes, while
        // product and device identity are kept.
        AuthApiImpl.expireTime = 0L;
        AuthApiImpl.token = null;
        AuthApiImpl.businessSign = null;
        AuthApiImpl.setIsAuthSuccess(false);
        if (!TextUtils.isEmpty(cacheKey)) {
            // Overwrites the value persisted under the same productKey/deviceName key with an
            // empty string.
            SharedPrefsStore.getInstance().putString(cacheKey, "");
        }
        ClientApiImpl client = ClientApiImpl.INSTANCE;
        client.context = context;
        // Without phone auth, the fallback is to reconnect the Bluetooth device. It uses the given
        // bean, or else the current master device.
        if (!client.isPhoneAuthReady()) {
            LogUtils.debug(ClientApiImpl.TAG, "refreshAuthInfoByPhoneIfAvailable skip: phone auth unavailable");
            if (bean == null) {
                bean = ConnectedDeviceManager.getInstance().getMasterDevice();
            }
            if (bean == null) {
                LogUtils.debug(TAG, "tokenError skip refresh: bluetoothDeviceBean is null");
                return;
            }
            // The reconnect runs only when the foreground-service check succeeds. onFgsCheckError
            // is empty, so a failed check ends the refresh silently.
            AiAgentSdk.getInstance().getAgent().checkFgsState(bean, new IFgsStateCheckCallback() {
                @Override
                public void onFgsCheckError(BluetoothDeviceBean device, String errorMsg, int errorCode) {}

                @Override
                public void onFgsCheckSuccess(BluetoothDeviceBean device) {
                    AiAgentSdk.getInstance().getAgent().deviceConnect(device);
                }
            });
            return;
        }
        // The adapter here gets 0 and the client itself, unlike the 1 and the caller's callback
        // passed in getAuthInfo.
        client.refreshAuthInfoByPhone(new AuthCallbackAdapter(0, client));
        LogUtils.debug(TAG, "tokenError refresh by phone auth");
    }

}
