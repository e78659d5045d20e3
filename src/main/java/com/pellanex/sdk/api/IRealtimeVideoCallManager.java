/*
 * Starts and stops a realtime video call, sends image frames, and reports running and ready
 * status.
 */
package com.pellanex.sdk.api;

import com.pellanex.sdk.req.RealtimeVideoCallConfig;

public interface IRealtimeVideoCallManager {
    void start(RealtimeVideoCallConfig config, IRealtimeVideoCallCallback callback);

    boolean sendImage(byte[] imageData);

    void stop();

    boolean isRunning();

    boolean isSessionReady();
}
