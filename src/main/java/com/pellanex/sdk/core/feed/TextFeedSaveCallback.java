/*
 * Turns assembled text content for feed type 1 or 2 into a binary file, checks the write, and
 * sends the file's start header to the device. Audio URL maps built from the same content are
 * stored on the FeedManager as the pending news or joke map, and both maps are reset to empty if
 * any step throws. Empty or null content reports code 1, a processing error reports code 2, and an
 * upstream failure reports the reason it gives. Each path ends by starting the next queued task.
 */
package com.pellanex.sdk.core.feed;

import com.pellanex.sdk.business.DebugLogger;
import com.pellanex.sdk.core.feed.model.AudioUrlMap;
import com.pellanex.sdk.core.feed.model.ContentWithTag;
import com.pellanex.sdk.core.feed.utils.TextBinConveter;
import com.pellanex.sdk.utils.FileUtils;
import com.pellanex.sdk.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

class TextFeedSaveCallback implements FeedManager.TextFeedCallback {
    final FeedTagSyncCallback outer;
    final String feedPath;

    public TextFeedSaveCallback(FeedTagSyncCallback outer, String feedPath) {
        this.outer = outer;
        this.feedPath = feedPath;
    }

@Override
    public void onSuccess(List<ContentWithTag> feedContent) {
              DebugLogger.d(new StringBuilder("assembleTextFeed: onSuccess, fileType = ").append(outer.fileType).append(", feedContent size = "), (feedContent != null) ? feedContent.size() : 0, "FeedManager");
    if (feedContent != null && !feedContent.isEmpty()) {
        try {
            // 获取二进制数据
            byte[] fileBytes;
            LogUtils.debug("FeedManager", "convert start");
            if (TextBinConveter.getInstance() == null) {
                throw new IllegalStateException("TextBinConveter 实例为null，无法进行转换");
            }
            // convertToBinary is called statically; the getInstance check before it only turns a
            // null instance into an exception for the catch block.
            fileBytes = TextBinConveter.convertToBinary(outer.fileType, feedContent);
            LogUtils.debug("FeedManager", "convert end，fileBytes size = " + (fileBytes != null ? fileBytes.length : 0));
          
            
            // 生成音频地址映射并写入文件
            if (outer.fileType == 1) {
                outer.feedManager.tmpNewsAudioUrlMap = outer.feedManager.generateAudioUrlMap(outer.fileType, feedContent);
            } else if (outer.fileType == 2) {
                outer.feedManager.tmpJokeAudioUrlMap = outer.feedManager.generateAudioUrlMap(outer.fileType, feedContent);
            }

            if (fileBytes == null || fileBytes.length == 0) {
                throw new IOException("转换后的二进制数据为空");
            }

            FileUtils.writeBytesToFile(feedPath, fileBytes);
            File feedFile = new File(feedPath);
            // Comparing the length on disk with the byte count catches a short write: 1024 bytes
            // converted but 1000 on disk throws and reports code 2.
            if (!feedFile.exists() || feedFile.length() != fileBytes.length) {
                throw new IOException("文件写入失败或内容不完整");
            }
        

         File headerFile = new File(feedPath);
         outer.feedManager.sendDownStartHeader(headerFile , (byte)outer.fileType , "");
            LogUtils.debug("FeedManager", "文件处理成功，路径=" + feedPath);

        } catch (Exception e) {
            // 捕获未知错误
            LogUtils.debug("FeedManager", "处理内容时发生未知错误 - ");
            outer.feedManager.sendFileUpdateFailed((byte)outer.fileType , (byte)2);
            // Both pending maps are cleared, not only the one for this type.
            outer.feedManager.tmpNewsAudioUrlMap = new AudioUrlMap();
            outer.feedManager.tmpJokeAudioUrlMap = new AudioUrlMap();
        }
    } else {
        // 内容为空的情况
        LogUtils.debug("FeedManager", "内容为空，无法处理");
        outer.feedManager.sendFileUpdateFailed((byte)outer.fileType , (byte)1);
    }
     outer.feedManager.startNextTask();
}

    @Override
    public void onFailure(String errorMsg , int fileType, int reason) {
         DebugLogger.d(new StringBuilder("assembleTextFeed: onFailure, fileType = ").append(fileType).append(", errorMsg = ").append(errorMsg).append(", reason = "), reason, "FeedManager");
         outer.feedManager.sendFileUpdateFailed((byte)fileType , (byte)reason);
         outer.feedManager.startNextTask();
    }
}
