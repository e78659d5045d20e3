/*
 * Keeps per-app persistent tallies of crashes, ANRs and cold starts, each paired with the
 * wall-clock time of its first occurrence since the last reset, plus the day string of the last
 * report. Every accessor reaches its SharedPreferences through getSP, which names one file per app
 * key and keeps the instance in memory. Increments read the stored count and write it back plus
 * one, stamping the first-occurrence time only while it is still zero. Resets write the count and
 * that time back to zero together, so a zero time means no event since the last reset.
 */
package com.brinomex.privates.common.monitor;

import util.LogMessageBuilder;

import android.content.Context;
import android.content.SharedPreferences;

import com.brinomex.privates.common.global.MTGlobal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 崩溃/ANR/冷启动计数器，基于 SharedPreferences 持久化。
 * 上报由 {@link SdkMonitorReporter} 负责。
 */
public class CrashCountCache {

    /**
     * Base file name; getSP appends a dot and the app key, so each app key gets its own set of
     * counters.
     */
    private static final String NAME = "com.brinomex.privates.common.prefs.crash_count";

    private static final String KEY_CRASH_COUNT = "crash_count";
    private static final String KEY_ANR_COUNT = "anr_count";
    private static final String KEY_COLD_START_COUNT = "cold_start_count";
    private static final String KEY_LAST_REPORT_DAY = "last_report_day";
    private static final String KEY_FIRST_CRASH_TIME = "first_crash_time";
    private static final String KEY_FIRST_ANR_TIME = "first_anr_time";
    private static final String KEY_FIRST_COLD_START_TIME = "first_cold_start_time";

    /**
     * Full file name to its SharedPreferences instance, so repeated calls skip the Context lookup.
     */
    private static final Map<String, SharedPreferences> mapSP = new ConcurrentHashMap<>();

    public static int getAnrCount(Context context) {
        return getSP(context).getInt(KEY_ANR_COUNT, 0);
    }

    public static int getColdStartCount(Context context) {
        return getSP(context).getInt(KEY_COLD_START_COUNT, 0);
    }

    public static int getCrashCount(Context context) {
        return getSP(context).getInt(KEY_CRASH_COUNT, 0);
    }

    public static long getFirstAnrTime(Context context) {
        return getSP(context).getLong(KEY_FIRST_ANR_TIME, 0L);
    }

    public static long getFirstColdStartTime(Context context) {
        return getSP(context).getLong(KEY_FIRST_COLD_START_TIME, 0L);
    }

    public static long getFirstCrashTime(Context context) {
        return getSP(context).getLong(KEY_FIRST_CRASH_TIME, 0L);
    }

    public static String getLastReportDay(Context context) {
        return getSP(context).getString(KEY_LAST_REPORT_DAY, "");
    }

    /**
     * The key is the composed name, so a Context whose app key differs gets a separate file and a
     * separate cache entry.
     */
    private static SharedPreferences getSP(Context context) {
        String name = NAME + "." + MTGlobal.getAppKey(context);
        SharedPreferences sp = mapSP.get(name);
        if (sp == null) {
            sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            mapSP.put(name, sp);
        }
        return sp;
    }

    public static void incrementAnrCount(Context context) {
        SharedPreferences sp = getSP(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(KEY_ANR_COUNT, sp.getInt(KEY_ANR_COUNT, 0) + 1);
        // A zero first-ANR time means none was recorded since the last reset, so only the first
        // increment after a reset stamps the time and later ones keep it; the cold-start and crash
        // increments follow the same rule.
        if (sp.getLong(KEY_FIRST_ANR_TIME, 0L) == 0L) {
            editor.putLong(KEY_FIRST_ANR_TIME, System.currentTimeMillis());
        }
        editor.apply();
    }

    public static void incrementColdStartCount(Context context) {
        SharedPreferences sp = getSP(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(KEY_COLD_START_COUNT, sp.getInt(KEY_COLD_START_COUNT, 0) + 1);
        if (sp.getLong(KEY_FIRST_COLD_START_TIME, 0L) == 0L) {
            editor.putLong(KEY_FIRST_COLD_START_TIME, System.currentTimeMillis());
        }
        editor.apply();
    }

    /** 累加崩溃次数；首次崩溃时记录发生时间。 */
    public static void incrementCrashCount(Context context) {
        SharedPreferences sp = getSP(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(KEY_CRASH_COUNT, sp.getInt(KEY_CRASH_COUNT, 0) + 1);
        if (sp.getLong(KEY_FIRST_CRASH_TIME, 0L) == 0L) {
            editor.putLong(KEY_FIRST_CRASH_TIME, System.currentTimeMillis());
        }
        // commit writes to disk before returning, whereas the other increments and the resets use
        // apply, which updates the in-memory values at once and writes in the background.
        editor.commit();
    }

    /**
     * Clearing the time together with the count lets the next incrementAnrCount stamp a fresh
     * first time.
     */
    public static void resetAnrCount(Context context) {
        getSP(context).edit()
                .putInt(KEY_ANR_COUNT, 0)
                .putLong(KEY_FIRST_ANR_TIME, 0L)
                .apply();
    }

    public static void resetColdStartCount(Context context) {
        getSP(context).edit()
                .putInt(KEY_COLD_START_COUNT, 0)
                .putLong(KEY_FIRST_COLD_START_TIME, 0L)
                .apply();
    }

    public static void resetCrashCount(Context context) {
        getSP(context).edit()
                .putInt(KEY_CRASH_COUNT, 0)
                .putLong(KEY_FIRST_CRASH_TIME, 0L)
                .apply();
    }

    public static void setLastReportDay(Context context, String day) {
        LogMessageBuilder.putString(getSP(context), KEY_LAST_REPORT_DAY, day);
    }

    /** 返回当天日期字符串，格式 yyyyMMdd。 */
    public static String today() {
        // Locale.US keeps the digits ASCII whatever the device locale is; the day boundary follows
        // the default time zone, so one instant can give different strings in different zones.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }
}
