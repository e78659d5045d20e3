/*
 * Registration outcome: registered, success with a device id, or a failure message.
 */
package com.pellanex.sdk.api;

public interface IRegisterCallback {
    void onRegistered();
    void onRegisterSuccess(String deviceId);
    void onFail(String message);
}
