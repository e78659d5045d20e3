/*
 * Gson model of a TTS play reply, each field bound to the same-named JSON key; boxed Integer
 * fields stay null when their key is absent.
 */
package com.pellanex.sdk.core.asr;

import com.google.gson.annotations.SerializedName;

public class TtsPlayProtocol600001 {

    @SerializedName("code")
    public Integer code;
    @SerializedName("msg")
    public String msg;
    @SerializedName("requestId")
    public String requestId;
    @SerializedName("playAudioBit")
    public String playAudioBit;
    @SerializedName("playAudioSampleRate")
    public Integer playAudioSampleRate;
    @SerializedName("failReason")
    public String failReason;
}
