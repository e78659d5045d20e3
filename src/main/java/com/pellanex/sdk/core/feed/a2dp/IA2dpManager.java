package com.pellanex.sdk.core.feed.a2dp;

/**
 * A2DP 抽闪管理接口
 */
public interface IA2dpManager {
    /**
     * 启动 A2DP 播放
     *
     * @param contentId 内容 ID
     * @param url a2dp播放地址
     * @param callback 播放结果回调
     */
    void a2dpPlayStart(String contentId, String url, IA2dpCallback callback);

    /**
     * 停止 A2DP 播放
     */
    void a2dpPlayStop();

}
