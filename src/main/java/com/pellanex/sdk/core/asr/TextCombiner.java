package com.pellanex.sdk.core.asr;

/**
 * Combines the two strings into one: the first followed by the second.
 */
public final class TextCombiner {
    public static String combine(String text1, String text2) {
        return text1 + text2;
    }
}
