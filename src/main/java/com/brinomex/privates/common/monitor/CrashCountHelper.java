/*
 * Turns crash, ANR and cold-start events into persisted counts and sends them at most once per
 * calendar day. onCrashDetected and onAnrDetected only increment CrashCountCache; onColdStart
 * increments the cold-start count and is the only caller of maybeReport. So crash and ANR counts
 * build up until a cold start falls on a day other than the stored last-report day. Every entry
 * point ignores a null Context and does nothing while MTRemoteConfig.isCrashCountEnable is false.
 */
package com.brinomex.privates.common.monitor;

import android.content.Context;

import com.brinomex.privates.common.cache.MTRemoteConfig;
import com.brinomex.privates.common.log.MTCommonLog;

/**
 * 崩溃/ANR/冷启动计数辅助类。
 */
public class CrashCountHelper {

    private static final String TAG = "CrashCountHelper";

    /**
     * Per-process flag set by the first onColdStart call; volatile makes the change visible to
     * later calls on other threads.
     */
    private static volatile boolean sColdStartCounted = false;

    /**
     * 检查是否需要上报并在必要时执行上报。
     *
     * <p>判断依据：SP 中记录的"上次上报日期"与今天是否不同。
     * 不同则上报累积的计数（计数为 0 的项不上报）。
     * 上报后重置计数、更新"上次上报日期"。
     */
    private static void maybeReport(Context context) {
        String today = CrashCountCache.today();
        String lastReportedDay = CrashCountCache.getLastReportDay(context);
        // Equal strings mean a report already went out today, so the counts keep accumulating.
        if (today.equals(lastReportedDay)) {
            return;
        }

        // 取出旧数据快照
        int crashCount = CrashCountCache.getCrashCount(context);
        int anrCount = CrashCountCache.getAnrCount(context);
        int coldStartCount = CrashCountCache.getColdStartCount(context);

        MTCommonLog.d(TAG, "maybeReport day=" + today
                + " crash=" + crashCount + " anr=" + anrCount + " coldStart=" + coldStartCount);

        long crashTime = CrashCountCache.getFirstCrashTime(context);
        long anrTime = CrashCountCache.getFirstAnrTime(context);
        long coldStartTime = CrashCountCache.getFirstColdStartTime(context);

        // Example: crash=2 and anr=0 sends a single EX_CRASH item, because reportCrashANR itself
        // drops any kind whose count is zero.
        if (crashCount > 0 || anrCount > 0) {
            SdkMonitorReporter.reportCrashANR(context, crashCount, crashTime, anrCount, anrTime);
        }
        // The cold-start count is at least 1 here, since onColdStart incremented it just before
        // and apply updates the in-memory value at once, so reportColdStart does not skip.
        SdkMonitorReporter.reportColdStart(context, coldStartCount, coldStartTime);

        // 重置当天计数与首次时间
        CrashCountCache.resetCrashCount(context);
        CrashCountCache.resetAnrCount(context);
        CrashCountCache.resetColdStartCount(context);

        // 标记当天已上报
        CrashCountCache.setLastReportDay(context, today);
    }

    /**
     * ANR 被探测到时调用。
     */
    public static void onAnrDetected(Context context) {
        if (context == null) {
            return;
        }
        if (!MTRemoteConfig.isCrashCountEnable(context)) {
            return;
        }
        CrashCountCache.incrementAnrCount(context);
        MTCommonLog.d(TAG, "anr count: " + CrashCountCache.getAnrCount(context));
    }

    /**
     * 冷启动时调用：每个进程只计数一次，并在需要时触发上报。
     *
     * @param context 应用 Context
     */
    public static void onColdStart(Context context) {
        if (context == null) {
            return;
        }
        if (sColdStartCounted) {
            MTCommonLog.d(TAG, "cold start already counted, skip");
            return;
        }
        // Set before the config check, so a process whose first call finds counting disabled never
        // counts a cold start, even if the config is enabled later.
        sColdStartCounted = true;

        if (!MTRemoteConfig.isCrashCountEnable(context)) {
            MTCommonLog.d(TAG, "crash count disabled, skip");
            return;
        }
        CrashCountCache.incrementColdStartCount(context);

        maybeReport(context);
    }

    /**
     * 崩溃被拦截到时调用。
     */
    public static void onCrashDetected(Context context) {
        if (context == null) {
            return;
        }
        if (!MTRemoteConfig.isCrashCountEnable(context)) {
            return;
        }
        CrashCountCache.incrementCrashCount(context);
        MTCommonLog.d(TAG, "crash count: " + CrashCountCache.getCrashCount(context));
    }
}
