/*
 * Relays file task creation and errors to the plugin's main handler in the same way as
 * FileTaskCallbackAdapter: a TaskErrorRunnable on failure, or a TaskCreatedJob carrying the task
 * id.
 */
package app.speech

import com.pellanex.sdk.api.IFileTaskCreatedCallback

internal class FileTaskCallbackRelay(
    private val plugin: StarburstBleAuthPlugin,
    private val listener: OnceResult
) : IFileTaskCreatedCallback {

    override fun onError(
        code: Int,
        message: String?
    ) {
        // The error is handed to the main thread.
        plugin.mainHandler.post(
            TaskErrorRunnable(listener, code, message)
        )
    }

    override fun onTaskCreated(
        taskId: String?
    ) {
        plugin.mainHandler.post(
            app.plugin.TaskCreatedJob(1, listener, taskId)
        )
    }

}
