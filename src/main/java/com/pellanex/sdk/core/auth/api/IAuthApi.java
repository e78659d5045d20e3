package com.pellanex.sdk.core.auth.api;

import com.pellanex.sdk.core.auth.callback.IRegisterCallback;
import com.pellanex.sdk.core.device.bt.BluetoothDeviceBean;

/** Sign-in of a device with the cloud. */
public interface IAuthApi {
    void doConnect(BluetoothDeviceBean deviceBean, String productKey, String deviceName, String sign);

    void doRegister(BluetoothDeviceBean deviceBean, String productKey, String deviceName, String sign,
                    String timeStamp, String sonce, IRegisterCallback registerCallback);

    void onSignUpdated(BluetoothDeviceBean deviceBean, String sign);

    void disconnect(BluetoothDeviceBean deviceBean);

    String getBusinessSign();

    void updateToken(IAuthInfoUpdateCallback updateCallback);

    void addLpConnectStateCallback(IConnectCallback connectCallback);
}
