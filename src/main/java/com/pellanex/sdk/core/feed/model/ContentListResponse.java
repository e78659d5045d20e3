/*
 * Carries a paginated content-list reply parsed by Gson, whose results hold TagContentGroup
 * entries, each with a tag's contents and paging figures. isSuccess and getFirstTagContent both
 * guard against a null or empty results list. A caller can check isSuccess and then take the first
 * group without further null checks, while getResults itself may still return null.
 */
package com.pellanex.sdk.core.feed.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Content list query response.
 */
public class ContentListResponse {
    
    /**
     * Stays 0 when the JSON has no code key, which isSuccess treats as failure.
     */
    @SerializedName("code")
    private int code;
    
    @SerializedName("msg")
    private String msg;
    
    @SerializedName("requestId")
    private String requestId;
    
    /**
     * Stays null when the JSON omits results; the getter passes it through unchanged.
     */
    @SerializedName("results")
    private List<TagContentGroup> results;
    
    /**
     * Get status code
     */
    public int getCode() {
        return code;
    }
    
    /**
     * Get first TagContentGroup from results (convenience method).
     */
    public TagContentGroup getFirstTagContent() {
        // Only the first group is returned; any further groups are reachable only through
        // getResults, and a null or empty list yields null.
        if (results != null && !results.isEmpty()) {
            return results.get(0);
        }
        return null;
    }
    
    /**
     * Get response message
     */
    public String getMsg() {
        return msg;
    }
    
    /**
     * Get request ID
     */
    public String getRequestId() {
        return requestId;
    }
    
    /**
     * Get result list
     */
    public List<TagContentGroup> getResults() {
        return results;
    }
    
    /**
     * Check if success
     */
    public boolean isSuccess() {
        // Needs code 200 and at least one group, so a 200 with an empty list counts as failure.
        // Groups themselves are not inspected, so a group whose contents list is empty still
        // counts as success.
        return code == 200 && results != null && !results.isEmpty();
    }
    
    public void setCode(int code) {
        this.code = code;
    }
    
    public void setMsg(String msg) {
        this.msg = msg;
    }
    
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
    
    public void setResults(List<TagContentGroup> results) {
        this.results = results;
    }
    
    /**
     * Content list under tag.
     */
    public static class TagContentGroup {
        /**
         * Contents arrive as Content objects built by Gson; the list is null when the key is
         * absent.
         */
        @SerializedName("contents")
        private List<Content> contents;
        
        @SerializedName("date")
        private String date;
        
        /**
         * pageNum, pageSize and total are copied as sent, with no consistency check between them;
         * a missing key leaves 0.
         */
        @SerializedName("pageNum")
        private int pageNum;
        
        @SerializedName("pageSize")
        private int pageSize;
        
        @SerializedName("tagId")
        private String tagId;
        
        @SerializedName("tagName")
        private String tagName;
        
        @SerializedName("total")
        private int total;
        
        @SerializedName("type")
        private String type;
        
        /**
         * Get content list
         */
        public List<Content> getContents() {
            return contents;
        }
        
        /**
         * Get date
         */
        public String getDate() {
            return date;
        }
        
        /**
         * Get page number
         */
        public int getPageNum() {
            return pageNum;
        }
        
        /**
         * Get page size
         */
        public int getPageSize() {
            return pageSize;
        }
        
        /**
         * Get tag ID
         */
        public String getTagId() {
            return tagId;
        }
        
        /**
         * Get tag name
         */
        public String getTagName() {
            return tagName;
        }
        
        /**
         * Get total count
         */
        public int getTotal() {
            return total;
        }
        
        /**
         * Get type
         */
        public String getType() {
            return type;
        }
        
        public void setContents(List<Content> contents) {
            this.contents = contents;
        }
        
        public void setDate(String date) {
            this.date = date;
        }
        
        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
        
        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }
        
        public void setTagId(String tagId) {
            this.tagId = tagId;
        }
        
        public void setTagName(String tagName) {
            this.tagName = tagName;
        }
        
        public void setTotal(int total) {
            this.total = total;
        }
        
        public void setType(String type) {
            this.type = type;
        }
    }
}
