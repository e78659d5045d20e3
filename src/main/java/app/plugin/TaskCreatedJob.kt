package app.plugin

import androidx.fragment.app.A_2
import app.speech.CallSnapshot
import app.speech.OnceResult
import channel.MethodResult
import com.google.android.material.datepicker.G_2
import com.google.android.material.datepicker.d_2
import com.pellanex.sdk.business.FileResultTaskPoller
import ota.flutter.OtaPlugin
import progress.ProgressTask
import recording.RecordState
import sqlwork.DatabaseWorker
import sqlwork.WorkerPool
import wakeup.ResultHolder
import writer.FileWriterTask
import java.util.Date

/**
 * The action picks a branch, and target and argument are cast to that branch's types, so a wrong
 * pairing throws ClassCastException. Any action outside 0 to 11 takes the else branch.
 */
class TaskCreatedJob(val action: Int, val target: Any?, val argument: Any?) : Runnable {

    override fun run() {
        when (action) {
            0 -> {
                (target as AsrCallback).register((argument as FloatView).createWindow())
            }
            1 -> {
                val map = mapOf("code" to 200, "message" to "ok", "taskId" to (argument as String?))
                (target as OnceResult).success(map)
            }
            2 -> {
                val result = (argument as CallSnapshot).invoke()
                (target as OnceResult).success(result)
            }
            3 -> {
                val pool = target as WorkerPool
                val worker = argument as DatabaseWorker
                // The whole move from busy to idle and the retries run under the pool lock, so
                // other code locking the pool never sees a half-moved worker.
                synchronized(pool) {
                    // This snapshot is taken before the worker is added, so the loop below retries
                    // only workers that were already idle. It iterates the copy, not the live set.
                    val previousIdleWorkers = HashSet(pool.idleWorkers)
                    pool.busyWorkers.remove(worker)
                    pool.idleWorkers.add(worker)
                    val task = worker.lastTask
                    val runnable = task?.runnable
                    // The database entry is dropped only when there is no last task or its
                    // database is not in a transaction. While a transaction is open, the entry
                    // stays.
                    if (task == null || runnable == null || !runnable.database.isInTransaction()) {
                        if (worker.lastTask?.databaseId() != null) {
                            pool.databaseWorkers.remove(worker.lastTask?.databaseId())
                        }
                    }
                    pool.tryPostTask(worker)
                    for (idleWorker in previousIdleWorkers) {
                        pool.tryPostTask(idleWorker)
                    }
                }
            }
            4 -> {
                val controller = target as A_2
                val operation = argument as A_2.b_2
                controller.b.remove(operation)
                controller.c.remove(operation)
            }
            5 -> {
                val watcher = target as d_2
                val textInputLayout = watcher.a
                val context = textInputLayout.context
                val errorText = context.getString(2131820827)
                // Non-breaking spaces stop the format text and the example from wrapping
                // mid-phrase.
                val formatText = String.format(context.getString(2131820829), (argument as String).replace(' ', '\u00a0'))
                val exampleTemplate = context.getString(2131820828)
                val date = Date(G_2.f().timeInMillis)
                val example = watcher.c.format(date).replace(' ', '\u00a0')
                // The error is three lines: the message, the expected format, and an example date.
                textInputLayout.error = errorText + "\n" + formatText + "\n" + String.format(exampleTemplate, example)
                watcher.a()
            }
            6 -> {
                FileResultTaskPoller.pollTask(target as FileResultTaskPoller, argument as String)
            }
            7 -> {
                (target as OtaPlugin).eventSink?.success(argument as Map<*, *>?)
            }
            8 -> {
                val task = target as ProgressTask
                // Items are dropped once the task is closed. Otherwise they are queued, and
                // dispatch runs only when index is non-negative.
                if (!task.closed) {
                    task.pending.add(argument as ProgressTask.PendingItem)
                    if (task.index >= 0) {
                        task.dispatch()
                    }
                }
            }
            9 -> {
                val writer = target as FileWriterTask
                val runnable = argument as Runnable
                // When the writer is inactive, the runnable is discarded, not deferred.
                if (writer.active) {
                    runnable.run()
                }
            }
            10 -> {
                val exception = argument as Exception
                val message = exception.message
                val details = FileWriterTask.describeError(exception)
                (target as MethodResult).error("write_error", message, details)
            }
            11 -> {
                (target as MethodResult).success(argument as ArrayList<*>?)
            }
            else -> {
                (target as ResultHolder).pendingResult?.success((argument as RecordState).value)
            }
        }
    }
}
