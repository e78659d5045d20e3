package com.pellanex.sdk.api;

/**
 * VAD status enumeration
 */
public enum VadState {

    /**
     * Four states; adding or reordering changes ordinal values for any code that relies on them.
     */
    SILENCE,
    SPEECH,
    PREFETCH,
    END,
}
