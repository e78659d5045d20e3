/*
 * Defines the string identifiers for speech modes and maps a mode, after trimming and
 * lower-casing, to the feature id used in capability checks.
 */
package com.pellanex.sdk.api;

import java.util.Locale;

/**
 * Shared mode identifiers and feature id resolution.
 */
public final class SpeechProcessingTypes {
    public static final String UNKNOWN = "unknown";
    public static final String CALL_RECORD = "call_record";
    public static final String CALL_TRANSLATE = "call_translate";
    public static final String A2DP_TRANSLATE = "a2dp_translate";
    public static final String SIMULTANEOUS = "simultaneous";
    public static final String LIVE_RECORD = "live_record";
    public static final String FACE_TO_FACE = "face_to_face";

    private SpeechProcessingTypes() {
    }

    public static String normalize(String type) {
        if (type == null) {
            return null;
        }
        // Locale.ROOT keeps the lower-casing independent of the device locale, so " Live_Record "
        // becomes "live_record".
        return type.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Maps mode type to backend feature id for capability checks.
     * Unknown types fall back to talk translate when the flag is set; otherwise meeting record.
     */
    public static String resolveFeatureId(String type, boolean elevenLabsAsrPipeline) {
        // Calling equals on the constants means a null type causes no exception. Null, UNKNOWN and
        // any unmatched string fall through to the flag, so resolveFeatureId(null, false) gives
        // feature_meeting_record.
        String normalized = normalize(type);
        if (SIMULTANEOUS.equals(normalized)) {
            return "feature_simultaneous_interpretation";
        }
        // Both call modes share one feature id.
        if (CALL_RECORD.equals(normalized) || CALL_TRANSLATE.equals(normalized)) {
            return "feature_call_record";
        }
        if (A2DP_TRANSLATE.equals(normalized)) {
            return "feature_subtitle_translate";
        }
        if (LIVE_RECORD.equals(normalized)) {
            return "feature_meeting_record";
        }
        if (FACE_TO_FACE.equals(normalized)) {
            return "feature_talk_translate";
        }
        if (elevenLabsAsrPipeline) {
            return "feature_talk_translate";
        }
        return "feature_meeting_record";
    }
}
