/*
 * Handles the download of one wallpaper image, identified by id, and passes it to the SDK's image
 * converter. On success it targets the type 4 binary path, at the width and height from the
 * device's wallpaper config, with WallpaperConvertCallback to finish the job. A missing converter
 * or any exception reports code 1, deletes the download and starts the next task here. Cancel and
 * failure report code 1 and start the next task. Progress and start events are ignored.
 */
package com.pellanex.sdk.core.feed;

import app.link.SdkManager;

import errors.ErrorLogger;

import com.pellanex.sdk.core.feed.deviceconfig.BluetoothConfigManager;
import com.pellanex.sdk.core.feed.utils.OkHttpDownloader;
import com.pellanex.sdk.core.image.BaseImageConverter;
import com.pellanex.sdk.core.image.ImageConvertConfig;
import com.pellanex.sdk.utils.LogUtils;

import java.io.File;

import logs.LogHelper;

class WallpaperDownloadListener implements OkHttpDownloader.DownloadListener {
    final WallpaperPickCallback outer;
    /**
     * Wallpaper id from the pick step; it is logged on failures and reused as the conversion
     * request id.
     */
    final String id;

    public WallpaperDownloadListener(WallpaperPickCallback outer, String id) {
        this.outer = outer;
        this.id = id;
    }

    @Override
    public void onCancel(String fileName , File targetFile) {
        LogHelper.appendAndLog(new StringBuilder("Download canceled: "), id, "FeedManager");
        outer.outer.feedManager.sendFileUpdateFailed((byte)outer.outer.fileType , (byte)1);
        outer.outer.feedManager.startNextTask();
    }

    @Override
    public void onProgress(String fileName , long downloaded , long total) {
    }

    @Override
    public void onStart(String fileName , File targetFile) {
    }
    
    @Override
    public void onSuccess(String fileName , File targetFile) {
        // Exceptions thrown while reading the config or calling convert land in the catch block
        // below.
        try {
            // 1. 准备参数
             // The converted image goes to the type 4 binary path, the same path checked for
             // availability before downloading.
             String outputPath = FeedManager.getFeedPathByType(4, true, 0);
            File outputFile = new File(outputPath);
            // 图片转换配置
            ImageConvertConfig imageConvertConfig = new ImageConvertConfig();
            // The target size is the original wallpaper size from the device config, read again
            // for each download.
            imageConvertConfig.targetWidth = BluetoothConfigManager.getInstance().getConfig().wallpaper.originalWidth;
            imageConvertConfig.targetHeight =  BluetoothConfigManager.getInstance().getConfig().wallpaper.originalHeight;

            // 2. 获取转换器实例
            SdkManager sdkManager = SdkManager.getInstance();
            BaseImageConverter imageConverter = sdkManager.getImageConverter();
            if (imageConverter == null) {
                LogUtils.debug("FeedManager" , "图片转换器未初始化（imageConverter == null）");
                // Cleans up and advances the queue itself, since it returns before the conversion.
                outer.outer.feedManager.sendFileUpdateFailed((byte)outer.outer.fileType , (byte)1); 
                if (targetFile.exists()) {
                    targetFile.delete();
                }
                outer.outer.feedManager.startNextTask();
                return;
            }
            // 3. 调用转换接口
            imageConverter.convert(
                    id,
                    targetFile.getAbsolutePath(),
                    outputPath,
                    imageConvertConfig,
                    new WallpaperConvertCallback(this, targetFile, outputFile)
            );
        } catch (Exception e) {
            ErrorLogger.logError(e, "Wallpaper process failed: ", "FeedManager");
            outer.outer.feedManager.sendFileUpdateFailed((byte)outer.outer.fileType , (byte)1);
            // The download is deleted so a failed run leaves no source image behind.
            if (targetFile.exists()) {
                targetFile.delete();
            }
            // On success the conversion callback starts the next task.
            outer.outer.feedManager.startNextTask();
        }
    }

    @Override
    public void onFailure(String fileName , File targetFile , Throwable error) {
        LogHelper.appendAndLog(new StringBuilder("Download failed: "), id, "FeedManager");
        outer.outer.feedManager.sendFileUpdateFailed((byte)outer.outer.fileType , (byte)1);
        outer.outer.feedManager.startNextTask();
    }
}
