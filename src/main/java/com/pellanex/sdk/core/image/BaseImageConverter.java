/*
 * Validates the paths shared by image converters and reports the first missing one to the callback
 * with its own error code, while convert does nothing until a subclass replaces it.
 */
package com.pellanex.sdk.core.image;

/**
 * 图像转换基类，提供通用实现
 */
public abstract class BaseImageConverter implements IImageConverter {

    /**
     * 检查输入参数是否合法
     *
     * @param taskId     任务ID
     * @param inputPath  输入文件路径
     * @param outputPath 输出文件路径
     * @param callback   回调接口
     * @return 是否合法
     */
    public boolean checkParameters(String taskId, String inputPath, String outputPath, ImageConvertCallback callback) {
        // Input is checked first, so when both paths are empty only code 1001 is reported;
        // callback must be non-null once a path is missing.
        if (inputPath == null || inputPath.isEmpty()) {
            callback.onFailure(taskId, 1001, "输入文件路径为空");
            return false;
        }

        if (outputPath == null || outputPath.isEmpty()) {
            callback.onFailure(taskId, 1002, "输出文件路径为空");
            return false;
        }

        return true;
    }

    /**
     * 默认空实现，由子类覆盖
     */
    @Override
    public void convert(String taskId, String inputPath, String outputPath, ImageConvertConfig config, ImageConvertCallback callback) {}
}
