/*
 * Mutable holder of four int counts, each 0 until its setter runs, with a getter for each and a
 * toString listing all four; no logic ties the fields together.
 */
package com.pellanex.sdk.core.device.bt.http;

public class StripWidthTest {
    private int downNum;
    private int downLenth;
    private int upNum;
    private int upLenth;

    public int getDownNum() {
        return downNum;
    }

    public int getDownLenth() {
        return downLenth;
    }

    public int getUpNum() {
        return upNum;
    }

    public int getUpLenth() {
        return upLenth;
    }

    public void setDownNum(int downNum) {
        this.downNum = downNum;
    }

    public void setDownLenth(int downLenth) {
        this.downLenth = downLenth;
    }

    public void setUpNum(int upNum) {
        this.upNum = upNum;
    }

    public void setUpLenth(int upLenth) {
        this.upLenth = upLenth;
    }

    /**
     * Prints the fields in declaration order, e.g. StripWidthTest{downNum=0, downLenth=0, upNum=0,
     * upLenth=0} for a fresh instance.
     */
    @Override
    public String toString() {
        return "StripWidthTest{" +
                "downNum=" + downNum +
                ", downLenth=" + downLenth +
                ", upNum=" + upNum +
                ", upLenth=" + upLenth +
                '}';
    }
}
