/*
 * Holds tunable speech-recognition settings and decides whether a new recognition result is passed
 * on.
 */
package com.pellanex.sdk.core.asr;

import android.text.TextUtils;

public class AsrConfig {

    public int endWindowSize = 900;
    public boolean enableSpeakerSeparate = false;
    public int ttsSampleRate = 16000;
    public boolean llmTranslate=false;
    public float ttsSpeed = 1.0f;
    public boolean onlyDispatchDefinite = false;

    /**
     * Empty results never pass. With onlyDispatchDefinite set, only definite ones do. Otherwise a
     * definite result always passes, and a tentative one passes only if it changed: "hi" after
     * "hi" is dropped, and a null last result counts as "".
     */
    public boolean shouldDispatch(Boolean definite, String newResult, String lastResult) {
        if (TextUtils.isEmpty(newResult)) return false;
        boolean isDefinite = Boolean.TRUE.equals(definite);
        boolean resultUpdate = isDefinite ? true : !newResult.equals(lastResult == null ? "" : lastResult);
        if (onlyDispatchDefinite) {
            return isDefinite;
        } else {
            return resultUpdate;
        }
    }
}
