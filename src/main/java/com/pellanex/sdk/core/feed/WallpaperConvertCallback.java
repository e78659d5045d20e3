/*
 * Finishes the wallpaper chain after image conversion. On success it sends the converted file's
 * start header if that file exists, and otherwise reports code 1; on failure it reports code 1 and
 * deletes any partial output. In both cases the raw downloaded image is deleted and the next task
 * is started. The feed manager and type are reached through parent.outer.outer, the
 * FeedTagSyncCallback that began the chain.
 */
package com.pellanex.sdk.core.feed;

import com.pellanex.sdk.core.image.ImageConvertCallback;
import com.pellanex.sdk.utils.LogUtils;

import java.io.File;

import logs.LogHelper;

class WallpaperConvertCallback implements ImageConvertCallback {
    final WallpaperDownloadListener parent;
    final File inputFile;
    final File outputFile;

    public WallpaperConvertCallback(WallpaperDownloadListener parent , File inputFile , File outputFile) {
        this.parent = parent;
        this.inputFile = inputFile;
        this.outputFile = outputFile;
    }

@Override
    public void onSuccess(String requestId , String outputPath) {
        LogUtils.debug("FeedManager" , "图片转换成功: requestId = " + requestId + ", 输出路径 = " + outputPath);
        
        // 验证输出文件存在
        File outputFile = new File(outputPath);
        if (outputFile.exists()) {
            parent.outer.outer.feedManager.sendDownStartHeader(outputFile, (byte)parent.outer.outer.fileType , requestId);
        } else {
            parent.outer.outer.feedManager.sendFileUpdateFailed((byte)parent.outer.outer.fileType , (byte)1);
        }

        // 清理原始下载文件
        if (inputFile.exists()) {
            boolean deleted = inputFile.delete();
            LogUtils.debug("FeedManager" , "删除原始下载文件: " + inputFile.getName() + ", 结果 = " + deleted);
        }
        parent.outer.outer.feedManager.startNextTask();
    }

    @Override
    public void onFailure(String requestId , int errorCode , String errorMsg) {
        LogHelper.appendAndLog(new StringBuilder("图片转换失败: requestId = ").append(requestId).append(", 错误码 = ").append(errorCode).append(", 原因 = "), errorMsg, "FeedManager");
        parent.outer.outer.feedManager.sendFileUpdateFailed((byte)parent.outer.outer.fileType , (byte)1);
        // 清理残留文件
        if (outputFile.exists()) {
            outputFile.delete();
        }
        if (inputFile.exists()) {
            inputFile.delete();
        }
        parent.outer.outer.feedManager.startNextTask();
    }
}
