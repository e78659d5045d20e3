/*
 * Gson maps each JSON key named in the annotations onto its field, and the getters hand the values
 * back.
 */
package com.pellanex.sdk.core.feed.model;

import com.google.gson.annotations.SerializedName;

/** One feed item (news, joke or wallpaper) as the content endpoint returns it. */
public class Content {
    @SerializedName("id")
    private String id;
    @SerializedName("index")
    private int index;
    @SerializedName("title")
    private String title;
    @SerializedName("content")
    private String content;
    @SerializedName("audioUrl")
    private String audioUrl;
    @SerializedName("imageUrl")
    private String imageUrl;

    public String getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Title and text fall back to an empty string when absent, while id and both URLs can be null,
     * which is why FeedManager tests the URLs with TextUtils.isEmpty.
     */
    public String getTitle() {
        return title != null ? title : "";
    }

    public String getContent() {
        return content != null ? content : "";
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
