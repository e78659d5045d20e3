package com.pellanex.sdk.core.image;

/**
 * 图像转换回调接口
 */
public interface ImageConvertCallback {

    /**
     * 转换成功回调
     *
     * @param taskId     任务ID
     * @param outputPath 输出文件路径
     */
    void onSuccess(String taskId, String outputPath);

    /**
     * 转换失败回调
     *
     * @param taskId    任务ID
     * @param errorCode 错误码
     * @param message   错误信息
     */
    void onFailure(String taskId, int errorCode, String message);
}
