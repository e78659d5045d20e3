package com.pellanex.sdk.api;

import com.pellanex.sdk.core.asr.AsrConfig;
import com.pellanex.sdk.core.opus.BaseOpusDecoder;
import com.pellanex.sdk.core.opus.BaseOpusEncoder;
import com.pellanex.sdk.req.DeviceRecordConfig;
import com.pellanex.sdk.req.LanguageType;
import com.pellanex.sdk.req.TTsFormat;
import com.pellanex.sdk.req.TTsType;

/**
 * Entry point for speech recognition, translation and TTS. Each startAsrByAudio and
 * startTranslateByAudio overload adds more TTS options to the one before it.
 */
public interface ISpeechProcessingManager {

    /**
     * Sets the callback used for results. It is separate from the listeners added with
     * addSpeechProcessingListener.
     */
    void setSpeechProcessingCallback(ISpeechProcessingCallback callback);

    // 添加/移除回调监听
    void addSpeechProcessingListener(ISpeechProcessingCallback callback);

    /**
     * Removes a listener that was registered with addSpeechProcessingListener.
     */
    void removeSpeechProcessingListener(ISpeechProcessingCallback callback);

    /**
     * 设置语音识别配置
     *
     * @param config 识别配置
     */
    void setAsrConfig(AsrConfig config);

    /**
     * 开启TTS翻译
     *
     * @param enable 是否开启
     */
    void setLlmTranslate(boolean enable);

    /**
     * 音频说话人分离
     *
     * @param enable 是否开启
     */
    void enableSpeakerSeparate(boolean enable);

    /**
     * 设置TTS采样率
     *
     * @param sampleRate 采样率
     */
    void setTtsSampleRate(int sampleRate);

    /**
     * 设置TTS语速
     *
     * @param speed 语速
     */
    void setTtsSpeed(float speed);

    /**
     * 音频处理(实时音视频通话使用)
     *
     * @param callback 结果回调
     */
    void startAsrByAudio(ISpeechProcessingCallback callback);

    /**
     * 音频处理(网络好即返回结果类型)
     *
     * @param tts                    启用默认合成语音 （启用后，by字段、source字段无效)
     * @param ttsFormat              语音格式
     * @param ttsPerson              发音人
     * @param callback               结果回调
     */
    void startAsrByAudio(boolean tts, TTsFormat ttsFormat, String ttsPerson, ISpeechProcessingCallback callback);

    /**
     * 音频处理(网络好即返回结果类型)
     *
     * @param tts                    启用默认合成语音 （启用后，by字段、source字段无效)
     * @param ttsFormat              语音格式
     * @param ttsPerson              发音人
     * @param ttsExpressiveness      合成音准配置
     * @param ttsSampleRate          采样率
     * @param ttsSpeed               语速
     * @param callback               结果回调
     */
    void startAsrByAudio(boolean tts, TTsFormat ttsFormat, String ttsPerson, String ttsExpressiveness, int ttsSampleRate, int ttsSpeed, ISpeechProcessingCallback callback);

    /**
     * 音频处理(网络好即返回结果类型)
     *
     * @param tts                    启用默认合成语音 （启用后，by字段、source字段无效)
     * @param srcLanguage            音频源语言
     * @param ttsFormat              语音格式
     * @param ttsPerson              发音人
     * @param callback               结果回调
     */
    void startAsrByAudio(boolean tts, LanguageType srcLanguage, TTsFormat ttsFormat, String ttsPerson, ISpeechProcessingCallback callback);

    /**
     * 音频处理(网络好即返回结果类型)
     *
     * @param tts                    启用默认合成语音 （启用后，by字段、source字段无效)
     * @param srcLanguage            音频源语言
     * @param ttsFormat              语音格式
     * @param ttsPerson              发音人
     * @param ttsExpressiveness      合成音准配置
     * @param ttsSampleRate          采样率
     * @param ttsSpeed               语速
     * @param callback               结果回调
     */
    void startAsrByAudio(boolean tts, LanguageType srcLanguage, TTsFormat ttsFormat, String ttsPerson, String ttsExpressiveness, int ttsSampleRate, int ttsSpeed, ISpeechProcessingCallback callback);

    /**
     * 音频处理(网络好即返回结果类型)
     *
     * @param tts                    启用默认合成语音 （启用后，by字段、source字段无效)
     * @param srcLanguage            音频源语言
     * @param ttsFormat              语音格式
     * @param ttsPerson              发音人
     * @param ttsExpressiveness      合成音准配置
     * @param customName             自定义音色名称
     * @param ttsSampleRate          采样率
     * @param ttsSpeed               语速
     * @param callback               结果回调
     */
    void startAsrByAudio(boolean tts, LanguageType srcLanguage, TTsFormat ttsFormat, String ttsPerson, String ttsExpressiveness, String customName, int ttsSampleRate, int ttsSpeed, ISpeechProcessingCallback callback);

    /**
     * 实时翻译时语音处理
     *
     * @param srcLanguage                原语言 （可以填auto，走自动检测更准）
     * @param targetLanguage             目标语言
     * @param callback                   结果回调
     */
    void startTranslateByAudio(LanguageType srcLanguage, LanguageType targetLanguage, ISpeechProcessingCallback callback);

    /**
     * 实时翻译时语音处理
     *
     * @param tts                    启用默认合成语音 （启用后，by字段、source字段无效)
     * @param ttsFormat              语音格式
     * @param ttsPerson              发音人
     * @param srcLanguage            原语言 （可以填auto，走自动检测更准）
     * @param targetLanguage         目标语言
     * @param callback               结果回调
     */
    void startTranslateByAudio(LanguageType srcLanguage, LanguageType targetLanguage, boolean tts, TTsFormat ttsFormat, String ttsPerson, ISpeechProcessingCallback callback);

    /**
     * 实时翻译时语音处理
     *
     * @param tts                    启用默认合成语音 （启用后，by字段、source字段无效)
     * @param ttsFormat              语音格式
     * @param ttsPerson              发音人
     * @param srcLanguage            原语言 （可以填auto，走自动检测更准）
     * @param targetLanguage         目标语言
     * @param ttsExpressiveness      合成音准配置
     * @param ttsSampleRate          采样率
     * @param ttsSpeed               语速
     * @param callback               结果回调
     */
    void startTranslateByAudio(LanguageType srcLanguage, LanguageType targetLanguage, boolean tts, TTsFormat ttsFormat, String ttsPerson, String ttsExpressiveness, int ttsSampleRate, int ttsSpeed, ISpeechProcessingCallback callback);

    /**
     * 实时翻译时语音处理
     *
     * @param tts                    启用默认合成语音 （启用后，by字段、source字段无效)
     * @param ttsFormat              语音格式
     * @param ttsPerson              发音人
     * @param srcLanguage            原语言 （可以填auto，走自动检测更准）
     * @param targetLanguage         目标语言
     * @param ttsExpressiveness      合成音准配置
     * @param customName             自定义音色名称
     * @param ttsSampleRate          采样率
     * @param ttsSpeed               语速
     * @param callback               结果回调
     */
    void startTranslateByAudio(LanguageType srcLanguage, LanguageType targetLanguage, boolean tts, TTsFormat ttsFormat, String ttsPerson, String ttsExpressiveness, String customName, int ttsSampleRate, int ttsSpeed, ISpeechProcessingCallback callback);

    /**
     * 停止录音和音频推流
     */
    void stopRecoder();

    /**
     * 获取蓝牙设备处理器
     *
     * @return 蓝牙设备处理器
     * @see IBluetoothDeviceController
     */
    IBluetoothDeviceController getBluetoothDeviceHandler();

    /***************************************** 文本转语音 ************************************/

    /**
     * 调用文本转音频算法
     *
     * @param text         待合成文本内容
     * @param language     语言编码，例如：zh-CN、en-US 等
     * @param audioVersion 可选值：standard | enhanced
     * @param speed        语速
     * @param audioFormat  输出音频格式
     * @param speaker      合成语音音色标识符
     * @param callback     结果回调
     */
    void textToSpeech(String text, String language, String audioVersion, float speed, String audioFormat, String speaker, ITextToSpeechCallback callback);

    /**
     * 调用文本转音频算法（流式）
     *
     * @param text         待合成文本内容
     * @param language     语言编码，例如：zh-CN、en-US 等
     * @param audioVersion 可选值：standard | enhanced
     * @param speed        语速
     * @param audioFormat  输出音频格式
     * @param speaker      合成语音音色标识符
     * @param sampleRate   采样率
     * @param callback     流式结果回调
     */
    void textToSpeechByStream(String text, String language, String audioVersion, float speed, String audioFormat, String speaker, int sampleRate, ITextToSpeechStreamCallback callback);

   /**
     * 调用文本转音频算法（流式）
     *
     * @param text         待合成文本内容
     * @param language     语言编码，例如：zh-CN、en-US 等
     * @param audioVersion 可选值：standard | enhanced
     * @param speed        语速
     * @param audioFormat  输出音频格式
     * @param speaker      合成语音音色标识符
     * @param sampleRate   采样率
     * @param version      流式音频接口版本
     * @param callback     流式结果回调
     */
    void textToSpeechByStream(String text, String language, String audioVersion, float speed, String audioFormat, String speaker, int sampleRate, TtsStreamVersion version,ITextToSpeechStreamCallback callback);

   /**
     * 调用文本转音频算法（流式）
     *
     * @param text         待合成文本内容
     * @param language     语言编码，例如：zh-CN、en-US 等
     * @param audioVersion 可选值：standard | enhanced
     * @param speed        语速
     * @param audioFormat  输出音频格式
     * @param speaker      合成语音音色标识符
     * @param callback     流式结果回调
     */
    void textToSpeechByStream(String text, String language, String audioVersion, float speed, String audioFormat, String speaker, ITextToSpeechStreamCallback callback);

   /**
     * 调用文本转音频算法（流式）
     *
     * @param text         待合成文本内容
     * @param language     语言编码，例如：zh-CN、en-US 等
     * @param audioVersion 可选值：standard | enhanced
     * @param speed        语速
     * @param audioFormat  输出音频格式
     * @param speaker      合成语音音色标识符
     * @param version      流式音频接口版本
     * @param callback     流式结果回调
     */
    void textToSpeechByStream(String text, String language, String audioVersion, float speed, String audioFormat, String speaker, TtsStreamVersion version,ITextToSpeechStreamCallback callback);


    /**
     * 文章摘要
     *
     * @param text      原文本内容
     * @param callback  结果回调
     */
    void summaryByTextWithSplit(String text, ISplitRequestCallback callback);

    /**
     * 文本翻译
     *
     * @param text      原文本内容
     * @param source    原文语言
     * @param target    翻译目标语言
     * @param callback  结果回调
     */
    void translateByTextWithSplit(String text, LanguageType source, LanguageType target, ISplitRequestCallback callback);

    /**
     * 取消摘要&翻译
     */
    void cancelSplitRequest();


    /**
     * 提取旅行信息并结构化输出
     *
     * @param text    消息文本
     * @param callback 结构化结果回调
     */
    void extracTraveInfoByText(String text, ISplitRequestCallback callback);

    /**
     * 蓝牙设备处理 与SDK交互
     */
    interface IBluetoothDeviceController {
        /**
         * 开始设备录音
         * 设备开始录音
         */
        void startDeviceRecorder(int action);

        /**
         * 开始设备录音
         * 设备开始录音
         */
        void startDeviceRecorder(int action,String data);

        /**
         * 停止设备录音
         * 设备停止录音
         */
        void stopDeviceRecorder(int action);

        /**
         * 开启A2DP/通话类型同传模式
         * 设备切换A2DP/通话同传模式
         */
        void startA2DPTranslate(LanguageType sourceLanguage,LanguageType targetLanguage);


        /**
         * 关闭A2DP/通话类型同传模式
         * 设备关闭A2DP/通话同传模式
         */
        void stopA2DPTranslate();

        /**
         * 设备实时/通话/A2DP录音
         * @param mode              转写模式
         * @param transcribe        转写开关（数据是否转写）
         * @param sourceLanguage    源语言
         * @param targetLanguage    目标语言
         * @param needTts           是否需要TTS翻译返回
         * @param ttsFormat         合成语音的格式
         * @param ttsPerson         音色
         * @param ttsSpeed          发音人语速
         * @param customName        音色克隆的名称
         */
        void startDeviceRecord(int mode, boolean transcribe, LanguageType sourceLanguage,
                                    LanguageType targetLanguage ,boolean needTts,
                                    TTsFormat ttsFormat, TTsType ttsPerson,
                                    float ttsSpeed, String customName);

        /**
         * 设备实时/通话/A2DP录音
         * @param mode              转写模式
         * @param transcribe        转写开关（数据是否转写）
         * @param sourceLanguage    源语言
         * @param targetLanguage    目标语言
         * @param needTts           是否需要TTS翻译返回
         * @param ttsFormat         合成语音的格式
         * @param ttsPerson         音色
         * @param customName        音色克隆的名称
         * @param ttsSpeed          发音人语速
         * @param audioVersion      音频版本
         */
        void startDeviceRecord(int mode, boolean transcribe, LanguageType sourceLanguage,
                                    LanguageType targetLanguage ,boolean needTts,
                                    TTsFormat ttsFormat, TTsType ttsPerson,
                                    String customName, float ttsSpeed, String audioVersion);

        /**
         * 设备实时/通话/A2DP录音维度区分左右耳/发言人
         * @param recordConfig      录音设置
         */
        void startDeviceRecord(DeviceRecordConfig recordConfig);


        /**
         * 设备通话录音时接入同传翻译
         */
        void setDeviceTranslateLanguage(LanguageType sourceLanguage, LanguageType targetLanguage);

        /**
         * 设置Opus解码器
         */
        void setOpusDecoder(BaseOpusDecoder decoder);

        /**
         * 设置Opus编码器
         */
        void setOpusEncoder(BaseOpusEncoder encoder);

        /**
         * 为左右声道分别设置翻译语言
         */
        void setTranslateLanForChannels(LanguageType left_source, LanguageType left_target,
                                        LanguageType right_source, LanguageType right_target);

        /**
         * 设置通话声道数
         * @param number 声道数
         */
        void setCallChannelCount(int number);
    }
}
