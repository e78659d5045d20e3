/*
 * Fans each speech-processing event out to every registered callback through one shared instance.
 * Registration methods run under the instance lock and rebuild an array snapshot after each
 * change. The event methods read that snapshot without locking and call each entry in order. The
 * single-slot callback comes first unless it is also a listener. A callback that throws is logged,
 * and the rest still get the event.
 */
package com.pellanex.sdk.api;

import com.pellanex.sdk.core.asr.AsrRes;
import com.pellanex.sdk.utils.LogUtils;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SDK-owned callback dispatcher. Internal adapters implement ISpeechProcessingCallback
 * and subscribe via addListener; setCallback sets a single callback slot that is
 * dispatched to first.
 */
public final class SpeechProcessingDispatcher implements ISpeechProcessingCallback {
    private static final String TAG = "SpeechDispatcher";
    /**
     * Created eagerly when the class loads, so every subscriber and every event source works with
     * this one object and its listener set.
     */
    private static final SpeechProcessingDispatcher INSTANCE = new SpeechProcessingDispatcher();

    /**
     * Subscribers from addListener, kept in insertion order without duplicates; it is changed only
     * inside synchronized methods, and each change is followed by a snapshot rebuild.
     */
    private final CopyOnWriteArrayList<ISpeechProcessingCallback> listeners = new CopyOnWriteArrayList<>();
    /**
     * Read and written only under the instance lock, so it is not volatile; null means the slot is
     * empty.
     */
    private ISpeechProcessingCallback singleCallback;
    /**
     * Replaced as a whole and never edited in place, so a dispatch in progress keeps the array it
     * read; volatile lets event threads see the newest array. It starts empty, so events sent
     * before any registration reach no one.
     */
    private volatile ISpeechProcessingCallback[] dispatchSnapshot = new ISpeechProcessingCallback[0];

    private SpeechProcessingDispatcher() {
    }

    public static SpeechProcessingDispatcher getInstance() {
        return INSTANCE;
    }

    /**
     * A throwable with no message is logged with the text null after the callback class name.
     */
    private void logError(String method, ISpeechProcessingCallback callback, Throwable error) {
        LogUtils.d(TAG, method + " dispatch error in " + callback.getClass().getSimpleName()
                + ": " + error.getMessage());
    }

    /**
     * Must run under the instance lock after every change to listeners or singleCallback. With
     * listeners [A, B] and slot C the result is [C, A, B]; with slot B it stays [A, B], because B
     * keeps its listener position.
     */
    private void updateDispatchSnapshot() {
        ArrayList<ISpeechProcessingCallback> snapshot = new ArrayList<>(listeners);
        if (singleCallback != null && !snapshot.contains(singleCallback)) {
            snapshot.add(0, singleCallback);
        }
        dispatchSnapshot = snapshot.toArray(new ISpeechProcessingCallback[0]);
    }

    public synchronized void addListener(ISpeechProcessingCallback listener) {
        // Registering the dispatcher would make every event call back into its own loop without
        // end.
        if (listener == null || listener == this) {
            return;
        }
        // addIfAbsent turns a repeated registration into a no-op, so the snapshot is rebuilt and
        // logged only when the set grows.
        if (listeners.addIfAbsent(listener)) {
            updateDispatchSnapshot();
            LogUtils.d(TAG, "addListener: " + listener.getClass().getSimpleName()
                    + ", size=" + listeners.size());
        }
    }

    public synchronized void removeListener(ISpeechProcessingCallback listener) {
        if (listener == null) {
            return;
        }
        listeners.remove(listener);
        // Also empties the single slot, so a callback is detached whether it came through
        // addListener or setCallback.
        if (singleCallback == listener) {
            singleCallback = null;
        }
        // Runs even when nothing was removed, which only recreates an equal snapshot.
        updateDispatchSnapshot();
        LogUtils.d(TAG, "removeListener: " + listener.getClass().getSimpleName()
                + ", size=" + listeners.size());
    }

    public synchronized void clearListeners() {
        singleCallback = null;
        listeners.clear();
        updateDispatchSnapshot();
        LogUtils.d(TAG, "clearListeners");
    }

    /**
     * Sets the single callback slot.
     * Does not clear listeners registered via addListener.
     */
    public synchronized void setCallback(ISpeechProcessingCallback callback) {
        // Passing null empties the slot.
        if (callback == this) {
            return;
        }
        singleCallback = callback;
        updateDispatchSnapshot();
    }

    @Override
    public void onClose() {
        // The snapshot is read once, so callbacks added or removed during this loop apply from the
        // next event. Each event method below follows the same per-callback try and log pattern.
        for (ISpeechProcessingCallback listener : dispatchSnapshot) {
            try {
                listener.onClose();
            } catch (Throwable t) {
                logError("onClose", listener, t);
            }
        }
    }

    @Override
    public void onError(int errorCode, String error) {
        for (ISpeechProcessingCallback listener : dispatchSnapshot) {
            try {
                listener.onError(errorCode, error);
            } catch (Throwable t) {
                logError("onError", listener, t);
            }
        }
    }

    @Override
    public void onFileSaved(String filePath) {
        for (ISpeechProcessingCallback listener : dispatchSnapshot) {
            try {
                listener.onFileSaved(filePath);
            } catch (Throwable t) {
                logError("onFileSaved", listener, t);
            }
        }
    }

    @Override
    public void onIntensityData(int channels, float[][] intensity) {
        // Every callback receives the same intensity array object, so a change made by one
        // callback is visible to those called after it.
        for (ISpeechProcessingCallback listener : dispatchSnapshot) {
            try {
                listener.onIntensityData(channels, intensity);
            } catch (Throwable t) {
                logError("onIntensityData", listener, t);
            }
        }
    }

    @Override
    public void onLastPackage() {
        for (ISpeechProcessingCallback listener : dispatchSnapshot) {
            try {
                listener.onLastPackage();
            } catch (Throwable t) {
                logError("onLastPackage", listener, t);
            }
        }
    }

    @Override
    public void onRecognizeText(AsrRes asrRes) {
        for (ISpeechProcessingCallback listener : dispatchSnapshot) {
            try {
                listener.onRecognizeText(asrRes);
            } catch (Throwable t) {
                logError("onRecognizeText", listener, t);
            }
        }
    }

    @Override
    public void onSpeakerResult(AsrRes asrRes) {
        for (ISpeechProcessingCallback listener : dispatchSnapshot) {
            try {
                listener.onSpeakerResult(asrRes);
            } catch (Throwable t) {
                logError("onSpeakerResult", listener, t);
            }
        }
    }

    @Override
    public void onStereoFileSaved(String pathCh1, String pathCh2) {
        for (ISpeechProcessingCallback listener : dispatchSnapshot) {
            try {
                listener.onStereoFileSaved(pathCh1, pathCh2);
            } catch (Throwable t) {
                logError("onStereoFileSaved", listener, t);
            }
        }
    }

    @Override
    public void onStereoRecognizeText(int channel, AsrRes asrRes) {
        for (ISpeechProcessingCallback listener : dispatchSnapshot) {
            try {
                listener.onStereoRecognizeText(channel, asrRes);
            } catch (Throwable t) {
                logError("onStereoRecognizeText", listener, t);
            }
        }
    }

    @Override
    public void onStereoSpeakerResult(int channel, AsrRes asrRes) {
        for (ISpeechProcessingCallback listener : dispatchSnapshot) {
            try {
                listener.onStereoSpeakerResult(channel, asrRes);
            } catch (Throwable t) {
                logError("onStereoSpeakerResult", listener, t);
            }
        }
    }

    @Override
    public void onStereoTranslateText(int channel, AsrRes asrRes) {
        for (ISpeechProcessingCallback listener : dispatchSnapshot) {
            try {
                listener.onStereoTranslateText(channel, asrRes);
            } catch (Throwable t) {
                logError("onStereoTranslateText", listener, t);
            }
        }
    }

    @Override
    public void onStereoTtsResult(int channel, int status, byte[] data) {
        for (ISpeechProcessingCallback listener : dispatchSnapshot) {
            try {
                listener.onStereoTtsResult(channel, status, data);
            } catch (Throwable t) {
                logError("onStereoTtsResult", listener, t);
            }
        }
    }

    @Override
    public void onStop(String messageId) {
        for (ISpeechProcessingCallback listener : dispatchSnapshot) {
            try {
                listener.onStop(messageId);
            } catch (Throwable t) {
                logError("onStop", listener, t);
            }
        }
    }

    @Override
    public void onTranslateText(AsrRes asrRes) {
        for (ISpeechProcessingCallback listener : dispatchSnapshot) {
            try {
                listener.onTranslateText(asrRes);
            } catch (Throwable t) {
                logError("onTranslateText", listener, t);
            }
        }
    }

    @Override
    public void onTtsResult(int status, byte[] data, int flags, String text) {
        for (ISpeechProcessingCallback listener : dispatchSnapshot) {
            try {
                listener.onTtsResult(status, data, flags, text);
            } catch (Throwable t) {
                logError("onTtsResult", listener, t);
            }
        }
    }

    @Override
    public void onVoiceRecord(byte[] data) {
        // The same byte array object goes to each callback in turn; no callback gets its own copy.
        for (ISpeechProcessingCallback listener : dispatchSnapshot) {
            try {
                listener.onVoiceRecord(data);
            } catch (Throwable t) {
                logError("onVoiceRecord", listener, t);
            }
        }
    }
}
