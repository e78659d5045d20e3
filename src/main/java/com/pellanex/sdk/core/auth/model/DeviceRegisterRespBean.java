package com.pellanex.sdk.core.auth.model;

/** The cloud's answer to a device registration. */
public class DeviceRegisterRespBean {
    private String deviceName;
    private String deviceSecret;
    private String productKey;

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceSecret() {
        return deviceSecret;
    }

    public String getProductKey() {
        return productKey;
    }

    @Override
    public String toString() {
        return "DeviceRegisterRespBean{deviceName=" + deviceName + ", deviceSecret=" + deviceSecret
                + ", productKey=" + productKey + '}';
    }
}
