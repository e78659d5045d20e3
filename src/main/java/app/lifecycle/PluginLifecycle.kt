/*
 * Declares paired attach and detach hooks; detach gets only the task foreground state.
 */
package app.lifecycle

import android.content.Context
import app.plugin.PluginBinding
import app.task.TaskForegroundState

interface PluginLifecycle {
    fun attach(context: Context, plugin: PluginBinding, state: TaskForegroundState)
    fun detach(state: TaskForegroundState)
}
