/*
 * Mutable bean of text-to-speech request settings with one getter and setter per field, shaped for
 * Gson serialization. Gson maps fields by their names, so renaming a field changes its JSON key.
 * The one exception is debugEnable, which is written under an explicit key. Numeric and boolean
 * fields are primitives, so a value never set is sent as 0 or false.
 */
package com.pellanex.sdk.core.wssmessage;

import com.google.gson.annotations.SerializedName;

public class TtsRequest {

    /**
     * A long, so dialog ids beyond the int range are kept intact.
     */
    private long dialogId;
    private String sampleText;
    private String ttsAudioFormat;
    /**
     * Burst delay and size default to 0 when never set, and no setter checks their range.
     */
    private int ttsBinaryBurstDelay;
    private int ttsBinaryBurstSize;
    private int ttsSampleRate;
    /**
     * String fields left null are left out of the JSON under Gson's default settings.
     */
    private String ttsSpeakerId;
    private String ttsSpeakerType;
    /**
     * Speed is a double; no range is enforced here.
     */
    private double ttsSpeed;
    private String type;

    /**
     * Sent as "DebugEnable" with a capital D, unlike the other keys, which follow the field names.
     */
    @SerializedName("DebugEnable")
    private boolean debugEnable;


    public long getDialogId() {
        return dialogId;
    }

    public String getSampleText() {
        return sampleText;
    }

    public String getTtsAudioFormat() {
        return ttsAudioFormat;
    }

    public int getTtsBinaryBurstDelay() {
        return ttsBinaryBurstDelay;
    }

    public int getTtsBinaryBurstSize() {
        return ttsBinaryBurstSize;
    }

    public int getTtsSampleRate() {
        return ttsSampleRate;
    }

    public String getTtsSpeakerId() {
        return ttsSpeakerId;
    }

    public String getTtsSpeakerType() {
        return ttsSpeakerType;
    }

    public double getTtsSpeed() {
        return ttsSpeed;
    }

    public String getType() {
        return type;
    }

    public boolean isDebugEnable() {
        return debugEnable;
    }

    public void setDebugEnable(boolean debugEnable) {
        this.debugEnable = debugEnable;
    }

    public void setDialogId(long dialogId) {
        this.dialogId = dialogId;
    }

    public void setSampleText(String sampleText) {
        this.sampleText = sampleText;
    }

    public void setTtsAudioFormat(String ttsAudioFormat) {
        this.ttsAudioFormat = ttsAudioFormat;
    }

    public void setTtsBinaryBurstDelay(int ttsBinaryBurstDelay) {
        this.ttsBinaryBurstDelay = ttsBinaryBurstDelay;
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

    public void setTtsSpeed(double ttsSpeed) {
        this.ttsSpeed = ttsSpeed;
    }

    public void setType(String type) {
        this.type = type;
    }
}
