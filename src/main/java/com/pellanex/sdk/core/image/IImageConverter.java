package com.pellanex.sdk.core.image;

/**
 * 图像转换接口
 */
public interface IImageConverter {

    /**
     * 转换图像
     *
     * @param taskId     任务唯一标识，用于回调识别
     * @param inputPath  输入文件路径
     * @param outputPath 输出文件路径
     * @param config     转换配置
     * @param callback   转换结果回调
     */
    void convert(String taskId, String inputPath, String outputPath, ImageConvertConfig config, ImageConvertCallback callback);
}
