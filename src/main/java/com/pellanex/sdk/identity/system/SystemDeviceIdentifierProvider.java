/*
 * Returns the device serial from Build.getSerial when it is non-empty and not "unknown" in any
 * letter case, and otherwise returns null. Any exception, such as a SecurityException when the
 * permission is missing, is swallowed and also gives null.
 */
package com.pellanex.sdk.identity.system;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

/**
 * 系统标识符提供器。
 */
public final class SystemDeviceIdentifierProvider {

    /**
     * Treats null, empty and "unknown" in any case as no identifier.
     */
    private boolean isValid(String identifier) {
        return !TextUtils.isEmpty(identifier)
                && !"unknown".equalsIgnoreCase(identifier);
    }

    /**
     * 从系统 API 获取设备标识符。
     * <p>尝试获取序列号（Build.getSerial()），失败返回 null。</p>
     *
     * @param context 应用上下文
     * @return 设备标识符；获取失败返回 null
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public String getDeviceIdentifier(Context context) {
        try {
            String serial = Build.getSerial();
            if (isValid(serial)) {
                return serial;
            }
        } catch (Exception ignored) {
        }

        return null;
    }

}
