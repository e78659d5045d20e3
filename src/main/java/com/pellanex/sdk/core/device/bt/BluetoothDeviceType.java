/*
 * Role a device holds in ConnectedDeviceManager's list: master or slave.
 */
package com.pellanex.sdk.core.device.bt;

public enum BluetoothDeviceType {
    MASTER,
    SLAVE
}
