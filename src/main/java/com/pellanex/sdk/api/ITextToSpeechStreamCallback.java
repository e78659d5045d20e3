package com.pellanex.sdk.api;

/** Streaming speech synthesis: its status, its audio chunks, its end or its error. */
public interface ITextToSpeechStreamCallback {
    void onStatus(String reqId, String status, String msg);

    void onAudioChunk(String reqId, byte[] audio, boolean isLast);

    void onCompleted(String reqId);

    /**
     * Unlike the other callbacks, this one carries no reqId.
     */
    void onError(int code, String msg);
}
