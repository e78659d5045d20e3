/*
 * Drains LogUtils' shared queue on its own thread and writes the entries in batches until the
 * thread is interrupted. It then flushes any leftover entries and closes the writer while holding
 * the file lock.
 */
package com.pellanex.sdk.utils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** 后台日志写入线程。 */
public final class LogWriterThread extends Thread {
    public LogWriterThread(String name) {
        super(name);
    }

    @Override
    public final void run() {
        ArrayList<String> batch = new ArrayList<>(100);
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // The 100 ms timeout lets the loop recheck the interrupt flag while the queue is
                // idle.
                String log = (String) LogUtils.logQueue.poll(100L, TimeUnit.MILLISECONDS);
                if (log != null) {
                    batch.add(log);
                    // One polled entry plus at most 99 drained entries caps each batch at 100.
                    LogUtils.logQueue.drainTo(batch, 99);
                }
                if (!batch.isEmpty()) {
                    LogUtils.writeBatch(batch);
                    batch.clear();
                }
            } catch (InterruptedException e) {
                break;
            }
        }

        synchronized (LogUtils.fileLock) {
            LogUtils.logQueue.drainTo(batch);
            if (!batch.isEmpty()) {
                LogUtils.writeBatch(batch);
                batch.clear();
            }
            LogUtils.closeWriter();
        }
    }
}
