/*
 * Mutable holder for a command type, a data type and a byte array of data, with plain accessors.
 */
package com.pellanex.sdk.core.device.bt.entity;

import java.util.Arrays;

/**
 * @file: BlePayload
 */
public class BlePayload {
    private int cmdType;
    private int dataType;
    private byte[] datas;


    public int getCmdType() {
        return cmdType;
    }

    public int getDataType() {
        return dataType;
    }

    public byte[] getDatas() {
        return datas;
    }

    public void setCmdType(int cmdType) {
        this.cmdType = cmdType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    /**
     * Keeps the caller's array itself, not a copy.
     */
    public void setDatas(byte[] datas) {
        this.datas = datas;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the bytes as signed decimals and a null array as null.
        return "BlePayload{" +
                "cmdType=" + cmdType +
                ", dataType=" + dataType +
                ", datas=" + Arrays.toString(datas) +
                '}';
    }
}
