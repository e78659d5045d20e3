/*
 * Delivers synthesized audio as a String, or an error code and message.
 */
package com.pellanex.sdk.api;

public interface ITextToSpeechCallback {

    /**
     * audioData 音频数据
     */
    void onResult(String audioData);

    /**
     * 合成音频失败
     */
    void onError(int code, String message);
}
