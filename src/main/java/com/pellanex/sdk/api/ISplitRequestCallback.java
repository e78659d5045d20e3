package com.pellanex.sdk.api;

import com.pellanex.sdk.req.AsrSse;

/**
 * Callback for split requests: summary, translation and travel-info extraction. Results arrive
 * through onResult until onClose is called.
 */
public interface ISplitRequestCallback {

    /**
     * Sse连接错误回调
     *
     * @param error 错误类型
     */
    void onError(String error);

    /**
     * 业务错误回调
     *
     * @param code 错误码
     * @param error 错误类型
     */
    default void onError(int code, String error) {
        // By default the code is dropped and only the message goes to onError(String). Override
        // this method to tell business errors apart from connection errors.
        this.onError(error);
    }

    /**
     * Sse请求连接关闭
     */

    void onClose();

    /**
     * 请求返回结果
     */
    void onResult(AsrSse result);
}
