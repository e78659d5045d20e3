/*
 * Listener for image-based question solving; only onImageChatResponse and onError must be
 * implemented, since open, streamed text and round completion have empty default bodies.
 */
package com.pellanex.sdk.api;

import com.pellanex.sdk.resp.QuestionSolveResult;

/**
 * 拍题解疑回调。
 */
public interface IQuestionSolveCallback {
    default void onOpen() {
    }

    /**
     * 接收解题结果。
     *
     * @param code 结果码
     * @param result 解题结果
     */
    void onImageChatResponse(int code, QuestionSolveResult result);

    /**
     * 流式文本回调。
     */
    default void onResponseText(int roundId, boolean end, String responseText) {
    }

    /**
     * 一轮结束时回调。
     */
    default void onCompleted(int roundId) {
    }

    /**
     * 出错时回调。
     */
    void onError(int errorCode, String message);
}
