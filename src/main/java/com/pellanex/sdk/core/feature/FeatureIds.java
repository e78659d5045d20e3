/*
 * String identifiers for optional SDK features. TcFeatureManager compares them with
 * TcFeatureConfig.getFeatureID when it indexes the server's feature list and answers checkFeature.
 * The string values, not the constant names, must equal the ids in the server payload exactly,
 * because the lookup is a case-sensitive map key.
 */
package com.pellanex.sdk.core.feature;

public final class FeatureIds {
    /**
     * Private constructor, because the class only holds constants.
     */
    private FeatureIds() {
    }

    public static final String FEATURE_REALTIME = "feature_realtime";
    public static final String FEATURE_TALK_TRANSLATE = "feature_talk_translate";
    public static final String FEATURE_INTERRUPT_CHAT = "feature_interrupt_chat";

    public static final String FEATURE_TEXT_TRANSLATE = "feature_text_translate";

    public static final String FEATURE_SUBTITLE_TRANSLATE = "feature_subtitle_translate";

    public static final String FEATURE_SIMULTANEOUS_INTERPRETATION = "feature_simultaneous_interpretation";

    public static final String FEATURE_VISION_CHAT = "feature_vision_chat";

    public static final String FEATURE_MULTI_TURN_CHAT = "feature_multi_turn_chat";

    public static final String FEATURE_AI_SUMMARY = "feature_ai_summary";


    public static final String FEATURE_TEXT_TO_IMAGE = "feature_text_to_image";

    public static final String FEATURE_TRAVEL_INFO_EXTRACTION = "feature_travel_info_extraction";
    public static final String FEATURE_MEETING_RECORD = "feature_meeting_record";
    public static final String FEATURE_CALL_RECORD = "feature_call_record";
    public static final String FEATURE_SPEAKER_SEPARATE = "feature_speaker_separate";
    /**
     * When a refreshed list marks this id disabled, TcFeatureManager calls
     * SdkManager.applyVadConfig.
     */
    public static final String FEATURE_CUSTOM_AUDIO = "feature_custom_audio";

}
