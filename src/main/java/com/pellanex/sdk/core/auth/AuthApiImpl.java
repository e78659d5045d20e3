/*
 * Authenticates connected Bluetooth devices against a cloud token service and keeps the resulting
 * credentials in process-wide static fields. doConnect first tries an AES-encrypted entry in
 * shared preferences keyed by product key and device name; a valid entry goes straight to hasAuth,
 * otherwise a token is fetched and the device is asked to sign it, after which onSignUpdated
 * stores the sign, rewrites the cache and notifies listeners. updateToken renews an expired token,
 * either locally through refreshExpiredToken with an HMAC-SHA256 sign over the device secret or by
 * triggering a new device connect. A shared set of authed device keys decides which devices get
 * connect and authentication callbacks, and disconnect removes a device's key from that set.
 */
package com.pellanex.sdk.core.auth;

import logs.LogHelper;

import android.content.Context;
import android.text.TextUtils;

import com.pellanex.sdk.business.BusinessLogger;
import com.pellanex.sdk.business.DebugLogger;
import com.pellanex.sdk.common.utils.AesCbcTools;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.common.utils.SignUtils;
import com.pellanex.sdk.core.AiAgentSdk;
import com.pellanex.sdk.core.auth.api.IAuthApi;
import com.pellanex.sdk.core.auth.api.IAuthInfoUpdateCallback;
import com.pellanex.sdk.core.auth.api.IConnectCallback;
import com.pellanex.sdk.core.auth.callback.IDeviceRegisterCallback;
import com.pellanex.sdk.core.auth.callback.IRegisterCallback;
import com.pellanex.sdk.core.auth.callback.TokenReceivedCallback;
import com.pellanex.sdk.core.auth.model.DeviceRegisterRespBean;
import com.pellanex.sdk.core.auth.model.GetTokenResponseBean;
import com.pellanex.sdk.core.device.bt.BluetoothDeviceBean;
import com.pellanex.sdk.core.device.bt.ConnectedDeviceManager;
import com.pellanex.sdk.core.device.bt.domain.FGSInfoConfig;
import com.pellanex.sdk.core.device.bt.entity.AuthCache;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.resp.AuthInfoRes;
import com.pellanex.sdk.utils.JsonUtils;
import com.pellanex.sdk.utils.LogUtils;
import com.pellanex.sdk.utils.SharedPrefsStore;
import com.pellanex.sdk.utils.StarburstConfigImpl;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton whose credential fields are static, so every caller in the process sees the same
 * token, sign and device identity regardless of which instance reference it holds.
 */
public class AuthApiImpl implements IAuthApi {

    private static final String TAG ="AliLpImpl";
    /**
     * Also used to build the cache key "productKey###deviceName" and, through its MD5 digest, the
     * AES key for the cache, so it must be set before any cache write.
     */
    public static String productKey;
    /**
     *  Device name
     */
    public static String deviceName;
    /**
     *  Device secret
     */
    public static String deviceSecret;
    /**
     *  Product secret
     */
    public static String productSecret;
    /**
     *  Token, must be reacquired after expiration
     */
    public static String token;
    /**
     *  Token expiration time
     */
    public static long expireTime;
    /**
     * Filled either by the device through onSignUpdated or locally in refreshExpiredToken;
     * getBusinessSign returns "" while it is null.
     */
    public static String businessSign;

    /**
     * Created lazily by getInstance with the context passed on the first call.
     */
    private static AuthApiImpl sInstance = null;

    /**
     * Token responses overwrite this only when they carry a non-empty appId, so an earlier value
     * survives a response without one.
     */
    public static String appId =null;

    /**
     * Taken from a token response or a restored cache and written back into the cache; clearPpeEnv
     * resets it to null.
     */
    private static String ppeEnv = null;

    /** Whether the current connected hardware has been successfully authenticated */
    private static volatile boolean isAuthSuccess = false;

    /** Shared auth-success deviceKeys for the whole process. */
    private static final Set<String> sAuthedDeviceIds = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Pending callback saved by updateToken when no device secret is known; onSignUpdated answers
     * it once and then nulls it.
     */
    private IAuthInfoUpdateCallback authInfoUpdateCallback;
    
    /**
     *  Agent connection callback array
     * */
    private final List<IConnectCallback> mConnectCallbacks = new ArrayList<>();

    private Context mContext;

    /**
     * Name of the device whose authentication is currently in progress.
     * */
    private volatile String authenticatingDeviceName;

    /**
     * True only when the bean yields a non-empty key that is already in the shared set.
     */
    private static boolean isAuthedForDevice(BluetoothDeviceBean deviceBean) {
        String key = getAuthDeviceKey(deviceBean);
        return !TextUtils.isEmpty(key) && sAuthedDeviceIds.contains(key);
    }
    /**
     * Returns true when the key was newly added; a bean with neither device id nor name has no key
     * and so counts as first time on every call, getting callbacks each time.
     */
    private static boolean markAuthedIfFirstTime(BluetoothDeviceBean deviceBean) {
        String key = getAuthDeviceKey(deviceBean);
        if (TextUtils.isEmpty(key)) return true;
        return sAuthedDeviceIds.add(key);
    }
    private static void clearAuthedDevices() {
        sAuthedDeviceIds.clear();
    }

    /**
     * Prefers the device id; without one falls back to the name with a "dn:" prefix, e.g. no id
     * and name "X1" gives "dn:X1". A null bean or one with both empty yields null.
     */
    private static String getAuthDeviceKey(BluetoothDeviceBean deviceBean) {
        if (deviceBean == null) return null;
        String key = deviceBean.getDeviceId();
        if (!TextUtils.isEmpty(key)) return key;

        String deviceName = deviceBean.getDeviceName();
        if (TextUtils.isEmpty(deviceName)) return null;
        return "dn:" + deviceName;
    }

    /**
     * Exact, case-sensitive name match over ConnectedDeviceManager's list; null entries are
     * skipped and a null name gives an empty list.
     */
    private List<BluetoothDeviceBean> getDevicesWithDeviceName(String deviceName) {
        List<BluetoothDeviceBean> result = new ArrayList<>();
        if (deviceName == null) {
            return result;
        }
        List<BluetoothDeviceBean> connectedDevices = ConnectedDeviceManager.getInstance().getDeviceList();
        for (BluetoothDeviceBean d : connectedDevices) {
            if (d != null && deviceName.equals(d.getDeviceName())) {
                result.add(d);
            }
        }
        return result;
    }

    public static void clearPpeEnv() {
        ppeEnv = null;
    }

    private AuthApiImpl(Context context) {
        mContext = context;
    }

    /**
     * Double-checked creation; the context from the first call is kept and later contexts are
     * ignored.
     */
    public static AuthApiImpl getInstance(Context context) {
        if (sInstance == null) {
            synchronized (AuthApiImpl.class) {
                if (sInstance == null) {
                    sInstance = new AuthApiImpl(context);
                }
            }
        }
        return sInstance;
    }


    /**
     * The cache counts as valid until 28,800,000 ms before the stored expiry, e.g. expiretime
     * 100,000,000 gives 71,200,000; a null cache gives 0.
     */
    private static long getAuthCacheValidUntil(AuthCache authCache) {
        if (authCache == null) return 0L;
        return authCache.getExpiretime() - 28_800_000L;
    }

    /**
     * Needs a token, an appId and the ppeEnvCached flag, which both write paths in this class set
     * to true, and the shifted expiry must still lie ahead of NTP-adjusted time.
     */
    public static boolean isAuthCacheValid(AuthCache authCache) {
        if (authCache == null) return false;
        if (TextUtils.isEmpty(authCache.getToken())) return false;
        if (TextUtils.isEmpty(authCache.getAppId())) return false;
        if (!authCache.isPpeEnvCached()) return false;
        return getAuthCacheValidUntil(authCache) > NtpTimeSync.getAdjustedTime();
    }

    @Override
    public void doConnect(BluetoothDeviceBean bluetoothDeviceBean, String productKey, String deviceName, String sign) {
        LogHelper.appendAndLog(new StringBuilder("doConnect==" + deviceName + "=="), AuthApiImpl.deviceName, TAG);
        // Switching to a different device name drops token, expiry and secrets and, through
        // setIsAuthSuccess(false), clears the authed device set; the first call, when no name is
        // stored yet, resets nothing.
        if (!TextUtils.isEmpty(AuthApiImpl.deviceName) &&
                !TextUtils.equals(AuthApiImpl.deviceName, deviceName)) {
            setIsAuthSuccess(false);
            token = null;
            expireTime = 0L;
            deviceSecret = null;
            productSecret = null;
        }

        // Must match the key built in onSignUpdated and saveAuthCache, e.g. "pk1###dev1", or the
        // stored entry is not found.
        String cacheKey = productKey + "###" + deviceName;
        String authCacheReadHex = SharedPrefsStore.getInstance().getString2(cacheKey);
        LogUtils.logRedacted(TAG, "auth cache = " + authCacheReadHex);
        if (!TextUtils.isEmpty(authCacheReadHex)) {
            try {
                // The 16-byte MD5 digest of the product key serves as both AES key and IV,
                // mirroring the encode side, so changing either side makes old entries
                // undecodable.
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.update(productKey.getBytes());
                byte[] aes_ket = digest.digest();
                byte[] hexToByteArr = ByteTools.hexToByteArr(authCacheReadHex);
                byte[] decodeByCBC = AesCbcTools.decodeByCBC(aes_ket, aes_ket, hexToByteArr);
                String cacheData = ByteTools.getString(decodeByCBC, "UTF8");
                AuthCache authCache = (AuthCache) JsonUtils.parseJsonObject(AuthCache.class, cacheData);
                LogUtils.logRedacted(TAG, "auth cacheData = " + cacheData);
                LogUtils.debug(TAG, "outtime--" + getAuthCacheValidUntil(authCache));
                LogUtils.debug(TAG, "Systime--" + NtpTimeSync.getAdjustedTime());
                // A valid cache restores every credential through hasAuth and returns before any
                // network request.
                if (isAuthCacheValid(authCache)) {
                    if (!TextUtils.isEmpty(authCache.getAppId())) {
                        hasAuth(bluetoothDeviceBean, productKey, deviceName, authCache.getDs(),
                                authCache.getExpiretime(), authCache.getSign2(), authCache.getToken(),
                                authCache.getTimestamp2(), authCache.getAppId(), authCache.getPpeEnv());
                        return;
                    }
                    LogUtils.debug(TAG, "cache appId empty, fallback to re-auth");
                } else {
                    // An expired or incomplete cache resets the cloud PPE setting; a decode or
                    // parse exception is only logged, and both cases fall through to a fresh token
                    // request.
                    StarburstConfigImpl.updateCloudPpe(null);
                }
            } catch (Exception e) {
                LogUtils.error(TAG, "doConnect: decode auth cache failed", e);
            }
        }

        // On this path the identity is stored only here; the cache path sets it inside hasAuth
        // instead.
        AuthApiImpl.deviceName = deviceName;
        AuthApiImpl.productKey = productKey;


        LogUtils.logRedacted(TAG, "doConnect ==> " +
                "productKey = " + productKey + ", deviceName = " + deviceName +
                " AliAgentImpl.sAuthTimestamp ==> " + AliAgentImpl.sAuthTimestamp +
                ", sign = " + sign);

        // Long.parseLong throws NumberFormatException if AliAgentImpl.sAuthTimestamp is null or
        // not numeric; doRegister sets it on success.
        StarBurstAuthImpl.getInstance().getTokenInfo(productKey, deviceName, sign, "hmacsha1", Long.parseLong(AliAgentImpl.sAuthTimestamp), new TokenReceivedCallback() {
            @Override
            public void onTokenReceived(GetTokenResponseBean getTokenResponseBean) {
                LogUtils.logRedacted(TAG, "getTokenInfo = " + getTokenResponseBean);
                // With a token the credentials are stored and the device is asked to sign it; this
                // class stores the sign and notifies listeners in onSignUpdated.
                if (!TextUtils.isEmpty(getTokenResponseBean.getToken())) {
                    token = getTokenResponseBean.getToken();
                    expireTime = getTokenResponseBean.getExpireTime();
                    ppeEnv = getTokenResponseBean.getPpeEnv();
                    if (!TextUtils.isEmpty(getTokenResponseBean.getAppId())) {
                        appId = getTokenResponseBean.getAppId();
                    }
                    AiAgentSdk.getInstance().getAgent().getSignByTokenFromDevice(
                            bluetoothDeviceBean,
                            getTokenResponseBean.getToken(),
                            String.valueOf(NtpTimeSync.getAdjustedTime()),
                            getTokenResponseBean.getAppId());
                } else {
                    // An empty token clears the in-progress flag and reports failure with code -1
                    // to every registered callback.
                    clearAuthenticating();
                    for(IConnectCallback callback : mConnectCallbacks) {
                        callback.onIotConnectFailure(bluetoothDeviceBean, "empty token", -1);
                    }
                }
            }

            @Override
            public void onTokenReceivedFailed(String msg) {
                clearAuthenticating();
                for(IConnectCallback callback : mConnectCallbacks) {
                    callback.onIotConnectFailure(bluetoothDeviceBean, msg, -1);
                }
            }
        });
    }

    @Override
    public void doRegister(final BluetoothDeviceBean bluetoothDeviceBean, String productKey, String deviceName, String sign, String timeStamp, String sonce, IRegisterCallback registerCallback) {
        // On success the registration results are copied into FGSInfoConfig's static fields and
        // the timestamp becomes AliAgentImpl.sAuthTimestamp, which doConnect later parses; failure
        // is reported with code -100.
        StarBurstAuthImpl.getInstance().registerDevice(productKey, deviceName, timeStamp, sign, "hmacsha1", new IDeviceRegisterCallback() {
            @Override
            public void onDeviceRegisterSuccess(DeviceRegisterRespBean deviceRegisterRespBean) {
                LogUtils.logRedacted(TAG, "register success ==> " + deviceRegisterRespBean);
                FGSInfoConfig.sDeviceName = deviceRegisterRespBean.getDeviceName();
                FGSInfoConfig.sDeviceSecret = deviceRegisterRespBean.getDeviceSecret();
                FGSInfoConfig.sProductKey = deviceRegisterRespBean.getProductKey();
                FGSInfoConfig.sTimeStamp = timeStamp;
                FGSInfoConfig.sonce = sonce;
                AliAgentImpl.sAuthTimestamp = timeStamp;
                if (registerCallback != null) {
                    registerCallback.onRegisterSuccess(bluetoothDeviceBean, productKey, deviceRegisterRespBean.getDeviceName(), deviceRegisterRespBean.getDeviceSecret(), timeStamp, sonce);
                }
            }

            @Override
            public void onDeviceRegisterFailed(String error) {
                LogUtils.warn(TAG, "register failed: " + error);
                clearAuthenticating();
                if (registerCallback != null) {
                    registerCallback.onRegisterFailed(bluetoothDeviceBean, error, -100);
                }
            }
        });
    }

    @Override
    public void onSignUpdated(BluetoothDeviceBean bluetoothDeviceBean, String sign) {
        LogUtils.logRedacted(TAG, "(onSignUpdated) sign ==> " + sign);
        // Completes the doConnect flow: stores the device's sign, registers the device and answers
        // any callback parked by updateToken.
        businessSign = sign;
        LogUtils.logRedacted(TAG, "expireTime = " + expireTime + ", token = " + token +
                ", appId = " + appId + ", productKey = " + productKey + ", deviceName = " + deviceName + ", businessSign = " + businessSign);
        ConnectedDeviceManager.getInstance().addDevice(bluetoothDeviceBean);

        if (authInfoUpdateCallback != null) {
            AuthInfoRes authInfoRes = new AuthInfoRes();
            authInfoRes.setExpireTime(expireTime);
            authInfoRes.setToken(token);
            authInfoRes.setAppId(appId);
            authInfoRes.setProductKey(productKey);
            authInfoRes.setDeviceName(deviceName);
            authInfoRes.setBusinessSign(getBusinessSign());
            authInfoRes.setTimestamp(AliAgentImpl.sGetSignTimestamp);
            authInfoRes.setSignMethod("hmacsha256");
            authInfoUpdateCallback.onUpdateSuccess(authInfoRes);
            // Nulling ensures a parked update callback receives success only once.
            authInfoUpdateCallback = null;
        }

        // Writes the same encrypted cache format as saveAuthCache from the current static fields,
        // so doConnect can skip the token request next time.
        AuthCache authCache = new AuthCache();
        authCache.setDs(deviceSecret);
        authCache.setExpiretime(expireTime);
        authCache.setToken(token);
        authCache.setAppId(appId);
        authCache.setSign2(businessSign);
        authCache.setTimestamp2(AliAgentImpl.sGetSignTimestamp);
        authCache.setPpeEnv(ppeEnv);
        authCache.setPpeEnvCached(true);
        String authCacheJsonStr = JsonUtils.GSON.toJson(authCache);

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(productKey.getBytes());
            byte[] aes_ket = digest.digest();
            byte[] resultData = AesCbcTools.encodeByCBC(aes_ket, aes_ket, authCacheJsonStr.getBytes());
            String resultHexStr = ByteTools.byteArrToHex(resultData);
            String cacheKey = productKey + "###" + deviceName;
            SharedPrefsStore.getInstance().putString(cacheKey, resultHexStr);

        } catch (Exception e) {
            LogUtils.error(TAG, "onSignUpdated failed", e);
        }
        // Every connected device sharing the name is treated as authenticated; if none is listed,
        // the bean itself is used.
        List<BluetoothDeviceBean> devices = getDevicesWithDeviceName(deviceName);
        if (devices.isEmpty()) {
            devices = new ArrayList<>();
            devices.add(bluetoothDeviceBean);
        }
        // The in-progress flag is cleared before listeners run, so they see no authentication
        // pending.
        clearAuthenticating();

        List<BluetoothDeviceBean> toCallbackDevices = new ArrayList<>();
        for (BluetoothDeviceBean d : devices) {
            // Devices already in the shared set are skipped, so a repeated sign does not repeat
            // their callbacks.
            if (markAuthedIfFirstTime(d)) {
                toCallbackDevices.add(d);
            }
        }

        if (!toCallbackDevices.isEmpty()) {
            isAuthSuccess = true;
            // 1. priority: AliAgentImpl
            for (BluetoothDeviceBean d : toCallbackDevices) {
                for (IConnectCallback callback : mConnectCallbacks) {
                    // Matching is by the simple class name string, so callbacks of the class named
                    // AliAgentImpl receive onIotConnected and onAuthentication for all devices
                    // before any other listener does.
                    if (callback.getClass().getSimpleName().equals("AliAgentImpl")) {
                        LogUtils.debug(TAG, "IConnectCallback ==> " + "AliAgentImpl--" + callback.getClass().getSimpleName());
                        callback.onIotConnected(d);
                        callback.onAuthentication(d);
                    }
                }
            }
            // 2. others
            for (BluetoothDeviceBean d : toCallbackDevices) {
                for (IConnectCallback callback : mConnectCallbacks) {
                    LogUtils.debug(TAG, "IConnectCallback ==> " + callback.getClass().getSimpleName());
                    if (callback.getClass().getSimpleName().equals("AliAgentImpl"))
                        continue;
                    callback.onIotConnected(d);
                    callback.onAuthentication(d);
                }
            }
        }
    }

    @Override
    public void disconnect(BluetoothDeviceBean bluetoothDeviceBean) {
        // A null bean or empty name clears any in-progress flag; a named device clears it only
        // when it is the one being authenticated.
        String dName = bluetoothDeviceBean != null ? bluetoothDeviceBean.getDeviceName() : null;
        clearAuthenticatingIfMatches(dName);
        String key = getAuthDeviceKey(bluetoothDeviceBean);
        if (!TextUtils.isEmpty(key)) {
            sAuthedDeviceIds.remove(key);
            // isAuthSuccess falls to false only once the last authed key has been removed;
            // callbacks are then told of the disconnect even for a null bean.
            if (sAuthedDeviceIds.isEmpty()) {
                isAuthSuccess = false;
            }
        }
        for(IConnectCallback callback : mConnectCallbacks) {
            callback.onIotDisconnected(bluetoothDeviceBean);
        }
    }

    @Override
    public String getBusinessSign() {
        return businessSign != null ? businessSign : "";
    }

    @Override
    public void updateToken(IAuthInfoUpdateCallback updateCallback) {
        // Expiry is compared with NTP-adjusted time, so an expireTime of 0 after a device switch
        // counts as expired.
        long now = NtpTimeSync.getAdjustedTime();
        boolean notExpired = (expireTime > now);
        DebugLogger.appendAndLog(
                new StringBuilder()
                        .append("updateToken() ENTER")
                        .append(" callbackNull=").append(updateCallback == null)
                        .append(" now=").append(now)
                        .append(" expireTime=").append(expireTime)
                        .append(" notExpired=").append(notExpired)
                        .append(" appId=").append(appId)
                        .append(" productKey=").append(productKey)
                        .append(" deviceName=").append(deviceName)
                        .append(" tokenNull=").append(token == null)
                        .append(" tokenLen=").append(token == null ? -1 : token.length())
                        .append(" deviceSecretEmpty=").append(TextUtils.isEmpty(deviceSecret))
                        .append(" deviceSecretLen=")
                , deviceSecret == null ? -1 : deviceSecret.length(), TAG);

        if (!notExpired) {
            LogUtils.debug(TAG, "updateToken ==> token is expired");
            // With a device secret the token is renewed locally; without one the callback is
            // parked and a new connect is started on the master device.
            if (!TextUtils.isEmpty(deviceSecret)) {
                refreshExpiredToken(updateCallback);
            } else {
                LogUtils.debug(TAG, "deviceSecret is empty => save callback and call deviceConnect()"
                        + " agentSdk=" + AiAgentSdk.getInstance()
                        + " agent=" + (AiAgentSdk.getInstance() != null ? AiAgentSdk.getInstance().getAgent() : null));

                authInfoUpdateCallback = updateCallback;
                try {
                    AiAgentSdk.getInstance().getAgent().deviceConnect(ConnectedDeviceManager.getInstance().getMasterDevice());
                    LogUtils.debug(TAG, "deviceConnect() called");
                } catch (Throwable e) {
                    LogUtils.error(TAG, "deviceConnect() failed", e);
                }

                // The callback is told of failure right away, and because it stays parked it can
                // later also receive onUpdateSuccess from onSignUpdated.
                if (updateCallback != null) {
                    updateCallback.onUpdateFailed();
                }
                LogUtils.debug(TAG, "updateToken() EXIT (deviceConnect path)");
            }
        } else {
            // A token that is still valid leaves the callback uninvoked.
            LogUtils.debug(TAG, "updateToken ==> token is not expired, do nothing");
            LogUtils.debug(TAG, "updateToken() EXIT (not expired)");
        }
    }

    private void refreshExpiredToken(final IAuthInfoUpdateCallback updateCallback) {
        long timestamp = NtpTimeSync.getAdjustedTime();
        // With productKey "pk", deviceName "dn" and timestamp 1000 this gives
        // "clientIdpk.dndeviceNamednproductKeypktimestamp1000", signed with HMAC-SHA256 keyed by
        // the device secret.
        String clientId = String.format(
                "clientId%s.%sdeviceName%sproductKey%stimestamp%d", productKey, deviceName, deviceName, productKey, timestamp);
        String sign = SignUtils.hmacSHA256(deviceSecret, clientId);
        StarBurstAuthImpl.getInstance().getTokenInfo(productKey, deviceName, sign, "hmacsha256", timestamp, new TokenReceivedCallback() {
            @Override
            public void onTokenReceived(GetTokenResponseBean getTokenResponseBean) {
                if (getTokenResponseBean != null && !TextUtils.isEmpty(getTokenResponseBean.getToken())) {
                    token = getTokenResponseBean.getToken();
                    expireTime = getTokenResponseBean.getExpireTime();
                    ppeEnv = getTokenResponseBean.getPpeEnv();
                    if (!TextUtils.isEmpty(getTokenResponseBean.getAppId())) {
                        appId = getTokenResponseBean.getAppId();
                    }

                    // The new sign covers
                    // "appId=a&token=t&productKey=pk&deviceName=dn&timestamp=2000"; storing that
                    // timestamp in sGetSignTimestamp keeps the result and the cache carrying the
                    // same value that was signed.
                    long newTimestamp = NtpTimeSync.getAdjustedTime();
                    AliAgentImpl.sGetSignTimestamp = String.valueOf(newTimestamp);
                    String clientId = String.format(
                            "appId=%s&token=%s&productKey=%s&deviceName=%s&timestamp=%d",
                            appId, token, productKey, deviceName, newTimestamp);
                    businessSign = SignUtils.hmacSHA256(deviceSecret, clientId);
                    // Persisting here lets a later doConnect restore the refreshed token without a
                    // network request.
                    saveAuthCache();

                    if (updateCallback != null) {
                        AuthInfoRes authInfoRes = new AuthInfoRes();
                        authInfoRes.setExpireTime(expireTime);
                        authInfoRes.setToken(token);
                        authInfoRes.setAppId(appId);
                        authInfoRes.setProductKey(productKey);
                        authInfoRes.setDeviceName(deviceName);
                        authInfoRes.setBusinessSign(businessSign);
                        authInfoRes.setTimestamp(AliAgentImpl.sGetSignTimestamp);
                        authInfoRes.setSignMethod("hmacsha256");
                        updateCallback.onUpdateSuccess(authInfoRes);
                    }
                } else {
                    // A null response or empty token is reported as an update failure, leaving the
                    // stored credentials unchanged.
                    if (updateCallback != null) {
                        updateCallback.onUpdateFailed();
                    }
                }
            }

            @Override
            public void onTokenReceivedFailed(String msg) {
                LogUtils.warn(TAG, "refresh expired token failed: " + msg);
                if (updateCallback != null) {
                    updateCallback.onUpdateFailed();
                }
            }
        });
    }

    /**
     * Reads the static fields at call time; a null productKey makes the MD5 step throw inside the
     * try, so the failure is only logged and nothing is stored.
     */
    private static void saveAuthCache() {
        AuthCache authCache = new AuthCache();
        authCache.setDs(deviceSecret);
        authCache.setExpiretime(expireTime);
        authCache.setToken(token);
        authCache.setAppId(appId);
        authCache.setSign2(businessSign);
        authCache.setTimestamp2(AliAgentImpl.sGetSignTimestamp);
        authCache.setPpeEnv(ppeEnv);
        authCache.setPpeEnvCached(true);
        String authCacheJsonStr = JsonUtils.GSON.toJson(authCache);

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(productKey.getBytes());
            byte[] aes_ket = digest.digest();
            byte[] resultData = AesCbcTools.encodeByCBC(aes_ket, aes_ket, authCacheJsonStr.getBytes());
            String resultHexStr = ByteTools.byteArrToHex(resultData);
            String cacheKey = productKey + "###" + deviceName;
            SharedPrefsStore.getInstance().putString(cacheKey, resultHexStr);
        } catch (Exception e) {
            LogUtils.error(TAG, "Save auth cache failed", e);
        }
    }

    @Override
    public void addLpConnectStateCallback(IConnectCallback connectCallback) {
        LogUtils.debug(TAG, "addLpConnectStateCallback");
        // Duplicates are detected by equals, so adding the same listener twice registers it once.
        if(!mConnectCallbacks.contains(connectCallback)) {
            mConnectCallbacks.add(connectCallback);
        }
    }

    /**
     * True if the flag is set or any device key is still recorded.
     */
    public static boolean isAuthSuccess() {
        return isAuthSuccess || !sAuthedDeviceIds.isEmpty();
    }

    /**
     * Clear the authenticating flag manually (or if an error occurs).
     */
    public void clearAuthenticating() {
        this.authenticatingDeviceName = null;
        LogUtils.debug(TAG, "clearAuthenticating");
    }
    /**
     * Marks which device name has an authentication in progress; isAuthenticatingForDeviceName
     * compares against it.
     */
    public void setAuthenticatingDeviceName(String deviceName) {
        this.authenticatingDeviceName = deviceName;
        BusinessLogger.logConcat("setAuthenticatingDeviceName ", deviceName, TAG);
    }
    /**
     * A null name is never reported as authenticating.
     */
    public boolean isAuthenticatingForDeviceName(String deviceName) {
        return deviceName != null && deviceName.equals(authenticatingDeviceName);
    }
    /**
     * Clears when no name is given or the name matches; a different, non-empty name leaves the
     * flag alone.
     */
    private void clearAuthenticatingIfMatches(String deviceName) {
        if (TextUtils.isEmpty(authenticatingDeviceName)) return;
        if (!TextUtils.isEmpty(deviceName) && !TextUtils.equals(deviceName, authenticatingDeviceName)) return;
        clearAuthenticating();
    }

    /**
     * Passing false also empties the authed device set, so every device gets callbacks again on
     * its next authentication; true leaves the set untouched.
     */
    public static void setIsAuthSuccess(boolean isAuthSuccess) {
        AuthApiImpl.isAuthSuccess = isAuthSuccess;
        if (!isAuthSuccess) {
            clearAuthedDevices();
        }
    }

    /**
     * Cache path of doConnect: restores every credential, applies the PPE setting to the cloud
     * config and restores the sign timestamp before notifying listeners.
     */
    public void hasAuth(BluetoothDeviceBean btdb, String productKey, String deviceName, String deviceSecret,
                        long expireTime, String businessSign, String token, String timestamp, String appId,
                        String ppeEnv) {
        AuthApiImpl.productKey = productKey;
        AuthApiImpl.deviceName = deviceName;
        AuthApiImpl.deviceSecret = deviceSecret;
        AuthApiImpl.expireTime = expireTime;
        AuthApiImpl.businessSign = businessSign;
        AuthApiImpl.token = token;
        AuthApiImpl.appId = appId;
        AuthApiImpl.ppeEnv = ppeEnv;
        StarburstConfigImpl.updateCloudPpe(ppeEnv);
        AliAgentImpl.sGetSignTimestamp = timestamp;
        LogUtils.debug(TAG, "hasAuth");
        ConnectedDeviceManager.getInstance().addDevice(btdb);
        // Apply auth state to all connected devices sharing this device name
        List<BluetoothDeviceBean> devices = getDevicesWithDeviceName(deviceName);
        if (devices.isEmpty()) {
            devices = new ArrayList<>();
            devices.add(btdb);
        }
        clearAuthenticating();

        List<BluetoothDeviceBean> toCallbackDevices = new ArrayList<>();
        for (BluetoothDeviceBean d : devices) {
            if (markAuthedIfFirstTime(d)) {
                toCallbackDevices.add(d);
            }
        }

        // Newly authed devices notify every listener, in registration order, with no priority for
        // any class.
        if (!toCallbackDevices.isEmpty()) {
            isAuthSuccess = true;
            for (BluetoothDeviceBean d : toCallbackDevices) {
                for (IConnectCallback connectCallback : mConnectCallbacks) {
                    connectCallback.onIotConnected(d);
                    connectCallback.onAuthentication(d);
                }
            }
        } else {
            // When all devices were already authed, only callbacks whose class is named
            // AliAgentImpl get onIotConnected again, and none gets onAuthentication.
            for (BluetoothDeviceBean d : devices) {
                for (IConnectCallback connectCallback : mConnectCallbacks) {
                    if (connectCallback.getClass().getSimpleName().equals("AliAgentImpl")) {
                        LogUtils.debug(TAG, "IConnectCallback ==> " + "AliAgentImpl--" + connectCallback.getClass().getSimpleName());
                        connectCallback.onIotConnected(d);
                    }
                }
            }
        }
    }

}
