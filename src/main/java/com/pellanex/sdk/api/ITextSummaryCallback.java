/*
 * Receives a summary or a translation result as a plain string, or an error message.
 */
package com.pellanex.sdk.api;

public interface ITextSummaryCallback {
    /**
     * 摘要返回结果回调
     */
    void onSummaryResult(String ret);

    /**
     * 翻译返回结果回调
     */
    void onTranslateResult(String ret);

    /**
     * 摘要返回失败结果回调
     */
    void onError(String error);

}
