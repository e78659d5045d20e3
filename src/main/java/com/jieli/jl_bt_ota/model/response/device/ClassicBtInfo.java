/*
 * Holds a classic Bluetooth address with its profile and connection-state codes, and converts them
 * to and from a fixed eight-byte layout. The layout is six address bytes, one profile byte and one
 * status byte. parse fills the fields through chained setters; toData writes them back only when
 * the address passes the library's own check.
 */
package com.jieli.jl_bt_ota.model.response.device;

import com.jieli.jl_bt_ota.interfaces.command.IDataOp;
import com.jieli.jl_bt_ota.util.CHexConver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 经典蓝牙信息
 */
public class ClassicBtInfo implements IDataOp {
    private String edrAddr; //classic bluetooth address
    /**
     * Profile and status both start at 0 and keep that value until parse or a setter changes them.
     */
    private int edrProfile = 0; //classic bluetooth profile
    private int edrStatus = 0; //classic bluetooth connect state

    @Override
    public int parse(byte[] data) {
        // All eight bytes are required; a shorter input returns 0 and leaves the fields untouched.
        // Bytes past the eighth are ignored, so a successful parse always returns 8.
        if (data == null || data.length < 8) return 0;
        ByteBuffer buffer = ByteBuffer.wrap(data);
        byte[] addrBytes = new byte[6];
        buffer.get(addrBytes);
        // Reads in wire order: the six address bytes first, then profile, then status.
        setEdrAddr(CHexConver.hexDataCovetToAddress(addrBytes))
                .setEdrProfile(CHexConver.byteToInt(buffer.get()))
                .setEdrStatus(CHexConver.byteToInt(buffer.get()))
        ;
        return buffer.position();
    }

    @Override
    public byte[] toData() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            // An address that fails CHexConver's check yields an empty array instead of eight
            // bytes.
            if (CHexConver.checkBluetoothAddress(edrAddr)) {
                stream.write(CHexConver.addressCovertToByteArray(edrAddr));
                // Only the low 8 bits of profile and status are written, so a profile of 257 goes
                // out as 1.
                stream.write(edrProfile);
                stream.write(edrStatus);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stream.toByteArray();
    }

    public String getEdrAddr() {
        return edrAddr;
    }

    public int getEdrProfile() {
        return edrProfile;
    }

    public int getEdrStatus() {
        return edrStatus;
    }

    public ClassicBtInfo setEdrAddr(String edrAddr) {
        this.edrAddr = edrAddr;
        return this;
    }

    public ClassicBtInfo setEdrProfile(int edrProfile) {
        this.edrProfile = edrProfile;
        return this;
    }

    public ClassicBtInfo setEdrStatus(int edrStatus) {
        this.edrStatus = edrStatus;
        return this;
    }

    @Override
    public String toString() {
        return "ClassicBtInfo{" +
                "edrAddr='" + edrAddr + '\'' +
                ", edrProfile=" + edrProfile +
                ", edrStatus=" + edrStatus +
                '}';
    }
}
