/*
 * Callback contract for a voice recorder: captured audio bytes, a stop notice, a coded error with
 * message, and a saved file path.
 */
package com.pellanex.sdk.core.asr.callback;

/**
 * 语音录制相关回调接口，包含数据、状态、结束、错误。
 */
public interface IVoiceRecordCallback {

    /**
     * 录制到音频数据时
     */
    void onVoiceRecord(byte[] data);

    /**
     * 结束录制时
     */
    void onStop();

    /**
     * 录制错误
     */
    void onRecordError(int errorCode , String errorMsg);


    void onFileSaved(String filePath);
}
