/*
 * Runs on the main looper after the delay set by SentryCrashHandler.reportCrashLog(Context). It
 * only starts a "SentryCrashReport" thread, so the directory scan stays off the main thread. Its
 * handler and context fields are read by that thread's task.
 */
package com.brinomex.privates.common.sentry;

import android.content.Context;

/**
 * 在独立子线程中上报缓存的崩溃 envelope 文件。
 */
class DelayedCrashReportTask implements Runnable {
    final SentryCrashHandler handler;
    final Context context;

    public DelayedCrashReportTask(SentryCrashHandler handler, Context context) {
        this.handler = handler;
        this.context = context;
    }

    @Override
    public void run() {
        new Thread(new CrashEnvelopeReportTask(this), "SentryCrashReport").start();
    }
}
