/*
 * Writes log lines through LogUtils, each made of a text with a value appended. Java string
 * concatenation prints a null value as "null". The six log-prefixed helpers below all call log, so
 * they write at debug level and differ only in name.
 */
package com.pellanex.sdk.business;

import com.pellanex.sdk.utils.LogUtils;

/** Log lines made of a text and a value. */
public final class BusinessLogger {
    /**
     * Private, so there are no instances; only the static methods are used.
     */
    private BusinessLogger() {
    }

    public static void log(String text, Object value, String tag) {
        // For example, text "size=" with value 3 logs "size=3".
        LogUtils.debug(tag, text + value);
    }

    public static void info(String text, Object value, String tag) {
        // Same concatenation as log, at info level.
        LogUtils.info(tag, text + value);
    }

    public static void w(String text, Object value, String tag) {
        // Same concatenation as log, at warn level.
        LogUtils.warn(tag, text + value);
    }

    public static void logPayload(String text, Object value, String tag) {
        log(text, value, tag);
    }

    public static void logText(String text, Object value, String tag) {
        log(text, value, tag);
    }

    public static void logValue(String text, Object value, String tag) {
        log(text, value, tag);
    }

    public static void logWithTag(String text, Object value, String tag) {
        log(text, value, tag);
    }

    public static void logConcat(String text, Object value, String tag) {
        log(text, value, tag);
    }

    public static void logJoined(String text, Object value, String tag) {
        log(text, value, tag);
    }
}
