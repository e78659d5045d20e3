package com.pellanex.sdk.core.feed.model;

import com.google.gson.annotations.SerializedName;

/**
 * Local state for a text tag.
 * Total count comes from Tag.
 */
public class TextTagState {
    
    @SerializedName("tag")
    private Tag tag;
    
    @SerializedName("totalCount")
    private int totalCount;  // Total content count (from Tag)
    
    @SerializedName("readCount")
    private int readCount;  // Total read count
    
    @SerializedName("readPageNum")
    private int readPageNum;
    
    /**
     * Counts reads within the page given by readPageNum, separate from the overall readCount.
     */
    @SerializedName("currentPageReadCount")
    private int currentPageReadCount;  // Read count of current page
    
    @SerializedName("cloudUpdateDate")
    private String cloudUpdateDate;
    
    /**
     * The tag must not be null; its total is copied once here.
     */
    public TextTagState(Tag tag) {
        this.tag = tag;
        this.totalCount = tag.getContentTotalNum();
        this.readCount = 0;
        this.readPageNum = 0;
        this.currentPageReadCount = 0;
        this.cloudUpdateDate = "";
    }
    
    /**
     * Get cloud update date
     */
    public String getCloudUpdateDate() {
        return cloudUpdateDate;
    }
    
    /**
     * Get current page read count
     */
    public int getCurrentPageReadCount() {
        return currentPageReadCount;
    }
    
    /**
     * Get read count
     */
    public int getReadCount() {
        return readCount;
    }
    
    /**
     * Get read page number
     */
    public int getReadPageNum() {
        return readPageNum;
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
     * Reset state
     */
    public void resetState() {
        // Total count, tag and cloud update date are not cleared.
        this.readCount = 0;
        this.readPageNum = 0;
        this.currentPageReadCount = 0;
    }
    
    /**
     * Set cloud update date
     */
    public void setCloudUpdateDate(String cloudUpdateDate) {
        this.cloudUpdateDate = cloudUpdateDate;
    }
    
    /**
     * Set current page read count
     */
    public void setCurrentPageReadCount(int currentPageReadCount) {
        this.currentPageReadCount = currentPageReadCount;
    }
    
    /**
     * Set read count
     */
    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }
    
    /**
     * Set read page number
     */
    public void setReadPageNum(int readPageNum) {
        this.readPageNum = readPageNum;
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
