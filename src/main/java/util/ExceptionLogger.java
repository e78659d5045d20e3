package util;

import com.pellanex.sdk.utils.LogUtils;

/** Logs an exception with a message. */
public final class ExceptionLogger {
    private ExceptionLogger() {
    }

    /**
     * Takes the tag last, but LogUtils.error wants it first; keep that order.
     */
    public static void logException(Throwable e, String message, String tag) {
        LogUtils.error(tag, message, e);
    }
}
