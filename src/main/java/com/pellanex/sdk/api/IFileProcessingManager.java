package com.pellanex.sdk.api;

import com.pellanex.sdk.req.LanguageType;

import java.io.File;

public interface IFileProcessingManager {
    void setTaskProcessStatusListener(ITaskProcessStatusListener listener);
    /**创建文件识别任务
     * @param filePath 待识别的文件
     * @param lang 语言类别
     * @param callback 回调
     */
    void createFileAsrTask(File filePath, LanguageType lang, boolean isTranscribe, boolean isPartialSegmentMode, int audioChunkMs, String workflow, String summary, IFileTaskCreatedCallback callback);

    /**创建文本摘要任务
     * @param text 文本
     * @param lang 语言类别
     * @param callback 回调
     */
    void createTextSummaryTask(String text, LanguageType lang, IFileTaskCreatedCallback callback);
    /**
     * Adds the task id to the set of tasks whose status is queried; progress arrives on the
     * listener set with setTaskProcessStatusListener.
     */
    void addQueryTaskId(String taskId);
    void cancelQueryTaskId(String taskId);
    void removeAllQueryTask();
}
