/*
 * Fluent holder for realtime video call settings in which every setter trims its input and turns
 * null into an empty string, so no getter returns null. Both keys start empty, and the other four
 * fields start with the DEFAULT_ constants. copy builds a separate instance with the same values.
 */
package com.pellanex.sdk.req;

public class RealtimeVideoCallConfig
{
    /**
     * These are the initial values only: setting a field to null gives "", not the default.
     */
    public static final String DEFAULT_PPE_ENV = "ppe_realtime_call_openai";

    public static final String DEFAULT_MODEL = "1.3.0.0";

    public static final String DEFAULT_SPEAKER = "zh_female_wenroutaozi_call_v3_uranus_bigtts";

    public static final String DEFAULT_INSTRUCTIONS = "你是一位支持实时视频理解的中文助手。回答简洁自然，主动结合摄像头画面。";

    private String appKey = "";

    private String accessKey = "";

    private String ppeEnv = DEFAULT_PPE_ENV;

    private String model = DEFAULT_MODEL;

    private String speaker = DEFAULT_SPEAKER;

    private String instructions = DEFAULT_INSTRUCTIONS;

    /**
     * For example, "  abc " becomes "abc", and both null and whitespace-only input become "".
     */
    private static String valueOrEmpty(String value)
    {
        return value == null ? "" : value.trim();
    }

    /**
     * Goes through the setters, so values are trimmed again, which changes nothing because stored
     * values are already trimmed. Strings are immutable, so the copy shares no changeable state.
     */
    public RealtimeVideoCallConfig copy()
    {
        return new RealtimeVideoCallConfig()
            .setAppKey(appKey)
            .setAccessKey(accessKey)
            .setPpeEnv(ppeEnv)
            .setModel(model)
            .setSpeaker(speaker)
            .setInstructions(instructions);
    }

    public String getAccessKey()
    {
        return accessKey;
    }

    public String getAppKey()
    {
        return appKey;
    }

    public String getInstructions()
    {
        return instructions;
    }

    public String getModel()
    {
        return model;
    }

    public String getPpeEnv()
    {
        return ppeEnv;
    }

    public String getSpeaker()
    {
        return speaker;
    }

    public RealtimeVideoCallConfig setAccessKey(String accessKey)
    {
        this.accessKey = valueOrEmpty(accessKey);
        return this;
    }

    public RealtimeVideoCallConfig setAppKey(String appKey)
    {
        this.appKey = valueOrEmpty(appKey);
        return this;
    }

    public RealtimeVideoCallConfig setInstructions(String instructions)
    {
        this.instructions = valueOrEmpty(instructions);
        return this;
    }

    public RealtimeVideoCallConfig setModel(String model)
    {
        this.model = valueOrEmpty(model);
        return this;
    }

    public RealtimeVideoCallConfig setPpeEnv(String ppeEnv)
    {
        this.ppeEnv = valueOrEmpty(ppeEnv);
        return this;
    }

    public RealtimeVideoCallConfig setSpeaker(String speaker)
    {
        this.speaker = valueOrEmpty(speaker);
        return this;
    }
}
