/*
 * Holds one connected Bluetooth device's id, name and master or slave role as a serializable
 * value, which ConnectedDeviceManager reads and updates.
 */
package com.pellanex.sdk.core.device.bt;

import java.io.Serializable;

public class BluetoothDeviceBean implements Serializable {
    private String deviceId;
    /**
     * Not set by the constructor, so it stays null until setDeviceName is called.
     */
    private String deviceName;
    private BluetoothDeviceType deviceType;

    public BluetoothDeviceBean(String deviceId, BluetoothDeviceType bluetoothDeviceType) {
        this.deviceId = deviceId;
        this.deviceType = bluetoothDeviceType;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public BluetoothDeviceType getDeviceType() {
        return this.deviceType;
    }

    public void setDeviceType(BluetoothDeviceType bluetoothDeviceType) {
        this.deviceType = bluetoothDeviceType;
    }

    @Override
    public String toString() {
        // Omits deviceId, so two beans that differ only by id print the same.
        return "BluetoothDeviceBean{deviceType=" + this.deviceType + ", deviceName='" + this.deviceName + "'}";
    }
}
