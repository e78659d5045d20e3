/*
 * Delivers ASR result strings, end and close notices, and coded errors.
 */
package com.pellanex.sdk.core.asr.callback;

/**
 * WebSocket连接状态与错误通知回调。
 */
public interface IWsAsrCallback{

    void onAsrResult(String data);

    void onEnd();

    void onError(int errorCode, String errorMsg);

    void onClose();

}
