/*
 * Adapts the SDK's auth-info callback to one of two behaviours chosen by kind. Kind 0 handles the
 * phone sign-in refresh: it logs a failure and asks ClientApiImpl to schedule a retry, and it logs
 * the expiry time on success. Every other kind logs failures and passes both outcomes to payload,
 * but only when payload is an IAuthInfoGetCallback. Otherwise only the failure log happens.
 */
package app.link;

import com.pellanex.sdk.api.IAuthInfoCallback;
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback;
import com.pellanex.sdk.resp.AuthInfoRes;
import com.pellanex.sdk.utils.LogUtils;

import java.util.HashMap;

/**
 * An IAuthInfoCallback whose kind selects the behaviour: kind 0 holds a ClientApiImpl and retries
 * the phone sign-in on failure; every other kind forwards to the IAuthInfoGetCallback in payload.
 */
public final class AuthCallbackAdapter implements IAuthInfoCallback {
    public final int kind;
    public Object payload;

    /**
     * The flag is ignored: kind becomes 12 and payload stays null, so both callbacks forward
     * nothing.
     */
    public AuthCallbackAdapter(boolean flag) {
        this.kind = 12;
    }

    public AuthCallbackAdapter(int kind) {
        this.kind = kind;
    }

    public AuthCallbackAdapter(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    /**
     * A HashMap payload is not an IAuthInfoGetCallback, so this kind-8 adapter only logs failures.
     */
    public AuthCallbackAdapter() {
        this.kind = 8;
        this.payload = new HashMap<>();
    }

    @Override
    public void onFailure(int code, String msg) {
        switch (this.kind) {
        case 0:
            LogUtils.warn(ClientApiImpl.TAG, "refreshAuthInfoByPhoneIfAvailable failed, code=" + code + ", msg=" + msg);
            // Kind 0 needs a ClientApiImpl payload, or this cast fails.
            ClientApiImpl.schedulePhoneAuthRefreshRetry((ClientApiImpl) this.payload);
            return;
        default:
            LogUtils.warn(ClientApiImpl.TAG, "refreshAuthInfoByPhoneIfAvailable failed, code=" + code + ", msg=" + msg);
            // instanceof is false for null, so a missing payload skips forwarding without
            // throwing.
            IAuthInfoGetCallback callback = this.payload instanceof IAuthInfoGetCallback ? (IAuthInfoGetCallback) this.payload : null;
            if (callback != null) {
                callback.onLoadFailed();
            }
        }
    }

    @Override
    public void onSuccess(AuthInfoRes res) {
        switch (this.kind) {
        case 0:
            // A null response is allowed here and logs a null expireTime.
            LogUtils.debug(ClientApiImpl.TAG, "refreshAuthInfoByPhoneIfAvailable success, expireTime=" + (res == null ? null : res.getExpireTime()));
            return;
        default:
            IAuthInfoGetCallback callback = this.payload instanceof IAuthInfoGetCallback ? (IAuthInfoGetCallback) this.payload : null;
            if (callback != null) {
                callback.onAuthInfoLoad(res);
            }
        }
    }
}
