/*
 * Gson fills the three fields from the keys named in the annotations.
 */
package com.pellanex.sdk.core.feed.model;

import com.google.gson.annotations.SerializedName;

/** The answer to a text-to-image task creation. */
public class AigcCreateResponse {
    @SerializedName("code")
    private int code;
    @SerializedName("msg")
    private String msg;
    @SerializedName("taskId")
    private String taskId;

    public String getTaskId() {
        return taskId;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * A missing code stays 0 and so counts as failure; only 200 succeeds.
     */
    public boolean isSuccess() {
        return code == 200;
    }
}
