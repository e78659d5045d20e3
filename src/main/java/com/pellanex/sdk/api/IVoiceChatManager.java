package com.pellanex.sdk.api;

import com.pellanex.sdk.req.VcSpeaker;
import com.pellanex.sdk.req.VoiceChatStartConfig;

/**
 *  语音对话接口模型
 */
public interface IVoiceChatManager {

    /**
     *  未设置音色
     */
    int ERROR_CODE_SPEAKER_NOT_SET = 1005;

    /**
     * 是否启用多轮对话
     * @param enabled 是否启用
     */
    void setMultiTurnEnabled(boolean enabled);

    /**
     *  语音助手 事件回调监听
     */
    void setVoiceChatCallback(IVoiceChatCallback callback);

    /**
     * Removes a callback that was set with setVoiceChatCallback.
     */
    void removeVoiceChatCallback(IVoiceChatCallback callback);

    /**
     * Synthesizes text directly to speech. The result arrives through the onSpeech callback.
     */
    void synthesizeTts(String text);

    /**
     * 音频播放结束回调
     */
    void audioPlayEnd();

    /**
     * 语音助手 播放开始
     */
    void audioPlayStart();

    /**
     * 语音助手 使用文本发送
     * @param speech 语音文本
     * @param abort 是否打断
     */
    void requestByText(String speech,boolean abort);

    /**
     * 语音助手 使用文本发送
     * @param speech 语音文本
     * @param abort 是否打断
     */
    void requestByText(String speech,boolean abort,VoiceChatStartConfig config);

    /**
     * 语音助手 开场白
     */
    void getOpeningRemarks();

    /**
     * Same as getOpeningRemarks(), but uses the given start config.
     */
    void getOpeningRemarks(VoiceChatStartConfig config);

    /**
     * 使用默认对话类型
     */
    void useDefaultDialogType();

    /**
     * 设置音色
     */
    void setVcSpeaker(VcSpeaker speaker);


    /**
     * 获取音色列表接口
     */
    void getVcSpeakerList(ISpeakerListCallback callback);


    /**
     * 当前音色
     */
    VcSpeaker getVcSpeaker();

    /**
     *  语音助手 开始
     *  开始接收/发送 音频
     */
    void startVoiceChat();

    /**
     *  语音助手 开始
     *  开始接收/发送 音频
     */
    void startVoiceChat(VoiceChatStartConfig startConfig);

    /**
     *  语音助手 打断并开始
     */
    void interruptAndStartVoiceChat();

    /**
     *  语音助手 打断并开始
     */
    void interruptAndStartVoiceChat(VoiceChatStartConfig startConfig);

    /**
     * 重置当前的文本会话上下文
     */
    void resetTextConversationContext();

    /**
     * 语音助手 打断
     */
    void interrupt();

    /**
     * 语音助手 停止发送 且等待接收
     */
    void stop();

    /**
     * 语音助手 切断会话
     */
    void stopVoiceChat();

    /**
     * 强制关闭连接
     */
    void forceCloseSocket();

    /**
     * 使用多模态对话类型
     */
    void useMultiModalDialogType();

    /**
     * 是否保存语音对话的音频文件
     */
    void setVoiceChatAudioFileSaveEnabled(boolean enabled);

    /**
     * 蓝牙设备处理 与SDK交互
     */
    interface IBluetoothDeviceController{

        /**
         *  开始对话
         */
        void startVoiceChat();

        /**
         * 开始对话
         * @param voiceChatStartConfig 自定义配置
         */
        void startVoiceChat(VoiceChatStartConfig voiceChatStartConfig);

        /**
         * 停止对话
         */
        void stopVoiceChat(int reason);

        /**
         * 语音助手 播放开始
         */
        void syncPlayTtsToDevice(int duration);

        /**
         * 语音助手 播放结束
         */
        void syncStopPlayTtsToDevice(int duration);

        /** 停止对话时是否需要打断
         * @param needInterrupt 是否需要打断
         * */
        void setStopNeedInterrupt(boolean needInterrupt);
    }

    /**
     * 获取蓝牙设备处理器
     *
     * @return 蓝牙设备处理器
     * @see IBluetoothDeviceController
     */
    IBluetoothDeviceController getBluetoothDeviceHandler();

    /**
     * 准备上传图片
     */
    void prepareUploadImage();

    /**
     * Takes raw RGB image bytes. prepareUploadImage is declared just before this method.
     */
    void fireImageData(byte[] imageRgb);

    /**
     * Asks about the image using the given text. This is the same as the three-argument form
     * without choosing whether to abort.
     */
    void recognizeImageByText(String text,byte[] imageRgb);

    void recognizeImageByText(String text,byte[] imageRgb,boolean abort);

    /**
     * TTS settings for the voice chat. These are separate from the settings in
     * ISpeechProcessingManager.
     */
    void setTtsSpeed(float speed);

    void setTtsSampleRate(int sampleRate);

    /**
     * Singleton holder that gives static-style access to the error-code constant.
     */
    Companion Companion = IVoiceChatManager.Companion.$$INSTANCE;

    final class Companion {
        /**
         * Must stay equal to the interface's ERROR_CODE_SPEAKER_NOT_SET (1005).
         */
        public final static int ERROR_CODE_SPEAKER_NOT_SET = 1005;
        static final Companion $$INSTANCE = new Companion();

        /**
         * Private constructor, so $$INSTANCE is the only instance.
         */
        private Companion() {
        }
    }

    final class DefaultImpls {
        /**
         * Forwards to the two-argument requestByText; config is not passed on.
         */
        public static void requestByText(IVoiceChatManager manager, String text, boolean abort,VoiceChatStartConfig config){
            manager.requestByText(text,abort);
        }
    }

}
