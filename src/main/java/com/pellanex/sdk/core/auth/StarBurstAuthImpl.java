/*
 * Sends the SDK's two device-auth requests, token fetch and device registration, as JSON POSTs and
 * reports each outcome only through the caller's callback. Each method builds a JSONObject body
 * and posts it through OkHttpUtils with a 10-second call timeout. All result handling happens in
 * parseNetworkResponse, and onResponse is left empty. A successful token response also passes its
 * PPE environment to StarburstConfigImpl before the callback runs. A single lazily created
 * instance is shared through getInstance, and every callback invocation is guarded against a null
 * callback.
 */
package com.pellanex.sdk.core.auth;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.common.okhttp.callback.Callback;
import com.pellanex.sdk.core.auth.callback.IDeviceRegisterCallback;
import com.pellanex.sdk.core.auth.callback.TokenReceivedCallback;
import com.pellanex.sdk.core.auth.model.DeviceRegisterRespBean;
import com.pellanex.sdk.core.auth.model.GetTokenResponseBean;
import com.pellanex.sdk.core.network.NetworkConstants;
import com.pellanex.sdk.utils.LogUtils;
import com.pellanex.sdk.utils.StarburstConfigImpl;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Response;

import org.json.JSONObject;

public class StarBurstAuthImpl {

    private static final String TAG = "StartBurstAuthImpl";
    /**
     * Ten seconds, passed to callTimeOut on both the token request and the register request.
     */
    private static final long AUTH_CALL_TIMEOUT_MS = 10_000L;

    /**
     * Created empty by the private constructor; it is public and not final, so any holder of the
     * instance can read or replace it.
     */
    public Map<String, GetTokenResponseBean> tokenResponseBeanMap;

    private StarBurstAuthImpl() {
        tokenResponseBeanMap = new HashMap<>();
    }

    /**
     * The holder-class idiom: INSTANCE is built when SingletonHelper is first initialised, on the
     * first call here, and JVM class initialisation runs that once even under concurrent first
     * calls.
     */
    public static StarBurstAuthImpl getInstance() {
        return SingletonHelper.INSTANCE;
    }

    public static class SingletonHelper {
        private static final StarBurstAuthImpl INSTANCE = new StarBurstAuthImpl();

        private SingletonHelper() {
        }
    }

    /**
     * The token argument is sent as the "sign" field, next to the appid read from
     * AuthApiImpl.appId. The method returns at once, and the result arrives later through
     * tokenReceivedCallback.
     */
    public void getTokenInfo(String productKey, String deviceName, String token, String signMethod, long timeStamp, TokenReceivedCallback tokenReceivedCallback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("appid", AuthApiImpl.appId);
            jsonObject.put("productKey", productKey);
            jsonObject.put("deviceName", deviceName);
            jsonObject.put("timestamp", timeStamp);
            jsonObject.put("signMethod", signMethod);
            jsonObject.put("sign", token);

            OkHttpUtils.postString()
                    .url(NetworkConstants.getTokenUrl())
                    .addPpeHeadersIfNeeded("auth")
                    .mediaType(MediaType.parse("application/json; charset=utf-8"))
                    .content(jsonObject.toString())
                    .build()
                    .callTimeOut(AUTH_CALL_TIMEOUT_MS)
                    .execute(new Callback() {
                        // The parsed value is discarded, since null is returned and onResponse
                        // does nothing, so success and failure are both reported from here.
                        @Override
                        public Object parseNetworkResponse(Response response, int id) throws Exception {
                            if (response.isSuccessful()) {
                                String responseData = "";
                                if (response.body() != null) {
                                    responseData = response.body().string();
                                }
                                LogUtils.logRedacted(TAG, "Token response: " + responseData);
                                Gson gson = new Gson();
                                GetTokenResponseBean bean = gson.fromJson(responseData, GetTokenResponseBean.class);
                                // Success needs both a 2xx status and a non-empty token. A 200
                                // whose body parses to null, or carries an empty token, takes the
                                // "get token fail" branch instead.
                                if (bean != null && !TextUtils.isEmpty(bean.getToken())) {
                                    // Runs before onTokenReceived is called, so the PPE setting is
                                    // applied first.
                                    StarburstConfigImpl.updateCloudPpe(bean.getPpeEnv());
                                    if (tokenReceivedCallback != null) {
                                        tokenReceivedCallback.onTokenReceived(bean);
                                    }
                                } else if (tokenReceivedCallback != null) {
                                    tokenReceivedCallback.onTokenReceivedFailed("get token fail");
                                }
                            } else {
                                String responseData = "";
                                if (response.body() != null) {
                                    responseData = response.body().string();
                                }
                                // The body is included verbatim, e.g. a 401 with body {"msg":"bad
                                // sign"} gives "get token failed: httpCode=401, body={"msg":"bad
                                // sign"}".
                                String errorMessage = "get token failed: httpCode=" + response.code()
                                        + ", body=" + responseData;
                                LogUtils.error(TAG, errorMessage);
                                if (tokenReceivedCallback != null) {
                                    tokenReceivedCallback.onTokenReceivedFailed(errorMessage);
                                }
                            }
                            return null;
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            if (tokenReceivedCallback != null) {
                                // e.getMessage() can be null, so callers may receive a null
                                // failure message.
                                tokenReceivedCallback.onTokenReceivedFailed(e.getMessage());
                            }
                            LogUtils.errorWithException(TAG, "Token request failed", e);
                        }

                        @Override
                        public void onResponse(Object response, int id) {
                        }
                    });
        } catch (Exception e) {
            // Catches failures while building the JSON or the request, and reports them through
            // the callback rather than throwing.
            LogUtils.errorWithException(TAG, "Build token request failed", e);
            if (tokenReceivedCallback != null) {
                tokenReceivedCallback.onTokenReceivedFailed(e.getMessage());
            }
        }
    }

    /**
     * Unlike the token request, the body has no appid and sends a random value in place of a
     * timestamp. A registration counts as successful only when the response carries a non-empty
     * deviceSecret.
     */
    public void registerDevice(String productKey, String deviceName, String random, String sign, String signMethod,
                               IDeviceRegisterCallback deviceRegisterCallback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("productKey", productKey);
            jsonObject.put("deviceName", deviceName);
            jsonObject.put("random", random);
            jsonObject.put("signMethod", signMethod);
            jsonObject.put("sign", sign);

            OkHttpUtils.postString()
                    .url(NetworkConstants.getDeviceRegisterUrl())
                    .addPpeHeadersIfNeeded("auth")
                    .mediaType(MediaType.parse("application/json; charset=utf-8"))
                    .content(jsonObject.toString())
                    .build()
                    .callTimeOut(AUTH_CALL_TIMEOUT_MS)
                    .execute(new Callback() {
                        @Override
                        public Object parseNetworkResponse(Response response, int id) {
                            // On a non-2xx status, a log line is written and the callback is
                            // told of the failure with the status code.
                            if (response.isSuccessful()) {
                                String responseData = null;
                                try {
                                    // A null body throws here and is caught below, turning into a
                                    // failure callback with the exception's message.
                                    responseData = response.body().string();
                                    LogUtils.logRedacted(TAG, "Auth response: " + responseData);
                                    Gson gson = new Gson();
                                    DeviceRegisterRespBean bean = gson.fromJson(responseData, DeviceRegisterRespBean.class);
                                    if (deviceRegisterCallback != null) {
                                        // If Gson returns null, for example for an empty body,
                                        // this dereference throws and the catch reports the
                                        // failure. When the callback is null, the bean is never
                                        // touched.
                                        if (!TextUtils.isEmpty(bean.getDeviceSecret())) {
                                            deviceRegisterCallback.onDeviceRegisterSuccess(bean);
                                        } else {
                                            deviceRegisterCallback.onDeviceRegisterFailed("deviceSecret is null");
                                        }
                                    }
                                } catch (Exception e) {
                                    // An exception thrown by onDeviceRegisterSuccess itself is
                                    // also caught here, so the failure callback can follow a
                                    // success call.
                                    if (deviceRegisterCallback != null) {
                                        deviceRegisterCallback.onDeviceRegisterFailed(e.getMessage());
                                    }
                                }
                            } else {
                                // Only the status code is reported on this path; the error body is
                                // not read.
                                LogUtils.error(TAG, "Register request failed with status code: " + response.code());
                                if (deviceRegisterCallback != null) {
                                    deviceRegisterCallback.onDeviceRegisterFailed("Register request failed with status code: " + response.code());
                                }
                            }

                            return null;
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            if (deviceRegisterCallback != null) {
                                deviceRegisterCallback.onDeviceRegisterFailed(e.getMessage());
                            }
                            LogUtils.errorWithException(TAG, "Register request failed", e);
                        }

                        @Override
                        public void onResponse(Object response, int id) {
                        }
                    });
        } catch (Exception e) {
            // Unlike getTokenInfo, a failure while building the request is rethrown to the caller
            // instead of going to the callback.
            throw new RuntimeException(e);
        }
    }
}
