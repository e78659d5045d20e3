/*
 * Result of one VAD frame: no change, speech start, prefetch, or speech end.
 */
package com.pellanex.sdk.core.recorder;

enum VadEvent {
    NONE,
    SPEECH_START,
    PREFETCH,
    SPEECH_END
}
