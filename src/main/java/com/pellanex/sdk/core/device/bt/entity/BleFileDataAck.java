/*
 * Plain mutable holder for an acknowledgement: a group and a sequence as strings, a list of flag
 * strings and an integer command type, each set and read through its own accessor with no checks.
 */
package com.pellanex.sdk.core.device.bt.entity;

import java.util.ArrayList;

/**
 * @file: BleFileDataAck
 */
public class BleFileDataAck {
   private String ackGroup;
   private String ackSeq;
   private ArrayList<String> ackFlag;
   private int ackCmdType;

   public int getAckCmdType() {
        return ackCmdType;
    }

    public ArrayList<String> getAckFlag() {
        return ackFlag;
    }

    public String getAckGroup() {
        return ackGroup;
    }

    public String getAckSeq() {
        return ackSeq;
    }

    public void setAckCmdType(int ackCmdType) {
        this.ackCmdType = ackCmdType;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getAckFlag.
     */
    public void setAckFlag(ArrayList<String> ackFlag) {
        this.ackFlag = ackFlag;
    }

    public void setAckGroup(String ackGroup) {
        this.ackGroup = ackGroup;
    }

    public void setAckSeq(String ackSeq) {
        this.ackSeq = ackSeq;
    }

    @Override
    public String toString() {
        return "" + ackGroup + "" + ackSeq + "" + ackFlag + ", ackCmdType=" + ackCmdType + '}';
    }
}
