/*
 * Per-device store for auth tokens, keyed by device id.
 */
package com.pellanex.sdk.api;

public interface IAuthStorage {
    boolean writeAuth(String deviceId, String token);

    String readAuth(String deviceId);
}
