package com.pellanex.sdk.core.feed.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashSet;
import java.util.Set;

/**
 * Local state for an image tag.
 * Uses ID set to track read state. Total count from Tag. Read count from set size.
 */
public class ImageTagState {
    
    @SerializedName("cloudUpdateDate")
    private String cloudUpdateDate;
    
    @SerializedName("readContentIds")
    private Set<String> readContentIds;  // Read content ID set for deduplication
    
    @SerializedName("tag")
    private Tag tag;
    
    @SerializedName("totalCount")
    private int totalCount;  // Total content count (from Tag)
    
    /**
     * Tag must not be null; totalCount is copied once and does not follow later changes to the
     * tag.
     */
    public ImageTagState(Tag tag) {
        this.tag = tag;
        // Copied from the tag now; later setTag calls leave this count unchanged.
        this.totalCount = tag.getContentTotalNum();
        this.readContentIds = new HashSet<>();
        this.cloudUpdateDate = "";
    }
    
    /**
     * Get cloud update date
     */
    public String getCloudUpdateDate() {
        return cloudUpdateDate;
    }
    
    /**
     * Get read content IDs
     */
    public Set<String> getReadContentIds() {
        return readContentIds;
    }
    
    /**
     * Get read count (size of read content IDs set)
     */
    public int getReadCount() {
        // The read count is the set size, so marking the same ID twice counts once.
        return readContentIds != null ? readContentIds.size() : 0;
    }
    
    /**
     * Get tag info
     */
    public Tag getTag() {
        return tag;
    }
    
    /**
     * Get total count (from Tag)
     */
    public int getTotalCount() {
        return totalCount;
    }
    
    /**
     * Check if content has been read
     */
    public boolean isContentRead(String contentId) {
        return readContentIds != null && readContentIds.contains(contentId);
    }
    
    /**
     * Mark content as read.
     */
    public void markContentRead(String contentId) {
        // Null IDs are ignored, and nothing happens while the set is null, as after
        // setReadContentIds(null) or JSON without the field.
        if (readContentIds != null && contentId != null) {
            readContentIds.add(contentId);
        }
    }
    
    /**
     * Reset state
     */
    public void resetState() {
        // Only the read IDs are cleared; tag, total count and cloud update date stay.
        if (readContentIds != null) {
            readContentIds.clear();
        }
    }
    
    /**
     * Set cloud update date
     */
    public void setCloudUpdateDate(String cloudUpdateDate) {
        this.cloudUpdateDate = cloudUpdateDate;
    }
    
    /**
     * Set read content IDs
     */
    public void setReadContentIds(Set<String> readContentIds) {
        this.readContentIds = readContentIds;
    }
    
    /**
     * Set tag
     */
    public void setTag(Tag tag) {
        this.tag = tag;
    }
    
    /**
     * Set total count
     */
    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
