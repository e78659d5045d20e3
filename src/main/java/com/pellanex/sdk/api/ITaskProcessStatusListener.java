package com.pellanex.sdk.api;

import com.pellanex.sdk.core.model.FileTaskResult;

/**
 * Reports the state of a file task. Every call carries the task id so that several tasks can share
 * one listener.
 */
public interface ITaskProcessStatusListener {
    /**
     * 任务处理成功
     * 
     * @param taskId 任务ID
     * @param result 处理结果
     */
    void onSuccess(String taskId, FileTaskResult result);

    /**
     * 任务处理失败
     * 
     * @param taskId 任务ID
     * @param errorMessage 错误信息
     */
    void onFailure(String taskId, String errorMessage);

    /**
     * 任务处理中
     * 
     * @param taskId 任务ID
     * @param progress 处理进度
     */
    void onProcessing(String taskId, int progress);
}
