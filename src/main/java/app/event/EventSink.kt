package app.event

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Runs the tracing tasks sent to it one after another, off the caller's thread. */
class EventSink private constructor() {
    /**
     * One thread, so tasks run in the order sent and never two at once.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "event-sink") }

    fun send(task: Runnable) {
        executor.execute(task)
    }

    companion object {
        val instance = EventSink()
    }
}
