package com.pellanex.sdk.common.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Request signatures: an HMAC of the content under a secret, as lowercase hex. */
public final class SignUtils {
    private SignUtils() {
    }

    public static String hmacSHA256(String key, String content) {
        return hmac("HmacSHA256", key, content);
    }

    public static String hmacSHA1(String key, String content) {
        return hmac("HmacSHA1", key, content);
    }

    private static String hmac(String algorithm, String key, String content) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
            return ByteTools.byteArrToHex(mac.doFinal(content.getBytes(StandardCharsets.UTF_8))).toLowerCase();
        } catch (Exception e) {
            return null;
        }
    }
}
