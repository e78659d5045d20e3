package com.pellanex.sdk.api;

import com.pellanex.sdk.req.VcSpeaker;

import java.util.List;

/**
 * 声纹列表请求回调。
 */
public interface ISpeakerListCallback {
    /**
     * @param speakers 声纹列表
     */
    void onResult(List<VcSpeaker> speakers);
}
