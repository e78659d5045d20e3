/*
 * A mutable holder for the settings of one voice request. Each field has a plain getter and setter
 * with no checks and no copies, so maps and nested objects are held by reference. The constructor
 * presets format and codec to "raw", sampleRate to 16000, channel to 1 and pictureFormat to
 * "jpeg". All other fields keep their Java default (null, 0, 0.0f or false) until set, and the two
 * flags declared after the methods follow the same pattern.
 */
package com.pellanex.sdk.req;

import java.util.Map;

public class VcRequest {
    private int channel;
    private String codec;
    private String contextId;
    private String customPrompt;
    private boolean debugEnable;
    private int dialogId;
    private boolean emotion;
    /**
     * Starts at 0 here, not at the 900 that VoiceChatStartConfig uses as its default. A caller
     * copying settings across must set it explicitly.
     */
    private int endWindowSize;
    /**
     * Starts null. setExtraInfo stores the given object itself, so changes to it after the call
     * are seen by this request.
     */
    private OpusExtraInfo extraInfo;
    private String format;
    private String language;
    private String location;
    private boolean memoryEnable;
    private boolean musicEnable;
    private String pictureFormat;
    /**
     * Starts null, and setPromptVars stores the caller's map reference without copying it.
     */
    private Map<String, String> promptVars;
    private String role;
    private int sampleRate;
    private String sampleText;
    private String targetLanguage;
    /**
     * Starts null and is held by reference, the same way as extraInfo.
     */
    private QuestionToolkitInfo toolkitInfo;
    private boolean tts;
    private String ttsAudioFormat;
    /**
     * Starts at 0 until setTtsBinaryBurstSize runs, and no bounds are enforced.
     */
    private int ttsBinaryBurstSize;
    private int ttsSampleRate;
    private String ttsSpeakerId;
    private String ttsSpeakerType;
    private float ttsSpeed;
    /**
     * Unlike TextRequest, type has no preset value and stays null until setType is called.
     */
    private String type;

    /**
     * Sets only the audio and picture defaults. For example, a new VcRequest reports
     * getSampleRate() as 16000 and getChannel() as 1 while getTtsSampleRate() is still 0, because
     * the TTS fields are not preset.
     */
    public VcRequest() {
        this.format = "raw";
        this.sampleRate = 16000;
        this.channel = 1;
        this.codec = "raw";
        this.pictureFormat = "jpeg";
    }

    public int getChannel() {
        return this.channel;
    }

    public String getCodec() {
        return this.codec;
    }

    public String getContextId() {
        return this.contextId;
    }

    public String getCustomPrompt() {
        return this.customPrompt;
    }

    public int getDialogId() {
        return this.dialogId;
    }

    /**
     * This boolean accessor uses a get prefix, while the other flags in this class use is. Code
     * that finds properties by naming convention must expect both forms.
     */
    public boolean getEmotion() {
        return this.emotion;
    }

    public int getEndWindowSize() {
        return this.endWindowSize;
    }

    public OpusExtraInfo getExtraInfo() {
        return this.extraInfo;
    }

    public String getFormat() {
        return this.format;
    }

    public String getLanguage() {
        return this.language;
    }

    public String getLocation() { return this.location; }

    public String getPictureFormat() {
        return this.pictureFormat;
    }

    public Map<String, String> getPromptVars() {
        return this.promptVars;
    }

    public String getRole() {
        return this.role;
    }

    public int getSampleRate() {
        return this.sampleRate;
    }

    public String getSampleText() {
        return this.sampleText;
    }

    public String getTargetLanguage() {
        return this.targetLanguage;
    }

    public QuestionToolkitInfo getToolkitInfo() {
        return this.toolkitInfo;
    }

    public String getTtsAudioFormat() {
        return this.ttsAudioFormat;
    }

    public int getTtsBinaryBurstSize() {
        return this.ttsBinaryBurstSize;
    }

    public int getTtsSampleRate() {
        return this.ttsSampleRate;
    }

    public String getTtsSpeakerId() {
        return this.ttsSpeakerId;
    }

    public String getTtsSpeakerType() {
        return this.ttsSpeakerType;
    }

    public String getType() {
        return this.type;
    }

    public boolean isDebugEnable() {
        return this.debugEnable;
    }

    public boolean isMemoryEnable() {
        return this.memoryEnable;
    }

    public boolean isMusicEnable() {
        return this.musicEnable;
    }

    public boolean isTts() {
        return this.tts;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public void setContextId(String contextId) {
        this.contextId = contextId;
    }

    public void setCustomPrompt(String customPrompt) {
        this.customPrompt = customPrompt;
    }

    public void setDebugEnable(boolean debugEnable) {
        this.debugEnable = debugEnable;
    }

    public void setDialogId(int dialogId) {
        this.dialogId = dialogId;
    }

    public void setEmotion(boolean emotion) {
        this.emotion = emotion;
    }

    /**
     * Stores any int, including 0 or negative values, with no range check.
     */
    public void setEndWindowSize(int endWindowSize) {
        this.endWindowSize = endWindowSize;
    }

    public void setExtraInfo(OpusExtraInfo opusExtraInfo) {
        this.extraInfo = opusExtraInfo;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setMemoryEnable(boolean memoryEnable) {
        this.memoryEnable = memoryEnable;
    }

    public void setMusicEnable(boolean musicEnable) {
        this.musicEnable = musicEnable;
    }

    public void setPictureFormat(String pictureFormat) {
        this.pictureFormat = pictureFormat;
    }

    /**
     * Keeps the reference given. Passing null clears the prompt variables, and passing a shared
     * map shares its later changes.
     */
    public void setPromptVars(Map<String, String> map) {
        this.promptVars = map;
    }

    public void setRole(String role) {
        this.role = role;
    }

    /**
     * Overwrites the 16000 preset from the constructor, and any int is accepted.
     */
    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setSampleText(String sampleText) {
        this.sampleText = sampleText;
    }

    public void setTargetLanguage(String targetLanguage) {
        this.targetLanguage = targetLanguage;
    }

    /**
     * Stores the given object by reference. Passing null clears it.
     */
    public void setToolkitInfo(QuestionToolkitInfo questionToolkitInfo) {
        this.toolkitInfo = questionToolkitInfo;
    }

    public void setTts(boolean tts) {
        this.tts = tts;
    }

    public void setTtsAudioFormat(String ttsAudioFormat) {
        this.ttsAudioFormat = ttsAudioFormat;
    }

    public void setTtsBinaryBurstSize(int ttsBinaryBurstSize) {
        this.ttsBinaryBurstSize = ttsBinaryBurstSize;
    }

    public void setTtsSampleRate(int ttsSampleRate) {
        this.ttsSampleRate = ttsSampleRate;
    }

    public void setTtsSpeakerId(String ttsSpeakerId) {
        this.ttsSpeakerId = ttsSpeakerId;
    }

    public void setTtsSpeakerType(String ttsSpeakerType) {
        this.ttsSpeakerType = ttsSpeakerType;
    }

    public void setTtsSpeed(float ttsSpeed) {
        this.ttsSpeed = ttsSpeed;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Declared after the methods but initialised like any other field, so it starts false.
     */
    private boolean enableImageIntent;

    /**
     * Also starts false. Only setEnableOpenClaw changes it.
     */
    private boolean enableOpenClaw;

    public boolean isEnableImageIntent() {
        return enableImageIntent;
    }

    public void setEnableImageIntent(boolean enableImageIntent) {
        this.enableImageIntent = enableImageIntent;
    }

    public boolean isEnableOpenClaw() {
        return enableOpenClaw;
    }

    public void setEnableOpenClaw(boolean enableOpenClaw) {
        this.enableOpenClaw = enableOpenClaw;
    }
}
