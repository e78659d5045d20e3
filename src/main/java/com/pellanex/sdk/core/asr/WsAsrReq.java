/*
 * Mutable request model for a WebSocket ASR session. type marks a message as start, data or stop,
 * and the other fields set audio input, recognition, translation, TTS and summary options.
 * Defaults describe raw 16000 Hz mono input, 16000 Hz TTS output and ITN enabled; all other flags
 * start false. setCodec and setExtraInfo together keep extraInfo non-null only while the codec is
 * "opus", compared case-insensitively. Because of this, set the codec before the extra info.
 */
package com.pellanex.sdk.core.asr;

import com.pellanex.sdk.req.OpusExtraInfo;

public class WsAsrReq {
    /**
     * Intended values for type. setType accepts any string and does not check it against these.
     */
    public static final String TYPE_START = "start";
    public static final String TYPE_DATA = "data";
    public static final String TYPE_STOP = "stop";

    private String type;
    /**
     * Format and codec both start as "raw", so extraInfo is discarded until setCodec switches to
     * opus.
     */
    private String format = "raw";
    private int sampleRate = 16000;
    private int channel = 1;
    private String codec = "raw";

    /**
     * Held only while codec is opus; setCodec and setExtraInfo both clear it otherwise.
     */
    private OpusExtraInfo extraInfo;
    private int endWindowSize;
    private String text;
    private String language;
    private String featureId;
    private boolean translate;
    private boolean tts;
    private String ttsType;
    private String ttsAudioFormat;
    private String ttsSpeakerId;
    private float ttsSpeed;
    private String targetLanguage;
    private int ttsSampleRate = 16000;
    private String data;

    /**
     * ITN is the only flag that defaults to true; speakerSeparate is set false explicitly, and the
     * rest are false by default.
     */
    private boolean enableItn = true;
    private boolean llmTranslate;
    private boolean enableTranslateImprove;
    private boolean speakerSeparate = false;

    private String fileId;

    private boolean summary;

    public int getChannel() {
        return channel;
    }

    public String getCodec() {
        return codec;
    }
    public String getData() {
        return data;
    }

    public int getEndWindowSize() {
        return endWindowSize;
    }

    public OpusExtraInfo getExtraInfo() {
        return extraInfo;
    }

    public String getFeatureId() {
        return featureId;
    }

    public String getFileId() {
        return fileId;
    }

    public String getFormat() {
        return format;
    }

    public String getLanguage() {
        return language;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public String getTargetLanguage() {
        return targetLanguage;
    }

    public String getText() {
        return text;
    }

    public String getTtsAudioFormat() {
        return ttsAudioFormat;
    }

    public int getTtsSampleRate() {
        return ttsSampleRate;
    }

    /**
     * Reads the ttsSpeakerId field; the accessor name drops the "Id" suffix, and setTtsSpeaker
     * does the same.
     */
    public String getTtsSpeaker() { return ttsSpeakerId; }

    public String getTtsType() {
        return ttsType;
    }

    public String getType() {
        return type;
    }

    public boolean isEnableItn() {
        return enableItn;
    }

    public boolean isEnableTranslateImprove() {
        return enableTranslateImprove;
    }

    public boolean isLlmTranslate() {
        return llmTranslate;
    }

    public boolean isSpeakerSeparate() {
        return speakerSeparate;
    }

    public boolean isSummary() {
        return summary;
    }

    public boolean isTranslate() {
        return translate;
    }

    public boolean isTts() {
        return tts;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    /**
     * Any non-opus codec drops extraInfo, and switching back does not restore it. For example,
     * setCodec("opus"), setExtraInfo(x), setCodec("raw") leaves null. A later setCodec("OPUS")
     * keeps null until setExtraInfo runs again.
     */
    public void setCodec(String codec) {
        this.codec = codec;
        if (!"opus".equalsIgnoreCase(codec)) {
            this.extraInfo = null;
        }
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setEnableItn(boolean enableItn) {
        this.enableItn = enableItn;
    }

    public void setEnableTranslateImprove(boolean enableTranslateImprove) {
        this.enableTranslateImprove = enableTranslateImprove;
    }

    public void setEndWindowSize(int endWindowSize) {
        this.endWindowSize = endWindowSize;
    }

    public void setExtraInfo(OpusExtraInfo extraInfo) {
        // Checks the codec already stored, so calling this while the codec is still the default
        // "raw" stores null even for a non-null argument.
        this.extraInfo = "opus".equalsIgnoreCase(this.codec) ? extraInfo : null;
    }

    public void setFeatureId(String featureId) {
        this.featureId = featureId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLlmTranslate(boolean llmTranslate) {
        this.llmTranslate = llmTranslate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setSpeakerSeparate(boolean speakerSeparate) {
        this.speakerSeparate = speakerSeparate;
    }

    public void setSummary(boolean summary) {
        this.summary = summary;
    }

    public void setTargetLanguage(String targetLanguage) {
        this.targetLanguage = targetLanguage;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTranslate(boolean translate) {
        this.translate = translate;
    }

    public void setTts(boolean tts) {
        this.tts = tts;
    }

    public void setTtsAudioFormat(String ttsAudioFormat) {
        this.ttsAudioFormat = ttsAudioFormat;
    }

    public void setTtsSampleRate(int ttsSampleRate) {
        this.ttsSampleRate = ttsSampleRate;
    }

    /**
     * Stores into ttsSpeakerId, which getTtsSpeaker returns.
     */
    public void setTtsSpeaker(String ttsSpeakerId) {
        this.ttsSpeakerId = ttsSpeakerId;
    }

    public void setTtsSpeed(float ttsSpeed) {
        this.ttsSpeed = ttsSpeed;
    }

    public void setTtsType(String ttsType) {
        this.ttsType = ttsType;
    }

    /**
     * Expected to be one of the TYPE_ constants, but any string is accepted.
     */
    public void setType(String type) {
        this.type = type;
    }
}
