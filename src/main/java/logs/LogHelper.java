package logs;

import com.pellanex.sdk.utils.LogUtils;

/** Logs a started message with a value appended. */
public final class LogHelper {
    private LogHelper() {
    }

    public static void appendAndLog(StringBuilder message, Object value, String tag) {
        LogUtils.debug(tag, message.append(value).toString());
    }
}
