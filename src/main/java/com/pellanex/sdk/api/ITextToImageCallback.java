/*
 * Follows one image generation task by its id through creation, progress, success with image URLs,
 * error with a code, and cancellation.
 */
package com.pellanex.sdk.api;

import java.util.List;

public interface ITextToImageCallback {

    void onCreated(String taskId);

    void onProcessing(String taskId, int progress);

    void onSuccess(String taskId, List<String> imgUlrs);

    void onError(String taskId, int code, String errorMsg);

    void onCanceled(String taskId, boolean success);
}
