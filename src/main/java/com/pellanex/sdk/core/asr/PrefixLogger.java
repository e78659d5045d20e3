/*
 * Writes the prefix followed by the index as one debug line under the given tag.
 */
package com.pellanex.sdk.core.asr;

import com.pellanex.sdk.utils.LogUtils;

public final class PrefixLogger {
    public static void logWithIndex(String prefix, int index, String tag) {
        LogUtils.debug(tag, prefix + index);
    }
}
