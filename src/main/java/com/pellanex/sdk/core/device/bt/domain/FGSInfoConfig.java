package com.pellanex.sdk.core.device.bt.domain;

/** The device identity that the last device registration returned. */
public final class FGSInfoConfig {
    public static String sDeviceName;
    public static String sDeviceSecret;
    public static String sProductKey;
    public static String sTimeStamp;
    public static String sonce;

    private FGSInfoConfig() {
    }
}
