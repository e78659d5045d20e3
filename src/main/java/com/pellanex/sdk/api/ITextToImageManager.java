/*
 * Starts text-to-image or image-to-image jobs, then queries or cancels them by the task id that
 * the callback reports.
 */
package com.pellanex.sdk.api;

public interface ITextToImageManager {
    /**
     * 文生图
     */
    void startTextToImage(String description, int count, int width, int height, ITextToImageCallback callback);

    void startImageToImage(ImageToImageRequest request, ITextToImageCallback callback);

    void queryByTaskId(String taskId, ITextToImageCallback callback);

    void cancelTextToImage(String taskId);
}
