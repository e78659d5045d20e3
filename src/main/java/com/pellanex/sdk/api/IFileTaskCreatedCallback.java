/*
 * Result of creating a file task: a task id or an error.
 */
package com.pellanex.sdk.api;

public interface IFileTaskCreatedCallback {
    void onTaskCreated(String taskId);

    void onError(int code, String message);
}
