package com.pellanex.sdk.common.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

/** The answer of a RequestCall: parsed on the network thread, delivered on the main thread. */
public abstract class Callback<T> {
    /**
     * Runs on the network thread; an exception thrown here reaches onError instead of onResponse.
     */
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
