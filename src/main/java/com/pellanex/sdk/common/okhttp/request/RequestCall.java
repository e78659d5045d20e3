/*
 * Wraps one built Request. Each execute makes a new OkHttp call from the shared client, or from a
 * copy with a call timeout, and keeps it so cancel can reach it. The callback version parses the
 * answer on OkHttp's thread and sends the outcome to the main looper.
 */
package com.pellanex.sdk.common.okhttp.request;

import android.os.Handler;
import android.os.Looper;

import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.common.okhttp.callback.Callback;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One built request. execute(Callback) runs it in the background: the callback's
 * parseNetworkResponse runs on the network thread, onResponse and onError on the main thread.
 */
public class RequestCall {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final Request request;
    private long callTimeOutMs;
    private volatile Call call;

    public RequestCall(Request request) {
        this.request = request;
    }

    public RequestCall callTimeOut(long ms) {
        callTimeOutMs = ms;
        return this;
    }

    private Call newCall() {
        OkHttpClient client = OkHttpUtils.getInstance().getOkHttpClient();
        // A timeout above zero builds a client just for this call; zero keeps the shared client's
        // own timeouts.
        if (callTimeOutMs > 0) {
            client = client.newBuilder().callTimeout(callTimeOutMs, TimeUnit.MILLISECONDS).build();
        }
        // Each execute replaces the stored call, so cancel and getCall reach only the latest one.
        call = client.newCall(request);
        return call;
    }

    public Call getCall() {
        return call;
    }

    public Response execute() throws IOException {
        return newCall().execute();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void execute(Callback callback) {
        final Callback cb = callback;
        newCall().enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call failed, IOException e) {
                // With no callback, a failure is dropped.
                if (cb != null) MAIN.post(() -> cb.onError(failed, e, 0));
            }

            @Override
            public void onResponse(Call done, Response response) {
                try {
                    if (cb == null) return;
                    // The id passed to the callback is always 0.
                    Object result = cb.parseNetworkResponse(response, 0);
                    MAIN.post(() -> cb.onResponse(result, 0));
                } catch (Exception e) {
                    // An exception thrown while parsing is reported as onError, not onResponse.
                    MAIN.post(() -> cb.onError(done, e, 0));
                } finally {
                    // The response is closed once parsing ends, so the body has to be read in
                    // parseNetworkResponse; onResponse receives only the parsed value.
                    response.close();
                }
            }
        });
    }

    public void cancel() {
        Call current = call;
        if (current != null) current.cancel();
    }
}
