/*
 * Byte codes for TTS protocol events: session start and finish, task request, result and error.
 * INSTANCE holds no state.
 */
package com.pellanex.sdk.core.tts;

/**
 * Event type constants for TTS protocol.
 */
public final class EventType {
    public static final EventType INSTANCE = new EventType();

    private EventType() {}

    public static final byte START_SESSION = 0x01;
    public static final byte TASK_REQUEST = 0x02;
    public static final byte FINISH_SESSION = 0x03;
    public static final byte TTS_RESULT = 0x04;
    public static final byte ERROR = 0x64;
}
