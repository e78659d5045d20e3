package com.pellanex.sdk.core.auth.api;

import com.pellanex.sdk.resp.AuthInfoRes;

public interface IAuthInfoUpdateCallback {
    void onRequestSuccess();

    void onUpdateFailed();

    void onUpdateSuccess(AuthInfoRes authInfoRes);
}
