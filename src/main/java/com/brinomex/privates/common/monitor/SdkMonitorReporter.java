/*
 * Packages monitor events as JSON and hands them to a remote process over IPC. Each public method
 * starts its own thread and builds a report holding "itime" in epoch seconds and a "data" array of
 * items. It then calls send, which tags the report with type "sdk_monitor", wraps its text in an
 * MTCommonReporter inside a Bundle and passes it to MTCommonPrivatesApi. Errors inside a worker
 * thread are caught and logged rather than reaching the caller.
 */
package com.brinomex.privates.common.monitor;

import android.content.Context;
import android.os.Bundle;

import com.brinomex.privates.common.api.MTCommonPrivatesApi;
import com.brinomex.privates.common.log.MTCommonLog;
import com.brinomex.privates.common.sentry.MTCommonReporter;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 监控数据上报器，负责把监控数据封装为 sdk_monitor 类型的 CommonReporter 并通过 IPC 发送到远程进程。
 */
public class SdkMonitorReporter {

    private static final String TAG = "SdkMonitorReporter";

    private static final String SDK_TYPE_MT_PUSH = "MTPush";

    private static final String TYPE_SDK_MONITOR = "sdk_monitor";

    // ─── 公共方法 ────────────────────────────────────────────────────────────

    /**
     * @param count       冷启动次数
     * @param coldStartTime 第一次冷启动发生的时间戳（毫秒，0 表示用当前时间）
     */
    public static void reportColdStart(final Context context,
                                       final int count,
                                       final long coldStartTime) {
        // Checked on the caller's thread, so a zero or negative count starts no thread at all.
        if (count <= 0) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Integer division truncates: 5,999 ms gives an itime of 5, while item
                    // timestamps stay in milliseconds.
                    long itimeSec = System.currentTimeMillis() / 1000;
                    // A zero first time, meaning none was stored, falls back to the moment the
                    // report is built.
                    long startTimeMs = (coldStartTime > 0) ? coldStartTime : System.currentTimeMillis();

                    JSONObject extra = new JSONObject();
                    extra.put("count", count);

                    JSONArray data = new JSONArray();
                    data.put(buildItem("COLD_BOOT_APP", startTimeMs, extra));

                    JSONObject report = new JSONObject();
                    report.put("itime", itimeSec);
                    report.put("data", data);

                    send(context, report);
                } catch (Throwable e) {
                    MTCommonLog.e(TAG, "reportColdStart error: " + e.getMessage());
                }
            }
        }, "SdkMonitorColdStart").start();
    }

    /**
     * 上报崩溃 / ANR 监控数据。
     *
     * @param crashCount    累积崩溃次数（0 表示无崩溃）
     * @param firstCrashTime 第一次崩溃发生的时间戳（毫秒，0 表示用当前时间）
     * @param anrCount      累积 ANR 次数（0 表示无 ANR）
     * @param firstAnrTime  第一次 ANR 发生的时间戳（毫秒，0 表示用当前时间）
     */
    public static void reportCrashANR(final Context context,
                                      final int crashCount,
                                      final long firstCrashTime,
                                      final int anrCount,
                                      final long firstAnrTime) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long itimeSec = System.currentTimeMillis() / 1000;
                    JSONArray data = new JSONArray();

                    // Each kind is added only when its count is positive, so one report carries
                    // zero, one or two items, EX_CRASH before EX_ANR.
                    if (crashCount > 0) {
                        long startTimeMs = (firstCrashTime > 0) ? firstCrashTime : System.currentTimeMillis();
                        data.put(buildItem("EX_CRASH", startTimeMs, buildCrashExtra(crashCount)));
                    }
                    if (anrCount > 0) {
                        long startTimeMs = (firstAnrTime > 0) ? firstAnrTime : System.currentTimeMillis();
                        // ANR 的条数也按和 crash 相同的格式存放，count 字段存累积次数
                        data.put(buildItem("EX_ANR", startTimeMs, buildCrashExtra(anrCount)));
                    }
                    // Both counts zero leaves the array empty and nothing is sent; this return
                    // only ends run, not the caller.
                    if (data.length() == 0) return;

                    JSONObject report = new JSONObject();
                    report.put("itime", itimeSec);
                    report.put("data", data);

                    send(context, report);
                } catch (Throwable e) {
                    MTCommonLog.e(TAG, "reportCrashANR error: " + e.getMessage());
                }
            }
        }, "SdkMonitorCrash").start();
    }

    /**
     * 上报 TCP 握手各阶段耗时。
     */
    public static void reportTcpTiming(final Context context, final JSONObject report) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Writes itime into the caller's own JSONObject on the worker thread;
                    // everything else in the report is sent as the caller built it.
                    report.put("itime", System.currentTimeMillis() / 1000);
                    send(context, report);
                } catch (Throwable e) {
                    MTCommonLog.e(TAG, "reportTcpTiming error: " + e.getMessage());
                }
            }
        }, "SdkMonitorTcpTiming").start();
    }

    // ─── 内部工具 ────────────────────────────────────────────────────────────

    private static Bundle buildBundle(JSONObject data) {
        try {
            MTCommonReporter reporter = new MTCommonReporter();
            reporter.setType(TYPE_SDK_MONITOR);
            reporter.setContent(data.toString());
            Bundle bundle = new Bundle();
            // The reporter is stored under the key "common_reporter" and carries the report as its
            // string form, not as a JSON object.
            bundle.putParcelable("common_reporter", reporter);
            return bundle;
        } catch (Throwable e) {
            MTCommonLog.e(TAG, "buildBundle failed: " + e.getMessage());
            // A null bundle makes send skip the IPC call.
            return null;
        }
    }

    private static JSONObject buildCrashExtra(int count) throws JSONException {
        JSONObject extra = new JSONObject();
        extra.put("sdk_type", SDK_TYPE_MT_PUSH);
        extra.put("count", count);
        return extra;
    }

    private static JSONObject buildItem(String monitorType, long startTimeMs, JSONObject extra) throws JSONException {
        JSONObject item = new JSONObject();
        item.put("monitor_type", monitorType);
        // A fresh random UUID for each item gives every item its own id, even two items in the
        // same report.
        item.put("monitor_id", UUID.randomUUID().toString());
        item.put("timestamp", startTimeMs);
        item.put("extra", extra);
        return item;
    }

    private static void send(Context context, JSONObject data) {
        try {
            // Added to the top-level object just before serialising, so every report, including
            // caller-built TCP timing ones, carries this type.
            data.put("type", TYPE_SDK_MONITOR);
            Bundle bundle = buildBundle(data);
            if (bundle != null) {
                MTCommonPrivatesApi.sendMessageToRemoteProcess(context, 1988, bundle);
            }
        } catch (Throwable e) {
            MTCommonLog.e(TAG, "send error: " + e.getMessage());
        }
    }
}
