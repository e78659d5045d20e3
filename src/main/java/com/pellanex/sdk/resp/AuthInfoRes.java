/*
 * Holds authorization fields filled by Gson. The getters for businessSign and timestamp give empty
 * strings when absent, and getSignMethod gives hmacsha256. The remaining getters return whatever
 * was parsed or set, null included.
 */
package com.pellanex.sdk.resp;

import com.google.gson.annotations.SerializedName;

public class AuthInfoRes {

    /**
     * Returned by getSignMethod() whenever no sign method was parsed or set.
     */
    public static final String DEFAULT_SIGN_METHOD = "hmacsha256";

    @SerializedName("appId")
    private String appId;
    private String businessSign;
    private String deviceName;
    /**
     * A Long, so a missing expiry stays null instead of becoming 0.
     */
    @SerializedName("expireTime")
    private Long expireTime;
    private String productKey;
    private String signMethod;
    private String timestamp;
    @SerializedName("token")
    private String token;

    public String getAppId() {
        return appId;
    }

    public String getBusinessSign() {
        return businessSign != null ? businessSign : "";
    }

    public String getDeviceName() {
        return deviceName;
    }

    public Long getExpireTime() {
        return expireTime;
    }

    public String getProductKey() {
        return productKey;
    }

    public String getSignMethod() {
        // A sign method set explicitly to null also falls back to the default.
        return signMethod != null ? signMethod : DEFAULT_SIGN_METHOD;
    }

    public String getTimestamp() {
        return timestamp != null ? timestamp : "";
    }

    public String getToken() {
        return token;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setBusinessSign(String businessSign) {
        this.businessSign = businessSign;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setExpireTime(Long expireTime) {
        this.expireTime = expireTime;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    public void setSignMethod(String signMethod) {
        this.signMethod = signMethod;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
