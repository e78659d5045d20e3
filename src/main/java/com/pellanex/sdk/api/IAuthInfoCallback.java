package com.pellanex.sdk.api;

import com.pellanex.sdk.resp.AuthInfoRes;

/**
 * Callback for authorization info requests.
 */
public interface IAuthInfoCallback {
    /**
     * Called when authorization succeeds.
     *
     * @param authInfo auth response payload
     */
    void onSuccess(AuthInfoRes authInfo);

    /**
     * Called when authorization fails.
     *
     * @param code error code
     * @param message human-readable error message
     */
    void onFailure(int code, String message);
}
