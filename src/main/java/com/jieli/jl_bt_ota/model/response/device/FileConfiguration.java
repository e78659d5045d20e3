/*
 * Holds three file-transfer capability flags and converts them to and from a fixed four-byte
 * block. Only the first byte carries the flags, in bits 0 to 2: package CRC16 support,
 * device-initiated fetching of a file by name, and small file transfer. parse reads that byte and
 * reports the whole block as consumed. toData rebuilds the block with the remaining three bytes
 * zeroed.
 */
package com.jieli.jl_bt_ota.model.response.device;

import com.jieli.jl_bt_ota.interfaces.command.IDataOp;
import com.jieli.jl_bt_ota.util.CHexConver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 设备文件配置
 */
public class FileConfiguration implements IDataOp {
    private boolean supportPackageCrc16; //是否支持包crc16
    private boolean getFileByNameWithDev; //是否支持设备发起获取文件
    private boolean isSupportSmallFileTransfer; //是否支持小文件传输

    @Override
    public int parse(byte[] data) {
        // The block is fixed at four bytes; with fewer, parse returns 0 and keeps the previous
        // flags.
        if (data == null || data.length < 4) return 0;
        // Only the first byte is inspected; bytes 1 to 3 are skipped but still counted in the
        // return value of 4, and anything beyond them is ignored.
        byte flag = data[0];
        // For example, a flag byte of 0x05 has bits 0 and 2 set, so CRC16 and small file transfer
        // become true and file fetch by device becomes false. Higher bits are ignored.
        setSupportPackageCrc16(CHexConver.checkBitValue(flag, 0))
                .setGetFileByNameWithDev(CHexConver.checkBitValue(flag, 1))
                .setSupportSmallFileTransfer(CHexConver.checkBitValue(flag, 2));
        return 4;
    }

    @Override
    public byte[] toData() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            // Bytes 1 to 3 stay zero, so the output always has the four-byte size that parse
            // expects.
            byte[] data = new byte[4];
            // Starting from zero leaves bits 3 to 7 clear; only the three flag bits can end up
            // set.
            byte data0 = (byte) 0;
            data0 = CHexConver.setBitValue(data0, 0, supportPackageCrc16);
            data0 = CHexConver.setBitValue(data0, 1, getFileByNameWithDev);
            data0 = CHexConver.setBitValue(data0, 2, isSupportSmallFileTransfer);
            data[0] = data0;
            stream.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stream.toByteArray();
    }

    public boolean isGetFileByNameWithDev() {
        return getFileByNameWithDev;
    }

    public boolean isSupportPackageCrc16() {
        return supportPackageCrc16;
    }

    public boolean isSupportSmallFileTransfer() {
        return isSupportSmallFileTransfer;
    }

    public FileConfiguration setGetFileByNameWithDev(boolean getFileByNameWithDev) {
        this.getFileByNameWithDev = getFileByNameWithDev;
        return this;
    }

    public FileConfiguration setSupportPackageCrc16(boolean supportPackageCrc16) {
        this.supportPackageCrc16 = supportPackageCrc16;
        return this;
    }

    public FileConfiguration setSupportSmallFileTransfer(boolean supportSmallFileTransfer) {
        isSupportSmallFileTransfer = supportSmallFileTransfer;
        return this;
    }

    @Override
    public String toString() {
        return "FileConfiguration{" +
                "supportPackageCrc16=" + supportPackageCrc16 +
                ", getFileByNameWithDev=" + getFileByNameWithDev +
                ", isSupportSmallFileTransfer=" + isSupportSmallFileTransfer +
                '}';
    }
}
