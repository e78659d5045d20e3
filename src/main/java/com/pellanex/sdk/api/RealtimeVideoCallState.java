package com.pellanex.sdk.api;

/**
 * 实时视频通话状态枚举
 */
public enum RealtimeVideoCallState {
    /**
     * 通话连接中
     */
    CONNECTING,

    /**
     * 通话已激活，可以正常通话
     */
    ACTIVE,

    /**
     * 监听中（用户正在说话）
     */
    LISTENING,

    /**
     * 思考中（服务器正在处理）
     */
    THINKING,

    /**
     * 回复中（服务器正在响应）
     */
    RESPONDING,

    /**
     * 语音识别失败
     */
    TRANSCRIPTION_FAILED,

    /**
     * 通话已结束
     */
    ENDED
}
