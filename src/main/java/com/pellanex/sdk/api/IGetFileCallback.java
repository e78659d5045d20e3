package com.pellanex.sdk.api;

import com.pellanex.sdk.resp.DeviceAudioFile;

import java.util.ArrayList;

public interface IGetFileCallback {

    /**
     * These values are the type argument of getDeviceAudioFiles and onFileSend.
     */
    int TYPE_AUDIO_LEFT = 1;    //左耳
    int TYPE_AUDIO_RIGHT = 2;   //右耳

    /**
     * 文件传输回调的监听
     *
     * @param type  传输的设备类型（左右耳）
     * @param files 传输到app中的音频文件内容
     */
    void onFileSend(int type, ArrayList<DeviceAudioFile> files);


    /**
     * 文件上传错误的回调
     *
     * @param error 错误码
     */
    void onError(int error);
}
