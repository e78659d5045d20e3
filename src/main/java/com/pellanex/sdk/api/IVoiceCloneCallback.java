/*
 * Reports a voice clone outcome: a VcSpeaker on success, or an error code and description.
 */
package com.pellanex.sdk.api;

import com.pellanex.sdk.req.VcSpeaker;

public interface IVoiceCloneCallback {

    /**
     * 错误回调
     */
    void onError(int code,String errorDesc);

    /**
     * 成功回调
     * @param vcSpeaker 音色结果实体参数
     */
    void onSuccess(VcSpeaker vcSpeaker);
}
