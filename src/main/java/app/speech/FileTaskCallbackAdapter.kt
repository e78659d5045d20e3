/*
 * Forwards a file task callback's outcome to the plugin's main handler, posting a TaskCreatedJob
 * with the task id on creation or a TaskErrorRunnable on failure, both for the same listener.
 */
package app.speech

import com.pellanex.sdk.api.IFileTaskCreatedCallback

internal class FileTaskCallbackAdapter(
    private val plugin: StarburstBleAuthPlugin,
    private val listener: OnceResult
) : IFileTaskCreatedCallback {

    override fun onTaskCreated(
        taskId: String?
    ) {
        // The listener never runs on the calling thread; it runs when the main handler executes
        // the posted job.
        plugin.mainHandler.post(
            app.plugin.TaskCreatedJob(1, listener, taskId)
        )
    }

    override fun onError(
        code: Int,
        message: String?
    ) {
        plugin.mainHandler.post(
            TaskErrorRunnable(
                listener = listener,
                code = code,
                message = message
            )
        )
    }

}
