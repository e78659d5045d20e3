package com.pellanex.sdk.core.auth.model;

/** The cloud's answer to a token request. */
public class GetTokenResponseBean {
    private String token;
    private long expireTime;
    private String appId;
    private String ppeEnv;

    public String getToken() {
        return token;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public String getAppId() {
        return appId;
    }

    public String getPpeEnv() {
        return ppeEnv;
    }

    @Override
    public String toString() {
        return "GetTokenResponseBean{token=" + token + ", expireTime=" + expireTime + ", appId=" + appId
                + ", ppeEnv=" + ppeEnv + '}';
    }
}
