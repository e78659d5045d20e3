/*
 * Wraps one query or rescheduling step of TextToImageManager as a Runnable, so it can run on
 * another thread with the manager, task id and callback passed through unchanged.
 */
package com.pellanex.sdk.core.feed.aigc;

import com.pellanex.sdk.api.ITextToImageCallback;

public final class TextToImageQueryTask implements Runnable {
    public final TextToImageManager manager;
    public final String taskId;
    public final ITextToImageCallback callback;
    public final int mode; // 0: runQueryByTaskId, otherwise runScheduleNextPolling

    public TextToImageQueryTask(TextToImageManager manager, String taskId, ITextToImageCallback callback, int mode) {
        this.mode = mode;
        this.manager = manager;
        this.taskId = taskId;
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                TextToImageManager.runQueryByTaskId(manager, this.taskId, this.callback);
                break;
            // Any mode other than 0, not only 1, schedules the next polling round instead of
            // querying.
            default:
                TextToImageManager.runScheduleNextPolling(manager, this.taskId, this.callback);
        }
    }
}
