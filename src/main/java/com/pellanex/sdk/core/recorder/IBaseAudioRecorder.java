/*
 * Contract for SDK recorders: start with a state listener, optionally with a record type, and stop
 * later. The listener then receives start, stop, error and saved-file callbacks.
 */
package com.pellanex.sdk.core.recorder;

/**
 * Base capability contract shared by the SDK recorders.
 */
public interface IBaseAudioRecorder {

    interface RecorderStateListener {
        void onStarted(String encode, String pcmType, int sampleRate, int channels);

        /**
         * Callers without format details report "raw" encode and PCM type with zero sample rate
         * and channels.
         */
        default void onStarted() {
            onStarted("raw", "raw", 0, 0);
        }

        void onStopped();

        void onError(String message);

        void onFileSaved(String filePath);
    }

    void startRecording(RecorderStateListener listener);

    void startRecording(RecorderStateListener listener, String recordType);

    void stopRecording();
}
