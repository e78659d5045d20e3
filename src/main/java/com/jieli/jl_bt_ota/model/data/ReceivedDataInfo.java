/*
 * Carries one chunk of bytes received from a Bluetooth device, together with that device and the
 * MTU size it sends with, so they travel as one DataInfo object.
 */
package com.jieli.jl_bt_ota.model.data;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_bt_ota.util.CHexConver;

/**
 * 设备接收到数据消息信息
 */
public class ReceivedDataInfo extends DataInfo {
    private final BluetoothDevice device;
    private final byte[] data;
    /**
     * Starts at 530 until setDeviceSendMtu replaces it, because the constructor never sets it.
     */
    private int deviceSendMtu = 530;

    public ReceivedDataInfo(BluetoothDevice device, byte[] data) {
        super(1);
        this.device = device;
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getDeviceSendMtu() {
        return deviceSendMtu;
    }

    public void setDeviceSendMtu(int deviceSendMtu) {
        this.deviceSendMtu = deviceSendMtu;
    }

    @Override
    public String toString() {
        return "ReceivedDataInfo{" +
                "device=" + device +
                ", data=" + CHexConver.byte2HexStr(data) +
                ", deviceSendMtu=" + deviceSendMtu +
                '}';
    }
}
