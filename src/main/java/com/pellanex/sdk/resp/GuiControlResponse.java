/*
 * Carries one response to a GUI control request as parsed by Gson: a result code and message, the
 * action, whether the user must confirm, an interrupt reason, the raw text, the request id and a
 * summary. Fields missing from the JSON keep Java defaults, so code is 0 and needUserConfirm is
 * false.
 */
package com.pellanex.sdk.resp;

import com.google.gson.annotations.SerializedName;

public class GuiControlResponse {
    private String action;
    private int code;
    private boolean needUserConfirm;
    private String msg;
    private String interruptReason;
    private String raw;
    private String requestId;
    /**
     * This JSON key is capitalized; the other keys come from the field names by default.
     */
    @SerializedName("Summary")
    private String summary;

    public String getAction() {
        return action;
    }

    public int getCode() {
        return code;
    }

    public String getInterruptReason() {
        return interruptReason;
    }

    public String getMsg() {
        return msg;
    }

    public String getRaw() {
        return raw;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getSummary() {
        return summary;
    }

    public boolean isNeedUserConfirm() {
        return needUserConfirm;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setInterruptReason(String interruptReason) {
        this.interruptReason = interruptReason;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setNeedUserConfirm(boolean needUserConfirm) {
        this.needUserConfirm = needUserConfirm;
    }

    public void setRaw(String raw) {
        this.raw = raw;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
