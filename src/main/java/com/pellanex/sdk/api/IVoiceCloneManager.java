package com.pellanex.sdk.api;

/**
 * Controls voice cloning. The user reads aloud the text returned by getVoiceCloneText while
 * recording runs between startVoiceClone and stopVoiceClone.
 */
public interface IVoiceCloneManager {

    /**
     * 设置语音克隆数据回调
     * @param callback 语音克隆回调接口
     */
    void setVoiceCloneCallback(IVoiceCloneCallback callback);

    /**
     * 开始语音克隆
     */
    void startVoiceClone();

    /**
     * 停止语音克隆
     */
    void stopVoiceClone();

    /**
     * 获取语音克隆待录制文本
     */
    String getVoiceCloneText();
}
