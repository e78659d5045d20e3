package com.pellanex.sdk.core.recorder;

/**
 * Client voice-activation mode for SDK recorders.
 */
public enum VoiceActivationMode {
    /**
     * Voice activated + tail-silence end detection.
     */
    TYPE_VAD_ACTIVATED_START_END,

    /**
     * Manual start/stop by button press only.
     */
    TYPE_MANUAL_BUTTON_ONLY
}
