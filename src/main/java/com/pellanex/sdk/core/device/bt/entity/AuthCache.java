package com.pellanex.sdk.core.device.bt.entity;

/** The sign-in state kept (encrypted) per product key and device name, as JSON. */
public class AuthCache {
    private String ds;
    private long expiretime;
    private String token;
    private String appId;
    private String sign2;
    private String timestamp2;
    private String ppeEnv;
    private boolean ppeEnvCached;

    public String getDs() {
        return ds;
    }

    public void setDs(String ds) {
        this.ds = ds;
    }

    public long getExpiretime() {
        return expiretime;
    }

    public void setExpiretime(long expiretime) {
        this.expiretime = expiretime;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getSign2() {
        return sign2;
    }

    public void setSign2(String sign2) {
        this.sign2 = sign2;
    }

    public String getTimestamp2() {
        return timestamp2;
    }

    public void setTimestamp2(String timestamp2) {
        this.timestamp2 = timestamp2;
    }

    public String getPpeEnv() {
        return ppeEnv;
    }

    public void setPpeEnv(String ppeEnv) {
        this.ppeEnv = ppeEnv;
    }

    public boolean isPpeEnvCached() {
        return ppeEnvCached;
    }

    public void setPpeEnvCached(boolean ppeEnvCached) {
        this.ppeEnvCached = ppeEnvCached;
    }
}
