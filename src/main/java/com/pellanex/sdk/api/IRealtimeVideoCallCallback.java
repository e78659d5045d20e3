/*
 * Listener for a realtime video call: state changes, user and assistant text with a final flag,
 * and errors.
 */
package com.pellanex.sdk.api;

public interface IRealtimeVideoCallCallback {
    void onStateChanged(RealtimeVideoCallState state);

    void onUserText(String text, boolean isFinal);

    void onAssistantText(String text, boolean isFinal);

    void onError(String message);
}
