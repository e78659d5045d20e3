package com.pellanex.sdk.core.asr;

import crypto.tink.cmac.KeyPrefixBuilder;

/**
 * Combines the two strings into one by delegating to KeyPrefixBuilder.build.
 */
public final class TextCombiner {
    public static String combine(String text1, String text2) {
        return KeyPrefixBuilder.build(text1, text2);
    }
}
