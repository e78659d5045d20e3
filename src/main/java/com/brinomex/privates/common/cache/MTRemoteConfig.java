/*
 * Persists remote feature flags, a config version, the last update time and the raw response text
 * in a SharedPreferences file whose name joins a fixed prefix to the app key, so each app key gets
 * its own store. Every getter and setter goes through getSP, which caches the SharedPreferences
 * per file name. Setters write synchronously with commit, and getters fall back to a per-key
 * default when nothing is stored.
 */
package com.brinomex.privates.common.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.brinomex.privates.common.global.MTGlobal;

import java.util.HashMap;
import java.util.Map;

public class MTRemoteConfig {

    private static final String NAME = "com.brinomex.privates.common.prefs.remote_config";
    private static final String VERSION = "remote_config_version";
    private static final String INIT_TIME_MONITOR_ENABLE = "init_time_monitor_enable";
    private static final String SENTRY_CRASH_LOG_ENABLE = "sentry_crash_log_enable";
    private static final String CRASH_COUNT_ENABLE = "crash_count_enable";
    private static final String LAST_UPDATE_TIME = "remote_config_last_update_time";
    private static final String RESPONSE_STRING = "remote_config_response_string";

    public enum InitTimeMonitorState {
        UNKNOWN,
        ENABLED,
        DISABLED
    }

    /**
     * Cache of SharedPreferences keyed by full file name, filled lazily by getSP so repeated calls
     * skip the Context lookup.
     */
    private static Map<String, SharedPreferences> mapSharedPreferences = new HashMap<>();

    /**
     * Rebuilds the name from the app key on every call, so a different key gives a different file:
     * app key K gives the prefix followed by ".K".
     */
    private static SharedPreferences getSP(Context context) {
        String name = NAME + "." + MTGlobal.getAppKey(context);
        SharedPreferences sharedPreferences = mapSharedPreferences.get(name);
        if (null == sharedPreferences) {
            sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            mapSharedPreferences.put(name, sharedPreferences);
        }
        return sharedPreferences;
    }

    /**
     * Stored as text and read as "0" when unset; callers parse it back to an int.
     */
    public static String getVersion(Context context) {
        return getSP(context).getString(VERSION, "0");
    }

    public static void setVersion(Context context, String version) {
        getSP(context).edit().putString(VERSION, version).commit();
    }

    public static boolean isSentryCrashLogEnable(Context context) {
        return getSP(context).getBoolean(SENTRY_CRASH_LOG_ENABLE, false);
    }

    public static void setSentryCrashLogEnable(Context context, boolean enable) {
        getSP(context).edit().putBoolean(SENTRY_CRASH_LOG_ENABLE, enable).commit();
    }

    /**
     * Defaults to true when unset, while the sentry flag defaults to false.
     */
    public static boolean isCrashCountEnable(Context context) {
        return getSP(context).getBoolean(CRASH_COUNT_ENABLE, true);
    }

    public static void setCrashCountEnable(Context context, boolean enable) {
        getSP(context).edit().putBoolean(CRASH_COUNT_ENABLE, enable).commit();
    }

    /**
     * Three states let callers tell a never-written flag (UNKNOWN) from an explicit false; the
     * contains check must come first because getBoolean alone would turn a missing key into
     * DISABLED.
     */
    public static InitTimeMonitorState isInitTimeMonitorEnable(Context context) {
        if (!getSP(context).contains(INIT_TIME_MONITOR_ENABLE)) {
            return InitTimeMonitorState.UNKNOWN;
        }
        if (getSP(context).getBoolean(INIT_TIME_MONITOR_ENABLE, false)) {
            return InitTimeMonitorState.ENABLED;
        }
        return InitTimeMonitorState.DISABLED;
    }

    public static void setInitTimeMonitorEnable(Context context, boolean enable) {
        getSP(context).edit().putBoolean(INIT_TIME_MONITOR_ENABLE, enable).commit();
    }

    /**
     * 0 means no update time has been recorded.
     */
    public static long getLastUpdateTime(Context context) {
        return getSP(context).getLong(LAST_UPDATE_TIME, 0L);
    }

    public static void setLastUpdateTime(Context context, long timestamp) {
        getSP(context).edit().putLong(LAST_UPDATE_TIME, timestamp).commit();
    }

    public static String getResponseString(Context context) {
        return getSP(context).getString(RESPONSE_STRING, "");
    }

    public static void setResponseString(Context context, String responseString) {
        getSP(context).edit().putString(RESPONSE_STRING, responseString).commit();
    }
}
