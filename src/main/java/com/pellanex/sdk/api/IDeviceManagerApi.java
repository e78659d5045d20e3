package com.pellanex.sdk.api;

import com.pellanex.sdk.core.device.bt.BluetoothDeviceBean;
import com.pellanex.sdk.core.device.bt.api.IBtMsgCallback;
import com.pellanex.sdk.core.device.bt.api.IOnBtInitStateListener;

public interface IDeviceManagerApi {
    /***
     * 获取设备TC功能列表
     */
    void getTcFeatureList(ITcFeatureConfigCallback callback);

    /***
     * 初始化蓝牙处理
     *
     * @param deviceInfo 连接的设备信息
     * @param listener   初始化完成的回调
     */
    void initBtHandler(BluetoothDeviceBean deviceInfo, IOnBtInitStateListener listener);

    /**
     * 获取当前设备的TC ID
     */
    String getCurrentTcId();

    /***
     * 获取设备中的音频文件
     * @param type 要请求的设备类型(左右耳)
     * @param iGetFileCallback 设备音频文件上传的回调监听
     */
    void getDeviceAudioFiles(int type, IGetFileCallback iGetFileCallback);

    /**
     * 设置设备录音状态监听
     *
     * @param listener 监听
     */
    void setOnDeviceRecordStateListener(OnDeviceRecordStateListener listener);

    /**
     * 设置蓝牙消息回调
     *
     * @param iBtMsgCallback 蓝牙消息监听
     */
    void setBtMsgCallBack(IBtMsgCallback iBtMsgCallback);

    /***设置是否保存BLE录音文件
     * @param enable true is save, false is not save.
     */
    void setBleRecordFileSaveEnabled(boolean enable);

    /***是否保存BLE录音文件
     * @return true is save, false is not save.
     */
    boolean isBleRecordFileSaveEnabled();

    /**
     * 检查TC功能是否开启
     * @param feature 功能
     * @return true is enabled,false is disabled.
     */
    boolean isTcFeatureEnabled(String feature);

    /**
     * 检查TC功能是否开启
     * @param feature 功能
     * @param subFeature 子功能
     * @return true is enabled,false is disabled.
     */
    boolean isTcFeatureEnabled(String feature, String subFeature);
}
