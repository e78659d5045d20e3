/*
 * Collects the options for starting a voice chat. Every setter returns this, so calls can be
 * chained. Its mutable parts are kept apart from the caller. promptVars is copied into a
 * LinkedHashMap when set and handed out as an unmodifiable snapshot when read. audioStorageConfig
 * is passed through new AudioSessionStorageConfig(...) both when stored and when returned, so
 * callers never get the held instance. Defaults are an idle timeout turned on at 10,000 ms, an end
 * window of 900 and empty prompt variables. The remaining fields start null or false.
 */
package com.pellanex.sdk.req;

import com.pellanex.sdk.api.AudioSessionStorageConfig;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class VoiceChatStartConfig {
    /**
     * Public so callers can read the starting value of endWindowSize; the field is initialised
     * from it.
     */
    public static final int DEFAULT_END_WINDOW_SIZE = 900;
    /**
     * 10_000L milliseconds, which is 10 seconds, used as the starting value of idleTimeoutMillis.
     */
    public static final long DEFAULT_IDLE_TIMEOUT_MILLIS = 10_000L;

    private LanguageType language;
    private String location;
    /**
     * Never null. It starts as an empty immutable map, and setPromptVars turns null into that same
     * empty map, so getPromptVars can copy it without a null check.
     */
    private Map<String, String> promptVars = Collections.emptyMap();
    private LanguageType targetLanguage;
    private boolean musicEnable;
    private boolean memoryEnable;
    private boolean enableImageIntent;
    private boolean enableOpenClaw = false;
    private boolean idleTimeoutEnable = true;
    private long idleTimeoutMillis = DEFAULT_IDLE_TIMEOUT_MILLIS;
    private int endWindowSize = DEFAULT_END_WINDOW_SIZE;
    private AudioSessionStorageConfig audioStorageConfig;

    public AudioSessionStorageConfig getAudioStorageConfig() {
        // Returns a new instance built from the stored one on each call, or null if none was set.
        // Changing the returned object does not reach this config.
        return audioStorageConfig == null ? null : new AudioSessionStorageConfig(audioStorageConfig);
    }

    public int getEndWindowSize() {
        return endWindowSize;
    }

    public long getIdleTimeoutMillis() {
        return idleTimeoutMillis;
    }

    public LanguageType getLanguage() {
        return language;
    }

    public String getLocation() {
        return location;
    }

    public Map<String, String> getPromptVars() {
        // Each call builds a fresh LinkedHashMap, which keeps insertion order, and wraps it as
        // read-only. For example, after setPromptVars({a=1, b=2}), getPromptVars() yields a then
        // b, and put on the result throws UnsupportedOperationException.
        return Collections.unmodifiableMap(new LinkedHashMap<>(promptVars));
    }

    public LanguageType getTargetLanguage() {
        return targetLanguage;
    }

    public boolean isEnableImageIntent() {
        return enableImageIntent;
    }

    public boolean isEnableOpenClaw() {
        return enableOpenClaw;
    }

    public boolean isIdleTimeoutEnable() {
        return idleTimeoutEnable;
    }

    public boolean isMemoryEnable() {
        return memoryEnable;
    }

    public boolean isMusicEnable() {
        return musicEnable;
    }

    public VoiceChatStartConfig setAudioStorageConfig(AudioSessionStorageConfig audioStorageConfig) {
        // Null clears the setting. Any other value is passed through the AudioSessionStorageConfig
        // constructor, so the caller's object is not the one stored.
        this.audioStorageConfig = audioStorageConfig == null ? null : new AudioSessionStorageConfig(audioStorageConfig);
        return this;
    }

    public VoiceChatStartConfig setEnableImageIntent(boolean enableImageIntent) {
        this.enableImageIntent = enableImageIntent;
        return this;
    }

    public VoiceChatStartConfig setEnableOpenClaw(boolean enableOpenClaw) {
        this.enableOpenClaw = enableOpenClaw;
        return this;
    }

    /**
     * No range check is done here, so 0 or negative values are stored as given.
     */
    public VoiceChatStartConfig setEndWindowSize(int endWindowSize) {
        this.endWindowSize = endWindowSize;
        return this;
    }

    public VoiceChatStartConfig setIdleTimeoutEnable(boolean idleTimeoutEnable) {
        this.idleTimeoutEnable = idleTimeoutEnable;
        return this;
    }

    /**
     * Independent of idleTimeoutEnable. Setting a value does not turn the timeout on, and turning
     * it off leaves the stored value unchanged.
     */
    public VoiceChatStartConfig setIdleTimeoutMillis(long idleTimeoutMillis) {
        this.idleTimeoutMillis = idleTimeoutMillis;
        return this;
    }

    public VoiceChatStartConfig setLanguage(LanguageType language) {
        this.language = language;
        return this;
    }

    public VoiceChatStartConfig setLocation(String location) {
        this.location = location;
        return this;
    }

    public VoiceChatStartConfig setMemoryEnable(boolean memoryEnable) {
        this.memoryEnable = memoryEnable;
        return this;
    }

    public VoiceChatStartConfig setMusicEnable(boolean musicEnable) {
        this.musicEnable = musicEnable;
        return this;
    }

    public VoiceChatStartConfig setPromptVars(Map<String, String> promptVars) {
        // Null becomes the empty map, so the field stays non-null. Any other map is copied in its
        // iteration order, so the caller's later edits do not affect this config.
        this.promptVars = promptVars == null ? Collections.emptyMap() : new LinkedHashMap<>(promptVars);
        return this;
    }

    public VoiceChatStartConfig setTargetLanguage(LanguageType targetLanguage) {
        this.targetLanguage = targetLanguage;
        return this;
    }
}
