/*
 * Download listener; onStatusChange receives one of the STATUS_ constants together with a file
 * path.
 */
package com.pellanex.sdk.api;

/**
 * 文件下载回调
 */
public interface IFileDownLoadCallback {

    //下载成功
    int STATUS_DOWNLOAD_SUCCESS = 2;
    //下载失败
    int STATUS_DOWNLOAD_FAIL = 3;
    //下载中
    int STATUS_DOWNLOADING = 1;

    void onStatusChange(int status, String filePath);

    void onProgressChange(int progress);
}
