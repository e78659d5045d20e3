/*
 * Decides where one feed type's file comes from once the tag list sync finishes. For types 1 and
 * 2, an existing binary at the type's feed path is sent at once; otherwise text content is
 * assembled and passed to TextFeedSaveCallback, which builds that file. For type 4, an existing
 * binary is likewise sent; otherwise a random unread wallpaper is picked through
 * WallpaperPickCallback, which starts the download, conversion and send chain. The later callbacks
 * reach feedManager and fileType through this object, and for these three types each outcome ends
 * in startNextTask.
 */
package com.pellanex.sdk.core.feed;

import com.pellanex.sdk.core.feed.deviceconfig.BluetoothConfigManager;
import com.pellanex.sdk.core.feed.model.LocalFeedState;
import com.pellanex.sdk.utils.FileUtils;
import com.pellanex.sdk.utils.LogUtils;

import java.io.File;

class FeedTagSyncCallback implements FeedManager.TagSyncCallback {
    final FeedManager feedManager;
    /**
     * Feed type code, cast to a byte for each header and failure message sent from here.
     */
    final int fileType;

    public FeedTagSyncCallback(FeedManager feedManager , int fileType) {
        this.feedManager = feedManager;
        this.fileType = fileType;
    }

@Override
    public void onSuccess(LocalFeedState localFeedState) {
        LogUtils.debug("FeedManager", "syncTagList: onSuccess");
        switch (fileType) {
            case 1:
            case 2:
               // 执行文本文件更新逻辑
                String feedPath = FeedManager.getFeedPathByType(fileType, true, 0);
                LogUtils.debug("FeedManager", "feedPath = " + feedPath);
                // feedPath下没有文件,需要从云端拉取
                if (FileUtils.isFileAvailable(feedPath)) {
                    LogUtils.debug("FeedManager", "feedPath exists");
                    File feedFile = new File(feedPath);
                     feedManager.sendDownStartHeader(feedFile , (byte)fileType , "");
                      feedManager.startNextTask();
                    return;
                }
                 
                LogUtils.debug("FeedManager", "FeedPath not exists, Need to download from cloud");
                // The news count comes from the device config, and the same feedPath is passed on
                // so the new file is written where this check looked.
                int newsCount = BluetoothConfigManager.getInstance().getConfig().text.newsCount;
                 feedManager.assembleTextFeed(fileType, newsCount, 
                    new TextFeedSaveCallback(this, feedPath));
                break;

            case 4:
                String wallpaperBinPath = FeedManager.getFeedPathByType(fileType, true, 0);         
                if (FileUtils.isFileAvailable(wallpaperBinPath)) {
                    LogUtils.debug("FeedManager", "wallpaperBinPath exists");
                    File feedFile = new File(wallpaperBinPath);
                     feedManager.sendDownStartHeader(feedFile , (byte)fileType , "");
                     feedManager.startNextTask();
                    return;
                }
                // wallpaperBinPath下没有文件,需要从云端拉取
                LogUtils.debug("FeedManager", "wallpaperImgPath not exists, Need to download from cloud");
                feedManager.getRandomUnreadWallpaper(
             new WallpaperPickCallback(this));
                break;
              default:
                // 未知文件类型，预期不会出现
                break;
        }
    }

    @Override
    public void onFailure(String error) {
          LogUtils.debug("FeedManager", "syncTagList: onFailure");
          // A sync failure reports code 1 for this type and still moves the queue on.
          feedManager.sendFileUpdateFailed((byte)fileType , (byte)1);
         feedManager.startNextTask();
    }
}
