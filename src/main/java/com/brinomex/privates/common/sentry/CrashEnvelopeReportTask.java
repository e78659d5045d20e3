/*
 * Scans the app's cached crash directory on a worker thread and resends every saved envelope. The
 * directory is the app's files dir, then a segment built from the current app key, then
 * SentryCrashHandler.PATH. Each ".envelope" file is parsed as JSON and passed with its absolute
 * path to the handler's reportCrashLog, so the send step knows which file it came from.
 */
package com.brinomex.privates.common.sentry;

import android.text.TextUtils;

import com.brinomex.privates.common.global.MTGlobal;
import com.brinomex.privates.common.log.MTCommonLog;
import com.brinomex.privates.common.utils.FileUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import cache.CacheKeyBuilder;

/**
 * 读取缓存目录下全部 .envelope 文件，解析后逐个上报（附带文件路径）
 */
class CrashEnvelopeReportTask implements Runnable {

    private final DelayedCrashReportTask delayedCrashReportTask;

    public CrashEnvelopeReportTask(DelayedCrashReportTask task) {
        this.delayedCrashReportTask = task;
    }

    @Override
    public void run() {
        // Without an app key the per-app directory cannot be resolved, so the run ends before
        // touching the file system.
        String currentAppKey = MTGlobal.getAppKey(this.delayedCrashReportTask.context);
        if (TextUtils.isEmpty(currentAppKey)) {
            MTCommonLog.w("SentryCrashHandler", "reportCrashLog appKey empty");
            return;
        }
        File crashLogPath = new File(this.delayedCrashReportTask.context.getFilesDir(), CacheKeyBuilder.build(currentAppKey) + File.separator + SentryCrashHandler.PATH);
        // A missing, non-directory or unreadable folder means nothing to resend, and that is not
        // treated as an error.
        if (!crashLogPath.exists() || !crashLogPath.isDirectory() || !crashLogPath.canRead()) {
            return;
        }
        File[] crashLogFileList = crashLogPath.listFiles(new EnvelopeFileFilter());
        // listFiles returns null on an I/O error rather than an empty array, so this guard keeps
        // the loop from throwing.
        if (null == crashLogFileList) {
            return;
        }
        for (File crashLogFile : crashLogFileList) {
            String json = FileUtils.read2Str(crashLogFile);
            // Empty files are skipped. A file that fails to parse is logged and left on disk, and
            // the loop moves on to the next file.
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    this.delayedCrashReportTask.handler.reportCrashLog(this.delayedCrashReportTask.context, jsonObject, crashLogFile.getAbsolutePath());
                } catch (JSONException e) {
                    MTCommonLog.w("SentryCrashHandler", "reportCrashLog parse json fail " + e.getMessage());
                }
            }
        }
    }
}
