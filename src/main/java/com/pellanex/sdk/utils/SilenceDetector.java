package com.pellanex.sdk.utils;

/** Whether 16-bit little-endian PCM is silent: every sample is zero. */
public final class SilenceDetector {
    private SilenceDetector() {
    }

    public static boolean isSilent(byte[] pcm) {
        if (pcm == null) return true;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            if (pcm[i] != 0 || pcm[i + 1] != 0) return false;
        }
        return true;
    }
}
