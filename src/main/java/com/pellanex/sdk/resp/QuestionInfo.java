/*
 * Describes one question sliced out of an image: its index, number, subject, bounding box and a
 * correction flag. It has only getters, so values come from Gson deserialization, and toString
 * lists every field.
 */
package com.pellanex.sdk.resp;

import com.google.gson.annotations.SerializedName;

public class QuestionInfo {
    private int index;
    private String questionNo;
    private String subject;
    /**
     * The box corners come from snake_case JSON keys; Gson fills these fields by reflection, so no
     * setters are needed.
     */
    @SerializedName("x_min")
    private int xMin;
    @SerializedName("y_min")
    private int yMin;
    @SerializedName("x_max")
    private int xMax;
    @SerializedName("y_max")
    private int yMax;
    private boolean correction;

    public int getIndex() {
        return index;
    }

    public String getQuestionNo() {
        return questionNo;
    }

    public String getSubject() {
        return subject;
    }

    public int getXMax() {
        return xMax;
    }

    public int getXMin() {
        return xMin;
    }

    public int getYMax() {
        return yMax;
    }

    public int getYMin() {
        return yMin;
    }

    public boolean isCorrection() {
        return correction;
    }

    @Override
    public String toString() {
        return "QuestionInfo{" +
                "index=" + index +
                ", questionNo='" + questionNo + '\'' +
                ", subject='" + subject + '\'' +
                ", xMin=" + xMin +
                ", yMin=" + yMin +
                ", xMax=" + xMax +
                ", yMax=" + yMax +
                ", correction=" + correction +
                '}';
    }
}
