package com.pellanex.sdk.utils;

import java.nio.charset.Charset;
import java.util.Base64;

import codec.Base64Codec;
import codec.BaseCodec;
import encoding.CharsetConstants;

/**
 * Base64 helpers: decoding goes through the codec library, encoding through java.util.Base64.
 */
public final class Base64Utils {

    public static byte[] decodeBase64(String data) {
        LogUtils.debug("decode data ==> " + data);
        // Tabs and line breaks are removed before decoding, so wrapped input decodes as one block.
        String result = data.replaceAll("[\\t\\n\\r]", "");
        LogUtils.debug("decode result ====> " + result);
        Base64Codec codec = new Base64Codec();
        Charset charset = CharsetConstants.DEFAULT_CHARSET;
        byte[] input;
        // A null input would already fail at replaceAll, so this branch is never taken.
        if (result == null) {
            input = null;
        } else {
            input = result.getBytes(charset);
        }
        if (input != null && input.length != 0) {
            BaseCodec.DecodeContext context = new BaseCodec.DecodeContext();
            // The second call with length -1 flushes any trailing partial group.
            codec.decode(input, input.length, context);
            codec.decode(input, -1, context);
            int decodedLength = context.pos;
            byte[] output = new byte[decodedLength];
            if (context.buffer != null) {
                // Copies everything decoded; the count never exceeds the output size.
                int count = Math.min(decodedLength - context.readPos, decodedLength);
                System.arraycopy(context.buffer, context.readPos, output, 0, count);
                context.readPos += count;
                if (context.readPos >= context.pos) {
                    context.buffer = null;
                }
            }
            return output;
        }
        // Empty input returns the empty byte array unchanged.
        return input;
    }

    public static String encodeBase64(byte[] data) {
        Base64.Encoder encoder = Base64.getEncoder();
        return encoder.encodeToString(data);
    }

}
