/*
 * Mutable data holder for one text-to-speech response: status code and message, failure reason,
 * request and dialog identifiers, sequence and conversation position flags, and the sample rate of
 * the audio to play. Each field is read and written through a plain getter and setter pair with no
 * validation, and toString prints every field on one line.
 */
package com.pellanex.sdk.core.model;

public class TtsSampleRate {
    /**
     * Primitive fields default to 0 or false and strings to null until set, so an unset code reads
     * as 0 rather than as absent.
     */
    private int code;
    private String msg;
    private String failReason;
    private String requestId;
    private int dialogId;
    private int sequence;
    private boolean definite;
    private int conversationIndex;
    private boolean conversationFinish;
    /**
     * Stored as given; nothing here checks that the rate is positive or a supported value.
     */
    private int playAudioSampleRate;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getFailReason() {
        return failReason;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public int getDialogId() {
        return dialogId;
    }

    public void setDialogId(int dialogId) {
        this.dialogId = dialogId;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public boolean isDefinite() {
        return definite;
    }

    public void setDefinite(boolean definite) {
        this.definite = definite;
    }

    public int getConversationIndex() {
        return conversationIndex;
    }

    public void setConversationIndex(int conversationIndex) {
        this.conversationIndex = conversationIndex;
    }

    public boolean isConversationFinish() {
        return conversationFinish;
    }

    public void setConversationFinish(boolean conversationFinish) {
        this.conversationFinish = conversationFinish;
    }


    public int getPlayAudioSampleRate() {
        return playAudioSampleRate;
    }

    public void setPlayAudioSampleRate(int playAudioSampleRate) {
        this.playAudioSampleRate = playAudioSampleRate;
    }

    @Override
    public String toString() {
        // The string is labelled ApiResponse rather than with the class name, and strings are
        // wrapped in single quotes, so a null msg prints as msg='null'.
        return "ApiResponse{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", failReason='" + failReason + '\'' +
                ", requestId='" + requestId + '\'' +
                ", dialogId=" + dialogId +
                ", sequence=" + sequence +
                ", definite=" + definite +
                ", conversationIndex=" + conversationIndex +
                ", conversationFinish=" + conversationFinish +
                ", playAudioSampleRate=" + playAudioSampleRate +
                '}';
    }
}
