/*
 * Wraps one start call into TextToImageManager as a Runnable, so it can run on another thread with
 * the manager, JSON request and callback passed through unchanged.
 */
package com.pellanex.sdk.core.feed.aigc;

import com.pellanex.sdk.api.ITextToImageCallback;

import org.json.JSONObject;

public final class JsonCallbackTask implements Runnable {
    public final TextToImageManager manager;
    public final JSONObject json;
    public final ITextToImageCallback callback;
    public final int mode; // 0: runStartTextToImage, otherwise runStartImageToImage

    public JsonCallbackTask(TextToImageManager manager, JSONObject json, ITextToImageCallback callback, int mode) {
        this.manager = manager;
        this.json = json;
        this.callback = callback;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                TextToImageManager.runStartTextToImage(this.manager, this.json, this.callback);
                break;
            // Any mode other than 0, not only 1, takes the image-to-image start path.
            default:
                TextToImageManager.runStartImageToImage(this.manager, this.json, this.callback);
        }
    }
}
