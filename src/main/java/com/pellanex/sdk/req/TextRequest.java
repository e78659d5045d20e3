/*
 * A mutable holder for the settings of one text request. Each private field has a getter and a
 * setter that does no checking, so any value given is stored as is, including null. Only type
 * starts with a set value. Every other field keeps its Java default (null, 0, 0.0f or false) until
 * its setter runs.
 */
package com.pellanex.sdk.req;

import java.util.Map;

public class TextRequest {
    private String contextId;
    private String customPrompt;
    private int dialogId;
    private boolean enableOpenClaw;
    private String language;
    private boolean memoryEnable;
    private boolean musicEnable;
    /**
     * Starts null. setPromptVars stores the caller's own map reference, so later changes the
     * caller makes to that map show through getPromptVars.
     */
    private Map<String, String> promptVars;
    private String role;
    private String targetLanguage;
    private String text;
    private boolean tts;
    /**
     * Starts at 0 and stays 0 unless setTtsSampleRate is called. Nothing here swaps 0 for another
     * value.
     */
    private int ttsSampleRate;
    private String ttsSpeakerId;
    private String ttsSpeakerType;
    /**
     * Starts at 0.0f, and any float, including negative or NaN, is kept as given.
     */
    private float ttsSpeed;
    /**
     * Starts as "ext_chat". setType overwrites it with whatever it is given, including null.
     */
    private String type = "ext_chat";

    public String getContextId() {
        return this.contextId;
    }

    public String getCustomPrompt() {
        return this.customPrompt;
    }

    public int getDialogId() {
        return this.dialogId;
    }

    public String getLanguage() {
        return this.language;
    }

    public Map<String, String> getPromptVars() {
        return this.promptVars;
    }

    public String getRole() {
        return this.role;
    }

    public String getTargetLanguage() {
        return this.targetLanguage;
    }

    public String getText() {
        return this.text;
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

    public float getTtsSpeed() {
        return this.ttsSpeed;
    }

    public String getType() {
        return this.type;
    }

    public boolean isEnableOpenClaw() {
        return this.enableOpenClaw;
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

    public void setContextId(String contextId) {
        this.contextId = contextId;
    }

    public void setCustomPrompt(String customPrompt) {
        this.customPrompt = customPrompt;
    }

    public void setDialogId(int dialogId) {
        this.dialogId = dialogId;
    }

    public void setEnableOpenClaw(boolean enableOpenClaw) {
        this.enableOpenClaw = enableOpenClaw;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setMemoryEnable(boolean memoryEnable) {
        this.memoryEnable = memoryEnable;
    }

    public void setMusicEnable(boolean musicEnable) {
        this.musicEnable = musicEnable;
    }

    /**
     * Keeps the reference rather than copying, so passing null clears the map and passing a shared
     * map shares its later edits.
     */
    public void setPromptVars(Map<String, String> map) {
        this.promptVars = map;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setTargetLanguage(String targetLanguage) {
        this.targetLanguage = targetLanguage;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTts(boolean tts) {
        this.tts = tts;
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
}
