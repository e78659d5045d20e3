/*
 * Implements the public device API as a stateless singleton that forwards every call to the shared
 * feature, Bluetooth data and SDK managers. Feature results are normalized before they reach
 * callers.
 */
package com.pellanex.sdk.business;

import com.pellanex.sdk.api.IDeviceManagerApi;
import com.pellanex.sdk.api.IGetFileCallback;
import com.pellanex.sdk.api.ITcFeatureConfigCallback;
import com.pellanex.sdk.api.OnDeviceRecordStateListener;
import com.pellanex.sdk.core.AiAgentSdk;
import com.pellanex.sdk.core.asr.AsrBtDataManager;
import com.pellanex.sdk.core.device.bt.BluetoothDeviceBean;
import com.pellanex.sdk.core.device.bt.api.IBtMsgCallback;
import com.pellanex.sdk.core.device.bt.api.IOnBtInitStateListener;
import com.pellanex.sdk.core.feature.TcFeatureManager;
import com.pellanex.sdk.core.feature.TcFeatureResponse;
import com.pellanex.sdk.core.voicechat.VoiceChatBtDataManager;

import java.util.ArrayList;
import java.util.List;

public class DeviceManager implements IDeviceManagerApi {

    private static String TAG = "DeviceManagerManager";
    /**
     * Created eagerly; getInstance exposes only the interface type.
     */
    private static final DeviceManager sInstance = new DeviceManager();

    private DeviceManager() {
    }

    public static IDeviceManagerApi getInstance() {
        return sInstance;
    }

    @Override
    public String getCurrentTcId() {
        // Returns the empty string, not null, when no feature response is cached.
        if (TcFeatureManager.getInstance().getCached() != null) {
            return TcFeatureManager.getInstance().getCached().getTcID();
        }
        return "";
    }


    @Override
    public void getDeviceAudioFiles(int int_key, IGetFileCallback callback) {

        // Requests the device's cached recording for int_key and then gives the callback to
        // AsrBtDataManager; this method returns nothing itself.
        AsrBtDataManager.getInstance().getDeviceCacheRecord(int_key);
        AsrBtDataManager.getInstance().setFileCallback(callback);

    }

    @Override
    public void getTcFeatureList(ITcFeatureConfigCallback callback) {
        // The refresh runs unconditionally, so a null callback still starts it, and its outcome is
        // then discarded.
        TcFeatureManager.getInstance().refresh(new TcFeatureManager.RefreshCallback() {
            @Override
            public void onError(int code, String message) {
                if (callback != null) {
                    callback.onError(code, message);
                }
            }

            @Override
            public void onSuccess(TcFeatureResponse response) {
                if (callback == null) {
                    return;
                }
                // A null response or a null list becomes an empty list plus an empty id and name,
                // while the raw response is still passed last, possibly null.
                List features = response != null && response.getFeatureList() != null
                        ? response.getFeatureList()
                        : new ArrayList<>();
                callback.onSuccess(
                        response != null ? response.getTcID() : "",
                        response != null ? response.getTcName() : "",
                        features,
                        response);
            }
        });
    }

    @Override
    public void initBtHandler(BluetoothDeviceBean model, IOnBtInitStateListener onBtInitStateListener) {
        AiAgentSdk.getInstance().initBtMsg(model, onBtInitStateListener);
    }

    @Override
    public boolean isBleRecordFileSaveEnabled() {
        return AsrBtDataManager.getInstance().isRecordFileSaveEnabled();
    }

    @Override
    public boolean isTcFeatureEnabled(String featureId) {
        // Only the isAllowed flag of the TcFeatureManager verdict is reported; the language
        // overload below does the same with a language added.
        return TcFeatureManager.getInstance().checkFeature(featureId).isAllowed();
    }

    @Override
    public void setBleRecordFileSaveEnabled(boolean enabled) {
        AsrBtDataManager.getInstance().setRecordFileSaveEnabled(enabled);
    }

    @Override
    public void setBtMsgCallBack(IBtMsgCallback callBack) {
        AiAgentSdk.getInstance().setBtMsgCallback(callBack);
    }

    @Override
    public void setOnDeviceRecordStateListener(OnDeviceRecordStateListener onDeviceRecordStateListener) {
        // The same listener is registered on both the ASR and the voice-chat Bluetooth data
        // managers.
        AsrBtDataManager.getInstance().setOnDeviceRecordStateListener(onDeviceRecordStateListener);
        VoiceChatBtDataManager.getInstance().setOnDeviceRecordStateListener(onDeviceRecordStateListener);
    }

    @Override
    public boolean isTcFeatureEnabled(String featureId, String language) {
        return TcFeatureManager.getInstance().checkFeatureLanguage(featureId, language).isAllowed();
    }

}
