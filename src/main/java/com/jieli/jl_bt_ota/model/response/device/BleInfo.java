/*
 * Holds a device's BLE settings and converts them to and from a compact byte layout. The layout is
 * one BLE-only byte, the six-byte BLE address, then an optional flag byte whose bit 0 requests
 * switching from BLE to SPP during upgrade. parse fills the fields through the fluent setters and
 * returns the bytes consumed; toData writes the same layout back.
 */
package com.jieli.jl_bt_ota.model.response.device;

import android.bluetooth.BluetoothAdapter;

import com.jieli.jl_bt_ota.interfaces.command.IDataOp;
import com.jieli.jl_bt_ota.util.CHexConver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * ble 信息
 */
public class BleInfo implements IDataOp {
    private boolean bleOnly; //ble only

    private String bleAddr; //bluetooth address

    private boolean isBLEToSppWay; //BLE升级时转SPP升级标志

    @Override
    public int parse(byte[] data) {
        // Needs the BLE-only byte plus all six address bytes; a shorter input returns 0 and
        // changes nothing.
        if (data == null || data.length < 7) return 0;
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // Only a byte equal to 1 marks BLE-only; any other value reads as false.
        setBleOnly(CHexConver.byteToInt(buffer.get()) == 1);
        byte[] addrBytes = new byte[6];
        buffer.get(addrBytes);
        setBleAddr(CHexConver.hexDataCovetToAddress(addrBytes));
        // The eighth byte is optional, so parse returns 7 without it and 8 with it. Only bit 0 of
        // that byte is read.
        if (buffer.hasRemaining()) {
            setBLEToSppWay(CHexConver.checkBitValue(buffer.get(), 0));
        }
        return buffer.position();
    }

    @Override
    public byte[] toData() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            // If the address fails Android's format check, nothing is written and an empty array
            // comes back, whatever the flags hold.
            if (BluetoothAdapter.checkBluetoothAddress(bleAddr)) {
                stream.write(bleOnly ? 1 : 0);
                stream.write(CHexConver.addressCovertToByteArray(bleAddr));
                // toData always writes the eighth byte, so valid output is 8 bytes, one more than
                // parse's minimum.
                byte isToSppWay = (byte) 0;
                isToSppWay = CHexConver.setBitValue(isToSppWay, 0, isBLEToSppWay);
                stream.write(isToSppWay);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stream.toByteArray();
    }

    public String getBleAddr() {
        return bleAddr;
    }

    public boolean isBLEToSppWay() {
        return isBLEToSppWay;
    }

    public boolean isBleOnly() {
        return bleOnly;
    }

    public BleInfo setBLEToSppWay(boolean BLEToSppWay) {
        isBLEToSppWay = BLEToSppWay;
        return this;
    }

    public BleInfo setBleAddr(String bleAddr) {
        this.bleAddr = bleAddr;
        return this;
    }

    public BleInfo setBleOnly(boolean bleOnly) {
        this.bleOnly = bleOnly;
        return this;
    }

    @Override
    public String toString() {
        return "BleInfo{" +
                "bleOnly=" + bleOnly +
                ", bleAddr='" + bleAddr + '\'' +
                ", isBLEToSppWay=" + isBLEToSppWay +
                '}';
    }
}
