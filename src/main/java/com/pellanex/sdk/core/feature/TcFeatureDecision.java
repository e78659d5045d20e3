/*
 * Immutable result of a feature check, created only through allow(), which carries code 0 and an
 * empty message, or deny(message), which carries ERROR_CODE_FEATURE_LIMIT. Callers branch on
 * isAllowed; code and message describe the refusal.
 */
package com.pellanex.sdk.core.feature;

/**
 * Feature allow/deny decision with a stable sdk error code.
 */
public class TcFeatureDecision {

    public static final int ERROR_CODE_FEATURE_LIMIT = 81001;
    /**
     * TcFeatureManager.checkFeature uses this text when a disabled feature has an empty
     * description.
     */
    public static final String DEFAULT_MESSAGE = "设备绑定套餐不支持此功能";

    private final boolean allowed;
    private final int code;
    private final String message;

    private TcFeatureDecision(boolean allowed, int code, String message) {
        this.allowed = allowed;
        this.code = code;
        this.message = message;
    }

    public static TcFeatureDecision allow() {
        return new TcFeatureDecision(true, 0, "");
    }

    public static TcFeatureDecision deny(String message) {
        return new TcFeatureDecision(false, ERROR_CODE_FEATURE_LIMIT, message);
    }

    public boolean isAllowed() {
        return allowed;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
