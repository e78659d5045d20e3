/*
 * Gives both manager operations empty bodies, so subclasses override only what they need.
 */
package com.pellanex.sdk.core.feed.a2dp;

/**
 * A2DP 抽闪管理基类
 */
public abstract class BaseA2dpManager implements IA2dpManager {
    @Override
    public void a2dpPlayStart(String contentId, String url, IA2dpCallback callback) {

    }

    @Override
    public void a2dpPlayStop() {

    }
}
