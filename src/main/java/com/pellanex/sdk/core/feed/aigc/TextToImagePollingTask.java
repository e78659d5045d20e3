/*
 * Wraps one polling step of TextToImageManager as a Runnable, so it can run on another thread with
 * the manager, task id and callback passed through unchanged.
 */
package com.pellanex.sdk.core.feed.aigc;

import com.pellanex.sdk.api.ITextToImageCallback;

public final class TextToImagePollingTask implements Runnable {
    public final TextToImageManager manager;
    public final String taskId;
    public final ITextToImageCallback callback;
    public final int mode; // 0: runStartPolling, otherwise runPolling

    public TextToImagePollingTask(TextToImageManager manager, String taskId, ITextToImageCallback callback, int mode) {
        this.mode = mode;
        this.manager = manager;
        this.taskId = taskId;
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                TextToImageManager.runStartPolling(manager, taskId, this.callback);
                break;
            // Any mode other than 0, not only 1, takes runPolling rather than runStartPolling.
            default:
                TextToImageManager.runPolling(manager, taskId, this.callback);
        }
    }
}
