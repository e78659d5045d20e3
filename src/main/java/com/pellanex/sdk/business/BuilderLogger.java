package com.pellanex.sdk.business;

import com.pellanex.sdk.utils.LogUtils;

/** Log lines made of a started StringBuilder and a value. */
public final class BuilderLogger {
    private BuilderLogger() {
    }

    /**
     * Appends to the caller's builder, so the builder still holds the value after logging.
     */
    public static void log(StringBuilder builder, Object value, String tag) {
        LogUtils.debug(tag, builder.append(value).toString());
    }

    public static void logWithValue(StringBuilder builder, Object value, String tag) {
        log(builder, value, tag);
    }
}
