/*
 * Describes a tag whose identity is its tagId alone. equals and hashCode both use only tagId, so
 * two Tags with the same ID but different names or counts are equal and collapse to one entry in a
 * hash set or map key.
 */
package com.pellanex.sdk.core.feed.model;

import com.google.gson.annotations.SerializedName;

/**
 * Tag info.
 */
public class Tag {
    @SerializedName("tagName")
    private String tagName;
    
    @SerializedName("tagId")
    private String tagId;
    
    /**
     * Filled from the JSON key count, not contentTotalNum.
     */
    @SerializedName("count")
    private int contentTotalNum;
    
    /**
     * Filled from the JSON key timestamp.
     */
    @SerializedName("timestamp")
    private String date;
    
    /**
     * Check equality using tagId as unique identifier
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        Tag tag = (Tag) obj;
        // tagId must be non-null before equals or hashCode is called, since both dereference it.
        return tagId.equals(tag.tagId);
    }
    
    public int getContentTotalNum() {
        return contentTotalNum;
    }
    
    public String getDate() {
        return date;
    }
    
    /**
     * Get tag ID (unique identifier)
     */
    public String getTagId() {
        return tagId;
    }
    
    public String getTagName() {
        return tagName;
    }
    
    /**
     * Hash code based on tagId
     */
    @Override
    public int hashCode() {
        return tagId.hashCode();
    }
    
    public void setContentTotalNum(int contentTotalNum) {
        this.contentTotalNum = contentTotalNum;
    }
    
    public void setDate(String date) {
        this.date = date;
    }
    
    public void setTagId(String tagId) {
        this.tagId = tagId;
    }
    
    public void setTagName(String tagName) {
        this.tagName = tagName;
    }
}
