/*
 * Times network setup steps and SDK initialisation for a TCP timing report. start hands out a
 * handle and remembers elapsedRealtime for it; endSucc or endFail removes that handle, computes
 * the elapsed milliseconds and records them in TCPTimingCache under the step's prefix, also adding
 * them to the init's network total. startInit, endInitSucc and endInitFail bracket a single init
 * per process under initLock, recording the total init time and the part not spent in measured
 * steps. checkAndReport sends the cached data once the cache's report interval has passed.
 */
package com.brinomex.privates.common.monitor.tcp;

import android.content.Context;
import android.os.SystemClock;

import com.brinomex.privates.common.cache.MTRemoteConfig;
import com.brinomex.privates.common.monitor.SdkMonitorReporter;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class TCPTimeManager {

    /**
     * Step types; prefixOf maps each to the name its timings are cached under, and any other value
     * makes the end calls drop the measurement.
     */
    public static final int TYPE_GLOBAL_SIS = 1;
    public static final int TYPE_DNS        = 2;
    public static final int TYPE_SIS        = 3;
    public static final int TYPE_CONNECT    = 4;
    public static final int TYPE_REGISTER   = 5;
    public static final int TYPE_LOGIN      = 6;

    /**
     * Handle to start time in elapsedRealtime milliseconds; an entry lives from start until the
     * matching end call removes it.
     */
    private static final ConcurrentHashMap<Long, Long> startTimeMap = new ConcurrentHashMap<>();
    /**
     * Handles start at 1 and only grow, so a real handle is never negative and -1 can stand for
     * "not measured".
     */
    private static final AtomicLong idCounter = new AtomicLong(0);

    private static final Object initLock = new Object();
    /**
     * Network time accumulates only while an init is started and not completed; initCompleted is
     * never cleared, so only the first init per process is measured.
     */
    private static volatile long initStartTime = 0;
    private static volatile long initNetworkTime = 0;
    private static volatile boolean initStarted = false;
    private static volatile boolean initCompleted = false;

    /**
     * Collection runs in every state except DISABLED, while reporting needs ENABLED, so any other
     * state gathers timings without sending them.
     */
    private static boolean isCollectEnabled(Context context) {
        return MTRemoteConfig.isInitTimeMonitorEnable(context) != MTRemoteConfig.InitTimeMonitorState.DISABLED;
    }

    private static boolean isReportEnabled(Context context) {
        return MTRemoteConfig.isInitTimeMonitorEnable(context) == MTRemoteConfig.InitTimeMonitorState.ENABLED;
    }

    private static void addNetworkTimeToInit(long consumeMs) {
        synchronized (initLock) {
            // Steps ending before startInit or after the init finished are still cached per step
            // but add nothing to the init's network time.
            if (!initStarted || initCompleted) {
                return;
            }
            initNetworkTime += consumeMs;
        }
    }

    /**
     * 检查当前是否可上报，若上报间隔已到则读取缓存、拼装 JSON 并发送，之后清空缓存。
     * 不启动线程，由调用方决定在哪个线程/时机调用。
     */
    public static void checkAndReport(Context context) {
        // Returns before touching the cache, so in a collect-only state the cached data stays
        // until clearCache or a later report.
        if (!isReportEnabled(context)) {
            return;
        }
        if (!TCPTimingCache.isReportIntervalElapsed(context)) {
            return;
        }

        JSONObject report = TCPTimingCache.buildReportJson(context);
        if (report != null) {
            SdkMonitorReporter.reportTcpTiming(context, report);
        }
        // 发送后清空缓存，无论数据是否为空都更新上次上报时间
        TCPTimingCache.clearReportedData(context);
        TCPTimingCache.setLastReportTime(context, System.currentTimeMillis());
    }

    /**
     * 清空所有缓存数据，由调用方决定在哪个线程/时机调用。
     */
    public static void clearCache(Context context) {
        TCPTimingCache.clearAll(context);
    }

    private static long consumeTime(long handle) {
        if (handle < 0) {
            return -1;
        }
        // remove makes each handle usable once: a second end call for the same handle finds
        // nothing and is ignored. Example: a start at 10,000 and an end at 10,350 give 350 ms.
        Long startTime = startTimeMap.remove(handle);
        if (startTime == null) {
            return -1;
        }
        return SystemClock.elapsedRealtime() - startTime;
    }

    private static String prefixOf(int type) {
        switch (type) {
            case TYPE_GLOBAL_SIS: return "globalsis";
            case TYPE_DNS:        return "dns";
            case TYPE_SIS:        return "sis";
            case TYPE_CONNECT:    return "connect";
            case TYPE_REGISTER:   return "register";
            case TYPE_LOGIN:      return "login";
            default:              return null;
        }
    }

    public static long start(Context context, int type) {
        if (!isCollectEnabled(context)) {
            return -1;
        }
        long handle = idCounter.incrementAndGet();
        // elapsedRealtime is monotonic and keeps counting through deep sleep, so changes to the
        // wall clock do not distort durations.
        startTimeMap.put(handle, SystemClock.elapsedRealtime());
        return handle;
    }

    public static void endSucc(Context context, int type, long handle) {
        long consumeMs = consumeTime(handle);
        if (consumeMs < 0) {
            return;
        }
        String prefix = prefixOf(type);
        if (prefix == null) {
            return;
        }
        TCPTimingCache.recordSuccess(context, prefix, consumeMs);
        addNetworkTimeToInit(consumeMs);
    }

    public static void endFail(Context context, int type, long handle, int errorCode) {
        long consumeMs = consumeTime(handle);
        if (consumeMs < 0) {
            return;
        }
        String prefix = prefixOf(type);
        if (prefix == null) {
            return;
        }
        TCPTimingCache.recordFailure(context, prefix, consumeMs, errorCode);
        addNetworkTimeToInit(consumeMs);
    }

    // ─── Init 初始化耗时 ────────────────────────────────────────────────────

    public static void startInit(Context context) {
        if (!isCollectEnabled(context)) {
            return;
        }
        synchronized (initLock) {
            // Once an init has completed, later startInit calls do nothing for the rest of the
            // process.
            if (initCompleted || initStarted) {
                return;
            }
            initStartTime = SystemClock.elapsedRealtime();
            initNetworkTime = 0;
            initStarted = true;
        }
    }

    public static void endInitSucc(Context context) {
        synchronized (initLock) {
            if (!initStarted || initCompleted) {
                return;
            }
            long initConsume = SystemClock.elapsedRealtime() - initStartTime;
            // Example: an init of 1,200 ms whose measured steps took 900 ms leaves 300 ms of other
            // work; steps running at the same time can make the network sum exceed the total, and
            // the floor keeps the result at zero then.
            long elseMs = Math.max(0, initConsume - initNetworkTime);
            TCPTimingCache.recordInitSuccess(context, initConsume, elseMs);
            // Clearing initStarted stops addNetworkTimeToInit from adding later steps.
            initStarted = false;
            initCompleted = true;
        }
    }

    public static void endInitFail(Context context, int errorCode) {
        synchronized (initLock) {
            if (!initStarted || initCompleted) {
                return;
            }
            long initConsume = SystemClock.elapsedRealtime() - initStartTime;
            long elseMs = Math.max(0, initConsume - initNetworkTime);
            TCPTimingCache.recordInitFailure(context, initConsume, elseMs, errorCode);
            initStarted = false;
            initCompleted = true;
        }
    }
}
