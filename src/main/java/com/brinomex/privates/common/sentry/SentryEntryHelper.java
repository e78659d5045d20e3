/*
 * Gates crash features on remote switches and wires them up at most once per process. Setup
 * happens when Sentry crash logging or crash counting is enabled. The crash-log session starts
 * only when crash logging is on. ANR watching and the uncaught exception handler are installed in
 * both cases, so crash counting works without Sentry logging.
 */
package com.brinomex.privates.common.sentry;

import android.content.Context;

import com.brinomex.privates.common.cache.MTRemoteConfig;
import com.brinomex.privates.common.config.MTRemoteConfigHelper;
import com.brinomex.privates.common.global.MTGlobal;
import com.brinomex.privates.common.log.MTCommonLog;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 统一调度 Sentry 能力：崩溃日志（{@link SentryCrashHandler}）与 ANR（{@link AnrHelper}）。
 */
public class SentryEntryHelper {
    private static final String TAG = "SentryEntryHelper";

    /** 同进程内仅执行一次初始化 */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * 若上述任一能力的对应远端开关为打开，则执行 crash/ANR 装配，否则本函数内无操作。
     * 重复调用时用 {@link AtomicBoolean#compareAndSet} 只 run 一次。
     */
    public static void initSentryCrash(Context context) {
        boolean crashOn = isSentryCrashLogEnabled(context);
        boolean crashCountOn = MTRemoteConfig.isCrashCountEnable(context);
        if (!crashOn && !crashCountOn) {
            return;
        }
        // The flag is set only after the switch check passes. A call made while both switches are
        // off leaves it false, so a later call can still initialize.
        if (!initialized.compareAndSet(false, true)) {
            MTCommonLog.d(TAG, "initSentryCrash already initialized, skip");
            return;
        }
        if (crashOn) {
            SentryCrashHandler.getInstance().init(context);
        }
        // ANR 监控与崩溃日志开关独立
        AnrHelper.startWatchAnr(context);
        // 注册未捕获异常处理器
        SentryCrashHandler.getInstance().setUncaughtExceptionHandler();
    }

    public static boolean isSentryCrashLogEnabled() {
        return isSentryCrashLogEnabled(MTGlobal.context);
    }

    /**
     * A null context reads as disabled, so every caller gated on this skips its work.
     */
    private static boolean isSentryCrashLogEnabled(Context context) {
        if (context == null) {
            MTCommonLog.w(TAG, "isSentryCrashLogEnabled: context is null");
            return false;
        }
        return MTRemoteConfigHelper.isSentryCrashLogEnabled(context);
    }
}
