/*
 * An OkHttp interceptor that logs a request line before passing the request on. When showResponse
 * is set, it also logs a line with the status and the elapsed milliseconds.
 */
package com.pellanex.sdk.common.okhttp.log;

import com.pellanex.sdk.utils.LogUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/** Logs each request's method and URL and its answer's status and time. */
public class LoggerInterceptor implements Interceptor {
    private final String tag;
    private final boolean showResponse;

    public LoggerInterceptor(String tag, boolean showResponse) {
        this.tag = tag;
        this.showResponse = showResponse;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // The elapsed nanoseconds are divided down to whole milliseconds, cutting off the rest.
        // For example, 2,999,999 ns logs as 2 ms.
        long start = System.nanoTime();
        LogUtils.debug(tag, "--> " + request.method() + " " + request.url());
        // If proceed throws, no answer line is logged and the exception is passed up.
        Response response = chain.proceed(request);
        if (showResponse) {
            LogUtils.debug(tag, "<-- " + response.code() + " " + request.url() + " ("
                    + (System.nanoTime() - start) / 1_000_000 + " ms)");
        }
        return response;
    }
}
