/*
 * Listener for a podcast session, reporting session start, each round's speaker text, audio bytes
 * and end, podcast end, errors and close.
 */
package com.pellanex.sdk.api;

public interface IPodcastCallback {
    void onOpen();

    void onSessionStarted(String podcastId);

    void onRoundStart(int round, String speaker, String text);

    void onRoundAudioData(int round, byte[] audioData);

    void onRoundEnd(int round, boolean success);

    void onPodcastEnd(String podcastId, String status);

    void onSessionFinished();

    void onError(int code, String message);

    void onClosed();
}
