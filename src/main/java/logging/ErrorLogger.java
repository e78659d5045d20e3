package logging;

import com.pellanex.sdk.utils.LogUtils;

/** Logs an exception with a message. */
public final class ErrorLogger {
    private ErrorLogger() {
    }

    public static void logError(Throwable e, String message, String tag) {
        LogUtils.error(tag, message, e);
    }
}
