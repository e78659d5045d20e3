package com.pellanex.sdk.core.device.bt.callback;

import com.pellanex.sdk.core.device.bt.BluetoothDeviceBean;

public interface IFgsStateCheckCallback {
    void onFgsCheckSuccess(BluetoothDeviceBean deviceBean);

    void onFgsCheckError(BluetoothDeviceBean deviceBean, String message, int code);
}
