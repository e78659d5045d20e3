/*
 * Converts an image file to RGB565 with a header at the configured size, validating paths through
 * the base check and reporting the outcome to the callback.
 */
package com.pellanex.sdk.core.image;

import text.LogMessageBuilder;

import com.pellanex.sdk.core.feed.utils.ImageConverter;
import com.pellanex.sdk.utils.LogUtils;

import java.io.IOException;

import logs.LogHelper;

/**
 * 默认的图像转换器实现类
 */
public class DefaultImageConverter extends BaseImageConverter {

    private static final String TAG = "DefaultImageConverter";

    /**
     * A null config throws here, inside the try in convert, and is reported as error 2001.
     */
    private void convertToRgb565(String inputPath, String outputPath, ImageConvertConfig config) throws IOException {
        ImageConverter.convertRgb565WithHeader(inputPath, outputPath, config.targetWidth, config.targetHeight);
    }

    @Override
    public void convert(String taskId, String inputPath, String outputPath, ImageConvertConfig config, ImageConvertCallback callback) {
        LogHelper.appendAndLog(LogMessageBuilder.create("convert image: ", taskId, ", from ", inputPath, " to "), outputPath, DefaultImageConverter.TAG);
        // The request is logged before validation; on a rejected path the base check has already
        // called onFailure.
        if (!this.checkParameters(taskId, inputPath, outputPath, callback)) {
            return;
        }

        try {
            this.convertToRgb565(inputPath, outputPath, config);
            callback.onSuccess(taskId, outputPath);
        } catch (Exception e) {
            // Any exception, including one thrown by onSuccess, is reported as 2001 with its
            // message appended.
            LogUtils.debug(TAG, "convert failed.");
            callback.onFailure(taskId, 2001, "转换失败: " + e.getMessage());
        }
    }
}
