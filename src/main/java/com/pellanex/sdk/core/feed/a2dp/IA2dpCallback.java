package com.pellanex.sdk.core.feed.a2dp;

/**
 * A2DP 播放状态的 SDK 回调（用于通知外部 a2dpPlayStart 播放状态变化）
 */
public interface IA2dpCallback {
    /**
     * onPlayStart can be followed by onPlayFail for the same content, because startup reports
     * success before any data arrives.
     */
    void onPlayStart(String contentId, String url);
    void onPlayEnd(String contentId, String url);
    void onPlayFail(String contentId, String url);
}
