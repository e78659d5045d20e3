package com.pellanex.sdk.api;

import com.pellanex.sdk.core.model.VoiceChatIntent;
import com.pellanex.sdk.resp.QuestionSolveResult;

/**
 * 语音对话回调模型
 * onOpen 会话建立
 * onAudioFileSave 联动文件保存 （filePath:保存文件路径）
 * onError 错误
 * onEmotion 表情
 * onEmotionRaw 原始表情
 * onIntent 意图
 * onStateChange 状态变化
 * onTtsSampleRate tts采样率
 * onSpeech 音频数据
 * onAsr asr结果
 * onResponse 回复结果
 * onImageChatResponse 图像对话调用结果
 * @see VoiceChatIntent
 */
public interface IVoiceChatCallback {
    /**
     * Called when the chat session has been established.
     */
    void onOpen();

    void onAudioFileSave(String filePath);

    void onError(int code, String message);

    default void onEmotion(int index, String emotion, int timer, String rawEmotion) {}

    default void onEmotionRaw(int index, String emotion, String rawEmotion, String text) {}

    void onIntent(VoiceChatIntent intent, int index, String text);

    default void onStateChange(int event, String message) {
        // By default the event code is dropped and only the message is forwarded. Override this
        // method to tell events apart.
        this.onStateChange(message);
    }

    void onStateChange(String message);

    /**
     * Reports the TTS sample rate, so the player can be set up before onSpeech data arrives.
     */
    void onTtsSampleRate(int sampleRate, int event);

    /**
     * One chunk of synthesized audio, together with its sample rate, the event it belongs to and a
     * time value.
     */
    void onSpeech(int sampleRate, int event, int time, byte[] speech);

    /**
     * Speech recognition result for the user input.
     */
    void onAsr(int event, boolean text, String input);

    void onResponse(int event, boolean text, String result);

    default void onImageChatResponse(int index, QuestionSolveResult image) {
    }
}
