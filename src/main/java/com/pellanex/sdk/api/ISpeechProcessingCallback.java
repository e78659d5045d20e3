package com.pellanex.sdk.api;

import com.pellanex.sdk.core.asr.AsrRes;

/**
 * 语音处理回调接口
 * @see AsrRes
 */
public interface ISpeechProcessingCallback {

    /**
     * Called when the speech session is closed.
     */
    void onClose();

    /**
     * Reports a failure. The meaning of type is defined by the implementation.
     */
    void onError(int type, String msg);

    void onLastPackage();

    /**
     * Optional. Empty by default, so implementers override it only if they need intensity data.
     */
    default void onIntensityData(int code, float[][] data) {}

    void onRecognizeText(AsrRes data);

    void onTranslateText(AsrRes data);

    /**
     * order is the sequence number of this TTS chunk, so chunks can be played back in order.
     */
    void onTtsResult(int order, byte[] audioData, int sampleRate, String text);

    void onVoiceRecord(byte[] audioData);

    void onStop(String r);

    /**
     * Optional. Empty by default; the single-channel form of onStereoDetectedLanguage.
     */
    default void onDetectedLanguage(String type, String language, AsrRes res) {}

    void onFileSaved(String filePath);

    void onSpeakerResult(AsrRes res);

    /**
     * 双声道录音文件已保存
     *
     * @param filePath 文件路径
     * @param fileName 文件名
     */
    default void onStereoFileSaved(String filePath, String fileName) {}

    /**
     * 分声道识别结果
     *
     * @param channel 声道
     * @param res     识别结果
     */
    default void onStereoRecognizeText(int channel, AsrRes res) {}

    /**
     * 分声道翻译结果
     *
     * @param channel 声道
     * @param res     翻译结果
     */
    default void onStereoTranslateText(int channel, AsrRes res) {}

    /**
     * 分声道语言检测结果
     *
     * @param channel  声道
     * @param type     语言代码
     * @param language 语言描述
     * @param res      语言检测结果
     */
    default void onStereoDetectedLanguage(int channel, String type, String language, AsrRes res) {}

    /**
     * 分声道说话人识别结果
     *
     * @param channel 声道
     * @param res     说话人识别结果
     */
    default void onStereoSpeakerResult(int channel, AsrRes res) {}

    /**
     * 分声道 TTS 播报结果
     *
     * @param channel    声道
     * @param order      TTS数据序号
     * @param audioBytes 音频数据
     */
    default void onStereoTtsResult(int channel, int order, byte[] audioBytes) {}
}
