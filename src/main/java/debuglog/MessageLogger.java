package debuglog;

import com.pellanex.sdk.utils.LogUtils;

/** Logs a started message with a value appended. */
public final class MessageLogger {
    private MessageLogger() {
    }

    public static void logAppended(StringBuilder message, Object value, String tag) {
        LogUtils.debug(tag, message.append(value).toString());
    }
}
