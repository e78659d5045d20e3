/*
 * Writes debug log lines through LogUtils, each made of a prefix and a value. Seven of its
 * methods, from d through logWithIndex, only pass their arguments to appendAndLog, so they differ
 * only in name. logException is the one that logs at error level, and it passes the throwable
 * along.
 */
package com.pellanex.sdk.business;

import com.pellanex.sdk.utils.LogUtils;

/** Debug log lines made of a prefix and a value. */
public final class DebugLogger {
    private DebugLogger() {
    }

    public static void appendAndLog(CharSequence prefix, Object value, String tag) {
        // String.valueOf turns a null value into "null", and concatenation does the same for a
        // null prefix, so neither one throws.
        LogUtils.debug(tag, prefix + String.valueOf(value));
    }

    public static void d(CharSequence prefix, Object value, String tag) {
        appendAndLog(prefix, value, tag);
    }

    public static void log(CharSequence prefix, Object value, String tag) {
        appendAndLog(prefix, value, tag);
    }

    public static void logWithValue(CharSequence prefix, Object value, String tag) {
        appendAndLog(prefix, value, tag);
    }

    public static void logWithLength(CharSequence prefix, Object value, String tag) {
        appendAndLog(prefix, value, tag);
    }

    public static void logWithTag(CharSequence prefix, Object value, String tag) {
        appendAndLog(prefix, value, tag);
    }

    public static void logSize(CharSequence prefix, Object value, String tag) {
        appendAndLog(prefix, value, tag);
    }

    public static void logWithIndex(CharSequence prefix, Object value, String tag) {
        appendAndLog(prefix, value, tag);
    }

    /**
     * The throwable comes first here, but LogUtils.error takes tag, message and throwable in that
     * order.
     */
    public static void logException(Throwable e, String message, String tag) {
        LogUtils.error(tag, message, e);
    }
}
