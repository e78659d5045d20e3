/*
 * Accepts only when activeIndex is nonzero and equals taskIndex, and requestedIndex is 0 or
 * activeIndex.
 */
package com.pellanex.sdk.core.asr;

final class DecoderSessionGuard {
    private DecoderSessionGuard() {
    }

    public static boolean accepts(int requestedIndex, int activeIndex, int taskIndex) {
        if (activeIndex == 0 || taskIndex != activeIndex) {
            return false;
        }
        return requestedIndex == 0 || requestedIndex == activeIndex;
    }
}
