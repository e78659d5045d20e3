/*
 * Starts or cancels a podcast from content and sets its listener.
 */
package com.pellanex.sdk.api;

public interface IPodcastManager {
    void startPodcast(String content, IPodcastCallback callback);

    void cancelPodcast();

    void setPodcastCallback(IPodcastCallback callback);
}
