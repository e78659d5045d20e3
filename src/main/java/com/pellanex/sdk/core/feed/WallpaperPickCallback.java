/*
 * Receives the chosen unread wallpaper and starts an urgent download of its image to the path for
 * type 256, with WallpaperDownloadListener carrying the id onward. A pick failure reports code 1
 * for the outer type and starts the next task.
 */
package com.pellanex.sdk.core.feed;

import app.link.SdkManager;

import com.pellanex.sdk.business.BusinessLogger;
import com.pellanex.sdk.core.feed.utils.OkHttpDownloader;
import com.pellanex.sdk.utils.LogUtils;

class WallpaperPickCallback implements FeedManager.WallpaperCallback {
    final FeedTagSyncCallback outer;

    public WallpaperPickCallback(FeedTagSyncCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onSuccess(String id , String imageUrl) {
         // The download path is computed with false as the second argument, unlike the true used
         // for the converted binary.
         String wallpaperImgPath = FeedManager.getFeedPathByType(256, false, 0);
        LogUtils.debug("FeedManager", "Downloading wallpaper at path: " + wallpaperImgPath + " for url: " + imageUrl);
   OkHttpDownloader.getInstance(SdkManager.getInstance().getContext(), null )
            .downloadUrgent(imageUrl ,wallpaperImgPath, new WallpaperDownloadListener(this, id));
}

    @Override
    public void onFailure(String error) {
        BusinessLogger.w("getRandomUnreadWallpaper: onFailure: " , error , "FeedManager");
        outer.feedManager.sendFileUpdateFailed((byte)outer.fileType , (byte)1);
        outer.feedManager.startNextTask();
    }
}
