package diagnostics;

import com.pellanex.sdk.utils.LogUtils;

/** Logs an exception with a started message. */
public final class MessageLogger {
    private MessageLogger() {
    }

    public static void logException(Throwable e, StringBuilder message, String tag) {
        LogUtils.error(tag, message.toString(), e);
    }
}
