/*
 * Pairs one Content object with a tag ID and tag name in a plain mutable holder; with no Gson
 * annotations, any JSON names follow the field names.
 */
package com.pellanex.sdk.core.feed.model;

/**
 * Content with tag info.
 */
public class ContentWithTag {
    private Content content;
    private String tagId;
    private String tagName;
    
    /**
     * Leaves all three fields null.
     */
    public ContentWithTag() {
    }
    
    public ContentWithTag(Content content, String tagId, String tagName) {
        this.content = content;
        this.tagId = tagId;
        this.tagName = tagName;
    }
    
    public Content getContent() {
        return content;
    }
    
    public String getTagId() {
        return tagId;
    }
    
    public String getTagName() {
        return tagName;
    }
    
    public void setContent(Content content) {
        this.content = content;
    }
    
    public void setTagId(String tagId) {
        this.tagId = tagId;
    }
    
    public void setTagName(String tagName) {
        this.tagName = tagName;
    }
}
