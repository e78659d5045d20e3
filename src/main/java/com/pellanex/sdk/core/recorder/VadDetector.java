package com.pellanex.sdk.core.recorder;

/**
 * Takes PCM frames and reports speech transitions.
 */
interface VadDetector {
    VadEvent accept(byte[] pcm, int size);

    void reset();

    default void close() {
        // Nothing to release by default.
    }
}
