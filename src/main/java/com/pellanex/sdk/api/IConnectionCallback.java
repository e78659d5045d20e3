package com.pellanex.sdk.api;

import com.pellanex.sdk.core.device.bt.BluetoothDeviceBean;

/**
 * 网络 + 鉴权 回调接口
 */
public interface IConnectionCallback {

    /***
     * IoT 连接成功
     * @param bluetoothDeviceBean 当前连接上的设备
     */
    void onIotConnected(BluetoothDeviceBean bluetoothDeviceBean);

    /***
     * IoT 连接断开
     * @param bluetoothDeviceBean 当前连接上的设备
     */
    void onIotDisconnected(BluetoothDeviceBean bluetoothDeviceBean);

    /***
     * IoT 连接失败
     * @param bluetoothDeviceBean 当前连接上的设备
     * @param message 失败提示信息
     * @param errorCode 错误码
     */
    void onIotConnectFailure(BluetoothDeviceBean bluetoothDeviceBean, String message, int errorCode);

    /***
     * 鉴权完成
     * @param bluetoothDeviceBean 当前连接上的设备
     */
    void onAuthentication(BluetoothDeviceBean bluetoothDeviceBean);
}
