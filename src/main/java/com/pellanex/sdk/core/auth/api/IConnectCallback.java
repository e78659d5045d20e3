package com.pellanex.sdk.core.auth.api;

import com.pellanex.sdk.core.device.bt.BluetoothDeviceBean;

/** The sign-in state of a device. */
public interface IConnectCallback {
    void onIotConnected(BluetoothDeviceBean deviceBean);

    void onAuthentication(BluetoothDeviceBean deviceBean);

    void onIotDisconnected(BluetoothDeviceBean deviceBean);

    void onIotConnectFailure(BluetoothDeviceBean deviceBean, String message, int code);
}
