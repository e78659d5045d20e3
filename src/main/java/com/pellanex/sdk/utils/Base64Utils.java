/*
 * Encodes bytes to standard Base64, and decodes Base64 text after removing tabs and line breaks.
 */
package com.pellanex.sdk.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 helpers on java.util.Base64.
 */
public final class Base64Utils {

    /**
     * A null argument throws NullPointerException at replaceAll; an empty string returns an empty
     * array without decoding.
     */
    public static byte[] decodeBase64(String data) {
        LogUtils.debug("decode data ==> " + data);
        String result = data.replaceAll("[\\t\\n\\r]", "");
        LogUtils.debug("decode result ====> " + result);
        Charset charset = StandardCharsets.UTF_8;
        byte[] input;
        if (result == null) {
            input = null;
        } else {
            input = result.getBytes(charset);
        }
        if (input != null && input.length != 0) {
            // The MIME decoder skips characters outside the alphabet, as a lenient decoder does.
            return Base64.getMimeDecoder().decode(input);
        }
        return input;
    }

    /**
     * The basic encoder adds padding and no line breaks.
     */
    public static String encodeBase64(byte[] data) {
        Base64.Encoder encoder = Base64.getEncoder();
        return encoder.encodeToString(data);
    }

}
