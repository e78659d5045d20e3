package com.pellanex.sdk.core.auth;

import android.content.Context;
import android.text.TextUtils;

import com.pellanex.sdk.core.auth.api.IConnectCallback;
import com.pellanex.sdk.core.auth.callback.IRegisterCallback;
import com.pellanex.sdk.core.device.api.IAliAgent;
import com.pellanex.sdk.core.device.bt.BluetoothDeviceBean;
import com.pellanex.sdk.core.device.bt.api.IAliBt;
import com.pellanex.sdk.core.device.bt.api.IBtDataUploadCallback;
import com.pellanex.sdk.core.device.bt.callback.IFgsStateCheckCallback;
import com.pellanex.sdk.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Carries a device's sign-in between the device (JSON messages over cmd 65, each with a "sid")
 * and the cloud (AuthApiImpl):
 * <pre>
 * GTD  phone {"sid":"GTD"}
 *      device {"sid":"GTD","productKey","deviceName","registered":bool
 *              [unregistered: "timestamp","sonce","sign" = HMAC-SHA1(productSecret,
 *               "deviceName" + dn + "productKey" + pk + "random" + timestamp)]}
 * FGS  phone {"sid":"FGS","productKey","deviceName","deviceSecret"} after the cloud registered it
 *      device {"sid":"FGS","code":0}
 * FND  phone {"sid":"FND"}
 *      device {"sid":"FND","productKey","deviceName","timestamp","sign" = HMAC-SHA1(deviceSecret,
 *              "clientId" + pk + "." + dn + "deviceName" + dn + "productKey" + pk + "timestamp" + ts)}
 * TKN  phone {"sid":"TKN","token","timestamp","appId"}
 *      device {"sid":"TKN","sign" = HMAC-SHA256(deviceSecret, "appId=..&token=..&productKey=..
 *              &deviceName=..&timestamp=..")}
 * </pre>
 * A device answer with a "code" other than 0 is a failure.
 */
public class AliAgentImpl implements IAliAgent, IConnectCallback, IBtDataUploadCallback {
    private static final String TAG = "AliAgentImpl";
    /** The timestamp the device signed its sign-in request with. */
    public static String sAuthTimestamp;
    /** The timestamp of the business sign in use. */
    public static String sGetSignTimestamp;

    private final Context mContext;
    private volatile IAliBt mAliBt;
    private final Map<String, IFgsStateCheckCallback> mFgsChecks = new ConcurrentHashMap<>();

    public AliAgentImpl(Context context) {
        mContext = context;
        AuthApiImpl.getInstance(context).addLpConnectStateCallback(this);
    }

    private AuthApiImpl authApi() {
        return AuthApiImpl.getInstance(mContext);
    }

    private static String key(BluetoothDeviceBean deviceBean) {
        return deviceBean == null ? "" : String.valueOf(deviceBean.getDeviceId());
    }

    private void send(BluetoothDeviceBean deviceBean, JSONObject message) {
        IAliBt aliBt = mAliBt;
        if (aliBt == null) {
            LogUtils.warn(TAG, "send: no device link for " + message.optString("sid"));
            return;
        }
        aliBt.sendData(deviceBean, message.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    private static JSONObject message(String sid) {
        JSONObject json = new JSONObject();
        try {
            json.put("sid", sid);
        } catch (JSONException ignored) {
        }
        return json;
    }

    @Override
    public void customBtImpl(IAliBt aliBt) {
        mAliBt = aliBt;
        if (aliBt != null) {
            aliBt.setBtDataUploadCallback(this);
        }
    }

    @Override
    public void checkFgsState(BluetoothDeviceBean deviceBean, IFgsStateCheckCallback callback) {
        mFgsChecks.put(key(deviceBean), callback);
        send(deviceBean, message("GTD"));
    }

    @Override
    public void deviceConnect(BluetoothDeviceBean deviceBean) {
        send(deviceBean, message("FND"));
    }

    @Override
    public void getSignByTokenFromDevice(BluetoothDeviceBean deviceBean, String token, String timestamp, String appId) {
        sGetSignTimestamp = timestamp;
        try {
            send(deviceBean, message("TKN").put("token", token).put("timestamp", timestamp).put("appId", appId));
        } catch (JSONException e) {
            LogUtils.error(TAG, "getSignByTokenFromDevice failed", e);
        }
    }

    @Override
    public void disconnectLp(BluetoothDeviceBean deviceBean) {
        authApi().disconnect(deviceBean);
    }

    @Override
    public void onDataUpload(BluetoothDeviceBean deviceBean, byte[] data) {
        JSONObject json;
        try {
            json = new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            LogUtils.warn(TAG, "onDataUpload: not JSON");
            return;
        }
        String sid = json.optString("sid");
        int code = json.optInt("code", 0);
        String msg = json.optString("msg", sid + " failed: " + code);
        switch (sid) {
            case "GTD":
            case "FGS":
                onFgsAnswer(deviceBean, sid, json, code, msg);
                break;
            case "FND":
                if (code != 0) {
                    authApi().clearAuthenticating();
                    onIotConnectFailure(deviceBean, msg, code);
                    return;
                }
                sAuthTimestamp = json.optString("timestamp");
                authApi().doConnect(deviceBean, json.optString("productKey"), json.optString("deviceName"),
                        json.optString("sign"));
                break;
            case "TKN":
                if (code != 0 || TextUtils.isEmpty(json.optString("sign"))) {
                    authApi().clearAuthenticating();
                    onIotConnectFailure(deviceBean, msg, code);
                    return;
                }
                authApi().onSignUpdated(deviceBean, json.optString("sign"));
                break;
            default:
                LogUtils.debug(TAG, "onDataUpload: unhandled sid " + sid);
        }
    }

    private void onFgsAnswer(BluetoothDeviceBean deviceBean, String sid, JSONObject json, int code, String msg) {
        IFgsStateCheckCallback callback = mFgsChecks.get(key(deviceBean));
        if (code != 0) {
            mFgsChecks.remove(key(deviceBean));
            if (callback != null) callback.onFgsCheckError(deviceBean, msg, code);
            return;
        }
        if ("FGS".equals(sid) || json.optBoolean("registered")) {
            mFgsChecks.remove(key(deviceBean));
            if (callback != null) callback.onFgsCheckSuccess(deviceBean);
            return;
        }
        // Not registered yet: the cloud registers the device and its secret is handed to it.
        authApi().doRegister(deviceBean, json.optString("productKey"), json.optString("deviceName"),
                json.optString("sign"), json.optString("timestamp"), json.optString("sonce"), new IRegisterCallback() {
                    @Override
                    public void onRegisterSuccess(BluetoothDeviceBean bean, String productKey, String deviceName,
                                                  String deviceSecret, String timeStamp, String sonce) {
                        try {
                            send(bean, message("FGS").put("productKey", productKey).put("deviceName", deviceName)
                                    .put("deviceSecret", deviceSecret));
                        } catch (JSONException e) {
                            LogUtils.error(TAG, "FGS message failed", e);
                        }
                    }

                    @Override
                    public void onRegisterFailed(BluetoothDeviceBean bean, String message, int errorCode) {
                        IFgsStateCheckCallback pending = mFgsChecks.remove(key(bean));
                        if (pending != null) pending.onFgsCheckError(bean, message, errorCode);
                    }
                });
    }

    @Override
    public void onIotConnected(BluetoothDeviceBean deviceBean) {
        LogUtils.debug(TAG, "onIotConnected " + key(deviceBean));
    }

    @Override
    public void onAuthentication(BluetoothDeviceBean deviceBean) {
        LogUtils.debug(TAG, "onAuthentication " + key(deviceBean));
    }

    @Override
    public void onIotDisconnected(BluetoothDeviceBean deviceBean) {
        LogUtils.debug(TAG, "onIotDisconnected " + key(deviceBean));
    }

    @Override
    public void onIotConnectFailure(BluetoothDeviceBean deviceBean, String message, int code) {
        LogUtils.warn(TAG, "onIotConnectFailure " + key(deviceBean) + " " + code + " " + message);
    }
}
