package com.pellanex.sdk.core.device.bt.api;

import com.pellanex.sdk.core.device.bt.BluetoothDeviceBean;
import com.pellanex.sdk.core.device.bt.callback.ISend2BtCallback;

public interface IAliBt {
    void setBtDataUploadCallback(IBtDataUploadCallback callback);

    void sendData(BluetoothDeviceBean deviceBean, byte[] data, ISend2BtCallback callback);
}
