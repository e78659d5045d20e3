package com.pellanex.sdk.core.feed.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Local content state container.
 */
public class LocalFeedState {
    
    @SerializedName("jokeTagStates")
    private List<TextTagState> jokeTagStates;
    
    @SerializedName("lastTagSyncTime")
    private String lastTagSyncTime;
    
    @SerializedName("newsTagStates")
    private List<TextTagState> newsTagStates;
    
    @SerializedName("wallpaperTagStates")
    private List<ImageTagState> wallpaperTagStates;
    
    /**
     * All lists start empty, but Gson or the setters can replace them with null.
     */
    public LocalFeedState() {
        this.newsTagStates = new ArrayList<>();
        this.jokeTagStates = new ArrayList<>();
        this.wallpaperTagStates = new ArrayList<>();
        // Empty string marks no sync yet, not null.
        this.lastTagSyncTime = "";
    }
    
    /**
     * Get joke tag states
     */
    public List<TextTagState> getJokeTagStates() {
        return jokeTagStates;
    }
    
    /**
     * Get last tag sync time
     */
    public String getLastTagSyncTime() {
        return lastTagSyncTime;
    }
    
    /**
     * Get news tag states
     */
    public List<TextTagState> getNewsTagStates() {
        return newsTagStates;
    }
    
    /**
     * Get wallpaper tag states
     */
    public List<ImageTagState> getWallpaperTagStates() {
        return wallpaperTagStates;
    }
    
    /**
     * Set joke tag states
     */
    public void setJokeTagStates(List<TextTagState> jokeTagStates) {
        this.jokeTagStates = jokeTagStates;
    }
    
    /**
     * Set last tag sync time
     */
    public void setLastTagSyncTime(String lastTagSyncTime) {
        this.lastTagSyncTime = lastTagSyncTime;
    }
    
    /**
     * Set news tag states
     */
    public void setNewsTagStates(List<TextTagState> newsTagStates) {
        this.newsTagStates = newsTagStates;
    }
    
    /**
     * Set wallpaper tag states
     */
    public void setWallpaperTagStates(List<ImageTagState> wallpaperTagStates) {
        this.wallpaperTagStates = wallpaperTagStates;
    }
}
