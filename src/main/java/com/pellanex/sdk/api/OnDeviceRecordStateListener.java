package com.pellanex.sdk.api;

/**
 *  蓝牙设备 录音状态监听
 */
public interface OnDeviceRecordStateListener {

    /**
     * Function codes used by onRemoteFunctionRequest.
     */
    int FUNCTION_LIVE_RECORD = 0;
    int FUNCTION_CALL_RECORD = 1;
    int FUNCTION_A2DP_RECORD = 2;
    int FUNCTION_SIMULTANEOUS_TRANSLATION = 3;
    int FUNCTION_FACE_TO_FACE_TRANSLATION = 4;

    /**
     * Type codes passed as the type argument of onError and onStateChange.
     */
    int TYPE_RECORD = 1;//录音监测状态
    int TYPE_CALL_RECORD = 2;//通话录音监测状态
    int TYPE_A2DP_TRANSLATE = 3;//A2DP模式下监测状态
    int TYPE_CALL_TRANSLATE = 4;//call录音下同传监测状态

    /**
     * State codes passed to onStateChange.
     */
    int STATE_START = 1;//开始
    int STATE_END = 2;//结束

    void onError(int type,int code);
    void onStateChange(int type,int state);

    /**
     * 设备端通知手机切换功能
     * @param function  功能类型，见 FUNCTION_* 常量
     */
    default void onRemoteFunctionRequest(int function) {}
}
