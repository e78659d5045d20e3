/*
 * Holds a solve result that is either text or an image address, with the image's byte size and
 * dimensions, the question slices as QuestionInfo items, and the scene used. It has only getters,
 * so values arrive through deserialization.
 */
package com.pellanex.sdk.resp;

import java.util.List;

/**
 * 题目解题服务返回的数据，可按题目类型进行渲染
 */
public class QuestionSolveResult {

    public static final int CONTENT_TYPE_IMAGE = 1;
    public static final int CONTENT_TYPE_TEXT = 0;

    private String content; // contentType为1时，为图片地址
    private int contentType; // 0-文本；1-图片
    private int imageHeight;
    private long imageSize; // 图片大小
    private int imageWidth;

    /* 题目切片信息 */
    private List<QuestionInfo> questionList;
    private String scene; // 本次请求所使用的解题类型

    public String getContent() {
        return content;
    }

    public int getContentType() {
        return contentType;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public long getImageSize() {
        return imageSize;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public List<QuestionInfo> getQuestionList() {
        return questionList;
    }

    public String getScene() {
        return scene;
    }

    /**
     * Any contentType other than 1, unknown values included, is treated as text.
     */
    public boolean isImageContent() {
        return contentType == CONTENT_TYPE_IMAGE;
    }

}
