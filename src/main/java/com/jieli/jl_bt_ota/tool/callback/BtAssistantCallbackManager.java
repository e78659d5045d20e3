/*
 * Delivers Bluetooth assistant events to every registered OnBtAssistantCallback through the base
 * helper: device connection, HFP, A2DP, discovery, discovery status and adapter state. Each
 * instance method wraps its arguments in a handler object and hands it to callbackEvent. For each
 * listener, the handler then calls one of the static notify methods, which forwards through a
 * private dispatch method to the matching listener method. The numeric type given to each handler
 * picks which notify method it reaches.
 */
package com.jieli.jl_bt_ota.tool.callback;

import discovery.DiscoveryEvent;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_bt_ota.interfaces.bt.OnBtAssistantCallback;
import com.jieli.jl_bt_ota.model.BleScanMessage;

/**
 * 蓝牙助理功能回调帮助类
 */
public class BtAssistantCallbackManager extends BaseCallbackHelper<OnBtAssistantCallback> {

    // 通知设备连接状态
    public static void notifyBtDeviceConnection(BluetoothDevice device, int state, OnBtAssistantCallback callback) {
        // This is static so that the shared handler classes can reach the listener without a
        // manager instance. The callback is dereferenced directly, so it must be non-null.
        dispatchBtDeviceConnection(device, state, callback);
    }

    // 通知Hfp状态
    public static void notifyHfpStatus(BluetoothDevice device, int status, OnBtAssistantCallback callback) {
        dispatchHfpStatus(device, status, callback);
    }

    // 通知A2DP状态
    public static void notifyA2dpStatus(BluetoothDevice device, int status, OnBtAssistantCallback callback) {
        dispatchA2dpStatus(device, status, callback);
    }

    // 通知发现设备
    public static void notifyDiscovery(BluetoothDevice device, BleScanMessage bleScanMessage, OnBtAssistantCallback callback) {
        dispatchDiscovery(device, bleScanMessage, callback);
    }

    // 通知适配器状态
    public static void notifyAdapterStatus(boolean btOn, boolean isSupportBle, OnBtAssistantCallback callback) {
        dispatchAdapterStatus(btOn, isSupportBle, callback);
    }

    private static void dispatchBtDeviceConnection(BluetoothDevice device, int status, OnBtAssistantCallback callback) {
        callback.onBtDeviceConnection(device, status);
    }

    private static void dispatchHfpStatus(BluetoothDevice device, int status, OnBtAssistantCallback callback) {
        callback.onHfpStatus(device, status);
    }

    private static void dispatchA2dpStatus(BluetoothDevice device, int status, OnBtAssistantCallback callback) {
        callback.onA2dpStatus(device, status);
    }

    private static void dispatchDiscovery(BluetoothDevice device, BleScanMessage bleScanMessage, OnBtAssistantCallback callback) {
        callback.onDiscovery(device, bleScanMessage);
    }

    /**
     * Only onDiscoveryStatus reaches this, through a lambda rather than a handler class.
     */
    private static void dispatchDiscoveryStatus(boolean isScanning, boolean isFound, OnBtAssistantCallback callback) {
        callback.onDiscoveryStatus(isScanning, isFound);
    }

    private static void dispatchAdapterStatus(boolean btOn, boolean isSupportBle, OnBtAssistantCallback callback) {
        callback.onAdapterStatus(btOn, isSupportBle);
    }

    public void onBtDeviceConnection(BluetoothDevice device, int status) {
        // Type 1 makes BtDeviceEventHandler call notifyBtDeviceConnection; type 0 would route to
        // the A2DP notification instead.
        BaseCallbackHelper.ICallbackHandler<OnBtAssistantCallback> iCallbackHandler
                = new BtDeviceEventHandler(device, status, 1);
        callbackEvent(iCallbackHandler);
    }

    public void onHfpStatus(BluetoothDevice device, int status) {
        // BtDeviceTargetHandler with type 0 casts the device back to BluetoothDevice and calls
        // notifyHfpStatus.
        BaseCallbackHelper.ICallbackHandler<OnBtAssistantCallback> iCallbackHandler
                = new BtDeviceTargetHandler(device, status, 0);
        callbackEvent(iCallbackHandler);
    }

    public void onA2dpStatus(BluetoothDevice device, int status) {
        // This uses the same handler class as onBtDeviceConnection, but type 0 routes to
        // notifyA2dpStatus.
        BaseCallbackHelper.ICallbackHandler<OnBtAssistantCallback> iCallbackHandler
                = new BtDeviceEventHandler(device, status, 0);
        callbackEvent(iCallbackHandler);
    }

    public void onDiscovery(BluetoothDevice device, BleScanMessage bleScanMessage) {
        // A DiscoveryEvent is built from the device and scan message and handed to every listener.
        BaseCallbackHelper.ICallbackHandler<OnBtAssistantCallback> iCallbackHandler
                = new DiscoveryEvent(device, bleScanMessage);
        callbackEvent(iCallbackHandler);
    }

    public void onDiscoveryStatus(boolean isScanning, boolean isFound) {
        // The lambda captures both flags, so each listener gets the values from the time of this
        // call even when the dispatch is posted to the main thread.
        BaseCallbackHelper.ICallbackHandler<OnBtAssistantCallback> iCallbackHandler
                = callback -> dispatchDiscoveryStatus(isScanning, isFound, callback);
        callbackEvent(iCallbackHandler);
    }

    public void onAdapterStatus(boolean btOn, boolean isSupportBle) {
        // BtStatusHandler with type 0 calls notifyAdapterStatus. isSupportBle travels in its field
        // named discovering and comes back out as the second argument.
        BaseCallbackHelper.ICallbackHandler<OnBtAssistantCallback> iCallbackHandler
                = new BtStatusHandler(btOn, isSupportBle, 0);
        callbackEvent(iCallbackHandler);
    }
}
