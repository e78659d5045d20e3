/*
 * Relays BLE connection and GATT callback events to OnBtBleListener instances. Each public on*
 * method passes the inherited callbackEvent an action taking one listener, and that action
 * forwards the same arguments to a matching private static invoke* helper. Most helpers call the
 * listener method directly. The three overloads that carry an explicit byte array go through
 * separate bridge invoker classes instead. Those overloads sit beside older forms without the
 * array, following the newer BluetoothGattCallback signatures that pass the value separately from
 * the characteristic or descriptor.
 */
package com.jieli.jl_bt_ota.tool.ble;

import app.bridge.DescriptorReadWithDataInvoker;
import app.bridge.CharacteristicChangedWithDataInvoker;

import relay.CharacteristicReadWithDataInvoker;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.jieli.jl_bt_ota.interfaces.bt.OnBtBleListener;
import com.jieli.jl_bt_ota.tool.callback.BaseCallbackHelper;

/**
 * BLE连接回调事件管理类
 */
public class BtBleCallbackManager extends BaseCallbackHelper<OnBtBleListener> {

    /**
     * Takes a BluetoothDevice rather than a BluetoothGatt, so listeners learn the connection
     * status before any GATT object is in hand.
     */
    public void onBleConnection(BluetoothDevice device, int status) {
        callbackEvent(l -> invokeBleConnection(device, status, l));
    }

    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        callbackEvent(l -> invokeConnectionStateChange(gatt, status, newState, l));
    }

    /**
     * Older form without a value; listeners read the data from the characteristic object itself.
     */
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        callbackEvent(l -> invokeCharacteristicChanged(gatt, characteristic, l));
    }

    /**
     * The value array is captured by reference, so every listener reached through this action
     * receives the same array instance.
     */
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        callbackEvent(l -> invokeCharacteristicChangedWithData(gatt, characteristic, value, l));
    }

    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        callbackEvent(l -> invokeCharacteristicRead(gatt, characteristic, status, l));
    }

    /**
     * Keeps the platform's parameter order, with value before status; the descriptor overload at
     * the next pair puts status before data.
     */
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        callbackEvent(l -> invokeCharacteristicReadWithData(gatt, characteristic, value, status, l));
    }

    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        callbackEvent(l -> invokeCharacteristicWrite(gatt, characteristic, status, l));
    }

    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        callbackEvent(l -> invokeDescriptorRead(gatt, descriptor, status, l));
    }

    /**
     * Here status precedes data, unlike the characteristic read overload; the helper below
     * preserves that order when calling its invoker.
     */
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] data) {
        callbackEvent(l -> invokeDescriptorReadWithData(gatt, descriptor, status, data, l));
    }

    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        callbackEvent(l -> invokeDescriptorWrite(gatt, descriptor, status, l));
    }

    /**
     * Forwards the negotiated MTU unchanged; the status argument tells listeners whether the
     * change succeeded.
     */
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        callbackEvent(l -> invokeMtuChanged(gatt, mtu, status, l));
    }

    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        callbackEvent(l -> invokePhyRead(gatt, txPhy, rxPhy, status, l));
    }

    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        callbackEvent(l -> invokePhyUpdate(gatt, txPhy, rxPhy, status, l));
    }

    /**
     * The interval, latency and timeout values are passed through without conversion.
     */
    public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
        callbackEvent(l -> invokeConnectionUpdated(gatt, interval, latency, timeout, status, l));
    }

    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        callbackEvent(l -> invokeServicesDiscovered(gatt, status, l));
    }

    /**
     * Device-switch notice with only a BluetoothDevice, dispatched the same way as the GATT
     * events.
     */
    public void onSwitchBleDevice(BluetoothDevice device) {
        callbackEvent(l -> invokeSwitchBleDevice(device, l));
    }

    /**
     * Static and stateless, so each helper depends only on its arguments and the listener it is
     * given.
     */
    private static void invokeBleConnection(BluetoothDevice device, int status, OnBtBleListener l) {
        l.onBleConnection(device, status);
    }

    private static void invokeConnectionStateChange(BluetoothGatt gatt, int status, int newState, OnBtBleListener l) {
        l.onConnectionStateChange(gatt, status, newState);
    }

    private static void invokeCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, OnBtBleListener l) {
        l.onCharacteristicChanged(gatt, characteristic);
    }

    /**
     * Delegates to CharacteristicChangedWithDataInvoker instead of calling the listener, keeping
     * the array-carrying call out of this class.
     */
    private static void invokeCharacteristicChangedWithData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, OnBtBleListener l) {
        CharacteristicChangedWithDataInvoker.invoke(gatt, characteristic, value, l);
    }

    private static void invokeCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, OnBtBleListener l) {
        l.onCharacteristicRead(gatt, characteristic, status);
    }

    /**
     * Same delegation pattern, through CharacteristicReadWithDataInvoker from a different package
     * than the other two invokers.
     */
    private static void invokeCharacteristicReadWithData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status, OnBtBleListener l) {
        CharacteristicReadWithDataInvoker.invoke(gatt, characteristic, value, status, l);
    }

    private static void invokeCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, OnBtBleListener l) {
        l.onCharacteristicWrite(gatt, characteristic, status);
    }

    private static void invokeDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, OnBtBleListener l) {
        l.onDescriptorRead(gatt, descriptor, status);
    }

    /**
     * Argument order status then data matches the public overload it serves.
     */
    private static void invokeDescriptorReadWithData(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] data, OnBtBleListener l) {
        DescriptorReadWithDataInvoker.invoke(gatt, descriptor, status, data, l);
    }

    private static void invokeDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, OnBtBleListener l) {
        l.onDescriptorWrite(gatt, descriptor, status);
    }

    private static void invokeMtuChanged(BluetoothGatt gatt, int mtu, int status, OnBtBleListener l) {
        l.onMtuChanged(gatt, mtu, status);
    }

    private static void invokePhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status, OnBtBleListener l) {
        l.onPhyRead(gatt, txPhy, rxPhy, status);
    }

    private static void invokePhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status, OnBtBleListener l) {
        l.onPhyUpdate(gatt, txPhy, rxPhy, status);
    }

    private static void invokeConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status, OnBtBleListener l) {
        // The listener method is named onConnectionUpdatedCallback, not onConnectionUpdated like
        // the public entry point.
        l.onConnectionUpdatedCallback(gatt, interval, latency, timeout, status);
    }

    private static void invokeServicesDiscovered(BluetoothGatt gatt, int status, OnBtBleListener l) {
        l.onServicesDiscovered(gatt, status);
    }

    /**
     * Last of the one-to-one forwards; a new event needs both a public on* method and a helper
     * here.
     */
    private static void invokeSwitchBleDevice(BluetoothDevice device, OnBtBleListener l) {
        l.onSwitchBleDevice(device);
    }
}
