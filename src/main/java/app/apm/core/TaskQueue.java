/*
 * Queues tasks under a lock and drains them one at a time with a single drainer; tasks enqueued
 * during a drain are run by that same drain loop.
 */
package app.apm.core;

import java.util.ArrayDeque;

import tasks.QueuedTask;
import tasks.TaskRunner;

public final class TaskQueue {
    public Object queue;
    public Object lock = new Object();
    /**
     * True while some thread is draining; other drain calls return at once instead of running
     * tasks concurrently.
     */
    public boolean draining;

    public void enqueue(QueuedTask task) {
        synchronized (lock) {
            if (this.queue == null) {
                this.queue = new ArrayDeque();
            }
            ((ArrayDeque) this.queue).add(task);
        }
    }

    public void drain(TaskRunner runner) {
        synchronized (lock) {
            if (this.queue == null || this.draining) {
                return;
            }
            this.draining = true;
        }
        // Tasks run outside the lock; only polling is synchronized.
        while (true) {
            QueuedTask task;
            synchronized (lock) {
                task = (QueuedTask) ((ArrayDeque) this.queue).poll();
                // Clearing the flag under the lock of the empty poll means later enqueued tasks
                // wait for the next drain call.
                if (task == null) {
                    this.draining = false;
                    return;
                }
            }
            // If a task throws, draining is cleared so later drain calls can run the remaining
            // tasks.
            try {
                task.run(runner);
            } catch (Throwable t) {
                synchronized (lock) {
                    this.draining = false;
                }
                throw t;
            }
        }
    }
}
