/*
 * Holds the device-information values the earbuds report about themselves, as plain settable
 * fields. Nothing here parses or checks data: each setter stores its argument unchanged, so ranges
 * and meanings are whatever the code that fills the object passes in. Only the secret-key value,
 * the MTU, memory and storage have getters, and the remaining fields are read back only through
 * toString.
 */
package com.pellanex.sdk.core.device.bt.entity;

/** What the device reports of itself in the 79/00 device information. */
public class BleDeviceInfo {
    private String deviceInfoVID;
    private String deviceInfoSubtype;
    private String deviceInfoBleVersion;
    /**
     * OTA support is the one boolean; connect state, bind state and the secret-key value are ints
     * and are stored with no limit on their values.
     */
    private boolean deviceInfoSupportOta;
    private int deviceInfoHasDeviceSecretKey;
    private int deviceInfoBleConnectState;
    private int deviceInfoBleBindState;
    private String deviceInfoProductKey;
    private String deviceInfoDn;
    /**
     * The BLE MTU as the device reports it, stored as given with no check against any limit.
     */
    private int deviceInfoBleDeviceMtu;
    private int deviceConnectInterval;
    private int deviceVersion;
    private int deviceMemory;
    /**
     * Storage is a long while memory is an int, so a storage figure above Integer.MAX_VALUE
     * (2147483647) still fits.
     */
    private long deviceStoryage;

    public void setDeviceInfoVID(String deviceInfoVID) {
        this.deviceInfoVID = deviceInfoVID;
    }

    public void setDeviceInfoSubtype(String deviceInfoSubtype) {
        this.deviceInfoSubtype = deviceInfoSubtype;
    }

    public void setDeviceInfoBleVersion(String deviceInfoBleVersion) {
        this.deviceInfoBleVersion = deviceInfoBleVersion;
    }

    public void setDeviceInfoSupportOta(boolean deviceInfoSupportOta) {
        this.deviceInfoSupportOta = deviceInfoSupportOta;
    }

    public void setDeviceInfoHasDeviceSecretKey(int deviceInfoHasDeviceSecretKey) {
        this.deviceInfoHasDeviceSecretKey = deviceInfoHasDeviceSecretKey;
    }

    public int getDeviceInfoHasDeviceSecretKey() {
        return deviceInfoHasDeviceSecretKey;
    }

    public void setDeviceInfoBleConnectState(int deviceInfoBleConnectState) {
        this.deviceInfoBleConnectState = deviceInfoBleConnectState;
    }

    public void setDeviceInfoBleBindState(int deviceInfoBleBindState) {
        this.deviceInfoBleBindState = deviceInfoBleBindState;
    }

    public void setDeviceInfoProductKey(String deviceInfoProductKey) {
        this.deviceInfoProductKey = deviceInfoProductKey;
    }

    public void setDeviceInfoDn(String deviceInfoDn) {
        this.deviceInfoDn = deviceInfoDn;
    }

    public int getDeviceInfoBleDeviceMtu() {
        return deviceInfoBleDeviceMtu;
    }

    public void setDeviceInfoBleDeviceMtu(int deviceInfoBleDeviceMtu) {
        this.deviceInfoBleDeviceMtu = deviceInfoBleDeviceMtu;
    }

    public void setDeviceConnectInterval(int deviceConnectInterval) {
        this.deviceConnectInterval = deviceConnectInterval;
    }

    public void setDeviceVersion(int deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public int getDeviceMemory() {
        return deviceMemory;
    }

    public void setDeviceMemory(int deviceMemory) {
        this.deviceMemory = deviceMemory;
    }

    public long getDeviceStoryage() {
        return deviceStoryage;
    }

    public void setDeviceStoryage(long deviceStoryage) {
        this.deviceStoryage = deviceStoryage;
    }

    /**
     * Builds a one-line summary with short keys, such as pk for the product key and dn for
     * deviceInfoDn; fields are concatenated directly, so a null string field prints as null.
     */
    @Override
    public String toString() {
        return "BleDeviceInfo{vid=" + deviceInfoVID + ", subtype=" + deviceInfoSubtype + ", bleVersion="
                + deviceInfoBleVersion + ", supportOta=" + deviceInfoSupportOta + ", hasSecret="
                + deviceInfoHasDeviceSecretKey + ", connectState=" + deviceInfoBleConnectState + ", bindState="
                + deviceInfoBleBindState + ", pk=" + deviceInfoProductKey + ", dn=" + deviceInfoDn + ", mtu="
                + deviceInfoBleDeviceMtu + ", interval=" + deviceConnectInterval + ", version=" + deviceVersion
                + ", memory=" + deviceMemory + '}';
    }
}
