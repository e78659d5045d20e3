package com.pellanex.sdk.core.device.bt.api;

import com.pellanex.sdk.core.device.bt.BluetoothDeviceBean;

public interface IBtMsgCallback {
    void setReceivedCallBack(IBtReceiverCallback receiver);

    void toSend(BluetoothDeviceBean deviceBean, byte[] data);
}
