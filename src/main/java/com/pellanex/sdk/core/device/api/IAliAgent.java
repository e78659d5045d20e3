package com.pellanex.sdk.core.device.api;

import com.pellanex.sdk.core.device.bt.BluetoothDeviceBean;
import com.pellanex.sdk.core.device.bt.api.IAliBt;
import com.pellanex.sdk.core.device.bt.callback.IFgsStateCheckCallback;

/** The agent that carries a device's sign-in between the device and the cloud. */
public interface IAliAgent {
    void customBtImpl(IAliBt aliBt);

    void deviceConnect(BluetoothDeviceBean deviceBean);

    void disconnectLp(BluetoothDeviceBean deviceBean);

    void getSignByTokenFromDevice(BluetoothDeviceBean deviceBean, String token, String timestamp, String appId);

    void checkFgsState(BluetoothDeviceBean deviceBean, IFgsStateCheckCallback callback);
}
