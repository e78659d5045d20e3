/*
 * Holds an image-generation query reply that Gson fills from the JSON keys named in the
 * annotations. Two derived checks classify the reply from statusCode, taskId and imageList.
 * isProcessing and isSuccess can both be false for the same object, for example a 200 with an
 * empty list, so a caller testing only one of them meets a third, unclassified case.
 */
package com.pellanex.sdk.core.feed.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * AIGC query response.
 */
public class AigcQueryResponse {
    
    @SerializedName("count")
    private int count;
    
    @SerializedName("imageList")
    private List<String> imageList;
    
    @SerializedName("prompt")
    private String prompt;
    
    @SerializedName("statusCode")
    private int statusCode;
    
    @SerializedName("statusDesc")
    private String statusDesc;
    
    @SerializedName("style")
    private String style;
    
    @SerializedName("taskId")
    private String taskId;
    
    @SerializedName("width")
    private int width;
    
    /**
     * Get count
     */
    public int getCount() {
        return count;
    }
    
    /**
     * Get image list
     */
    public List<String> getImageList() {
        return imageList;
    }
    
    /**
     * Get prompt
     */
    public String getPrompt() {
        return prompt;
    }
    
    /**
     * Get status code
     */
    public int getStatusCode() {
        return statusCode;
    }
    
    /**
     * Get status description
     */
    public String getStatusDesc() {
        return statusDesc;
    }
    
    /**
     * Get style
     */
    public String getStyle() {
        return style;
    }
    
    /**
     * Get task ID
     */
    public String getTaskId() {
        return taskId;
    }
    
    /**
     * Get width
     */
    public int getWidth() {
        return width;
    }
    
    /**
     * Check if still processing
     */
    public boolean isProcessing() {
        // Pending when the status is 202, or when the status is still 0 (the int default when the
        // key is absent) and there is neither a task ID nor any image. For example, status 0 with
        // a null taskId and a null list gives true, while status 0 with taskId t1 gives false.
        return statusCode == 202 || (statusCode == 0 && (taskId == null || taskId.isEmpty()) && 
                (imageList == null || imageList.isEmpty()));
    }
    
    /**
     * Check if success
     */
    public boolean isSuccess() {
        // Success needs status 200 and at least one image; a 200 with a null or empty list is
        // neither success nor, by isProcessing, pending.
        return statusCode == 200 && imageList != null && !imageList.isEmpty();
    }
    
    public void setCount(int count) {
        this.count = count;
    }
    
    public void setImageList(List<String> imageList) {
        this.imageList = imageList;
    }
    
    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }
    
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
    
    public void setStatusDesc(String statusDesc) {
        this.statusDesc = statusDesc;
    }
    
    public void setStyle(String style) {
        this.style = style;
    }
    
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
    
    public void setWidth(int width) {
        this.width = width;
    }
}
