/*
 * Maps content IDs to audio URLs alongside an integer type, read and written by Gson. Each
 * accessor first replaces a null map with an empty HashMap, so a null field, which JSON input can
 * produce, is repaired before any lookup or edit.
 */
package com.pellanex.sdk.core.feed.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * Audio URL mapping.
 */
public class AudioUrlMap {
    
    @SerializedName("type")
    private int type;
    
    @SerializedName("urlMap")
    private Map<String, String> urlMap;
    
    public AudioUrlMap() {
        this.urlMap = new HashMap<>();
    }
    
    /**
     * Clear URL map
     */
    public void clear() {
        if (urlMap == null) {
            urlMap = new HashMap<>();
        }
        urlMap.clear();
    }
    
    /**
     * Get type
     */
    public int getType() {
        return type;
    }
    
    /**
     * Get URL for the given key
     */
    public String getUrl(String contentId) {
        // Returns null both for an absent key and for a key mapped to null.
        if (urlMap == null) {
            urlMap = new HashMap<>();
        }
        return urlMap.get(contentId);
    }
    
    /**
     * Get URL mapping
     */
    public Map<String, String> getUrlMap() {
        // Hands back the field itself, so changes made by the caller alter this object.
        if (urlMap == null) {
            urlMap = new HashMap<>();
        }
        return urlMap;
    }
    
    /**
     * Add mapping
     */
    public void putUrl(String contentId, String url) {
        if (urlMap == null) {
            urlMap = new HashMap<>();
        }
        urlMap.put(contentId, url);
    }
    
    /**
     * Remove mapping
     */
    public void removeUrl(String contentId) {
        if (urlMap == null) {
            urlMap = new HashMap<>();
        }
        urlMap.remove(contentId);
    }
    
    public void setType(int type) {
        this.type = type;
    }
    
    public void setUrlMap(Map<String, String> urlMap) {
        // A null argument becomes a fresh empty map instead of being stored.
        this.urlMap = urlMap != null ? urlMap : new HashMap<>();
    }
}
