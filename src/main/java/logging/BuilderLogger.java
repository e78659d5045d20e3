package logging;

import com.pellanex.sdk.utils.LogUtils;

/** Logs a started StringBuilder with a value appended. */
public final class BuilderLogger {
    private BuilderLogger() {
    }

    public static void log(StringBuilder builder, Object value, String tag) {
        LogUtils.debug(tag, builder.append(value).toString());
    }
}
