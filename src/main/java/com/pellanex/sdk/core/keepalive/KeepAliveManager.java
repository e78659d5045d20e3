/*
 * Keeps the host app running in the background by combining a foreground service, a partial wake
 * lock renewed on a heartbeat, and dialogs that send the user to battery-optimization or
 * auto-start settings. startKeepAlive records the enabled flag in memory and in shared
 * preferences, asks the system to start KeepAliveService, and takes the wake lock. The service
 * then promotes itself to foreground, reports back through onServiceForegroundStarted or
 * onServiceStopped, and runs a thread that renews the wake lock and broadcasts
 * ACTION_KEEPALIVE_TICK every ten seconds. Every piece goes through the single manager instance,
 * whose enabled, pending and running flags coordinate starting and stopping. stopKeepAlive clears
 * the flag, so the heartbeat loop and later start commands wind down.
 */
package com.pellanex.sdk.core.keepalive;


import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.pellanex.sdk.utils.LogUtils;

import diagnostics.MessageLogger;
import logging.ExceptionLogger;


/**
 * 保活管理器 - 强化保活层
 * 职责：前台服务 + 电池白名单 + 唤醒锁 + 自启动跳转
 */
public class KeepAliveManager implements IKeepAlive {

    private static final String TAG = "KeepAliveManager";

    // 单例
    private static volatile KeepAliveManager instance;
    /**
     * Volatile because the heartbeat thread, the service callbacks and the receiver read it while
     * startKeepAlive and stopKeepAlive write it; restoreKeepAliveEnabled can refill it from
     * preferences after the process restarts.
     */
    private volatile boolean keepAliveEnabled;

    // 常量
    private static final int NOTIFICATION_ID = 1001;
    /**
     * Channel id of the default notification config, and the base of the emergency channel id,
     * which adds the "_fb" suffix.
     */
    private static final String CHANNEL_ID = "KeepAliveChannel";
    private static final String PREF_NAME = "keep_alive_pref";
    /**
     * Set to true only by the confirm button in showConfirmDialog; once it is true, checkAndPrompt
     * stops showing that dialog.
     */
    private static final String KEY_USER_CONFIRMED = "user_confirmed_auto_start";
    /**
     * Written on every start and stop, so a service recreated by the system can read back in
     * restoreKeepAliveEnabled whether keep-alive should continue.
     */
    private static final String KEY_KEEP_ALIVE_ENABLED = "keep_alive_enabled";

    /**
     * The only action AlarmReceiver reacts to; any other intent it receives is ignored.
     */
    private static final String ALARM_ACTION = "com.common.keepalive.ALARM_TRIGGER";
    /**
     * Sent restricted to this app's package by both the heartbeat loop and AlarmReceiver.
     */
    public static final String ACTION_KEEPALIVE_TICK = "com.pellanex.sdk.keepalive.ACTION_TICK";
    /**
     * Each acquire lets the wake lock expire on its own after 600000 ms if it is not renewed.
     */
    private static final long WAKE_LOCK_TIMEOUT_MS = 10 * 60 * 1000L;
    /**
     * A held lock that is at least 480000 ms old is released and reacquired. This renews it about
     * two minutes before the 10-minute timeout, given the 10-second heartbeat.
     */
    private static final long WAKE_LOCK_RENEW_INTERVAL_MS = 8 * 60 * 1000L;

    // 核心组件 - 内部使用
    private PowerManager.WakeLock wakeLock;

    /**
     * True from the startForegroundService request until the service reports success or failure.
     * Together with the running flag, it blocks duplicate start requests.
     */
    private volatile boolean foregroundServiceStartPending;
    private volatile boolean foregroundServiceRunning;

    // 配置
    private NotificationConfig notificationConfig;

    /**
     * elapsedRealtime value at the last acquire, used to decide when to renew; it is reset to 0 on
     * release.
     */
    private long wakeLockAcquiredAtElapsed;

    /**
     * 获取单例实例
     */
    public static KeepAliveManager getInstance() {
        // Double-checked locking; the volatile field makes sure other threads see the instance
        // only after it is fully constructed.
        if (instance == null) {
            synchronized (KeepAliveManager.class) {
                if (instance == null) {
                    instance = new KeepAliveManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void setNotificationConfig(NotificationConfig config) {
        // The service reads the config only when it first goes foreground, so a change made after
        // that does not alter the notification already posted.
        this.notificationConfig = config;
    }

    @Override
    public void startKeepAlive(Context context) {
        // The flag is set before the service is started, because onStartCommand stops the service
        // when it sees the flag false.
        keepAliveEnabled = true;
        persistKeepAliveEnabled(context, true);
        try {
            // Logging is wrapped so that a failure in the logger cannot interrupt the start
            // sequence.
            LogUtils.info(TAG, "startKeepAlive: keepAliveEnabled=true, pkg=" + (context != null ? context.getPackageName() : "null"));
        } catch (Throwable ignored) {
        }
        startKeepAliveService(context);
        acquireWakeLock(context);
        scheduleAlarms(context);
    }

    @Override
    public void stopKeepAlive(Context context) {
        // Clearing the flag first makes the heartbeat loop exit at its next check, and makes any
        // later onStartCommand stop the service.
        keepAliveEnabled = false;
        persistKeepAliveEnabled(context, false);
        try {
            LogUtils.info(TAG, "stopKeepAlive: keepAliveEnabled=false, pkg=" + (context != null ? context.getPackageName() : "null"));
        } catch (Throwable ignored) {
        }
        // While a start is still pending, stopService is skipped. The service then sees the
        // cleared flag in onStartCommand and stops itself.
        if (!foregroundServiceStartPending) {
            stopForegroundService(context);
            // Cleared right away instead of waiting for onDestroy, so an immediate startKeepAlive
            // can issue a new start request.
            foregroundServiceRunning = false;
        }
        releaseWakeLock();
        cancelAlarms(context);
    }

    @Override
    public boolean isIgnoringBatteryOptimizations(Context context) {
        // Needs a non-null context; the PowerManager result is used without a null check.
        String packageName = context.getPackageName();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(packageName);
    }

    @Override
    public void jumpToSettings(Activity activity) {
        // Battery-optimization exemption comes first; the auto-start page opens only once the app
        // is already exempt, so a user needs two calls to reach both.
        if (!isIgnoringBatteryOptimizations(activity)) {
            requestIgnoreBatteryOptimizations(activity);
            return;
        }
        jumpToAutoStartSetting(activity);
    }

    /**
     * 未忽略电池优化时提示开启；已忽略但用户尚未确认自启动时提示确认
     */
    public static void checkAndPrompt(Activity activity) {
        // No dialog is shown for a null or finishing activity.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (!getInstance().isIgnoringBatteryOptimizations(activity)) {
            showBatteryOptimizationDialog(activity);
            return;
        }
        // Reached only when the app is already exempt from battery optimization; the stored
        // confirmation then decides whether the second dialog appears.
        SharedPreferences sp = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (!sp.getBoolean(KEY_USER_CONFIRMED, false)) {
            showConfirmDialog(activity);
        }
    }

    // ==================== 内部方法 ====================

    private void startKeepAliveService(Context context) {
        if (context == null) {
            return;
        }
        // Uses the application context so the service intent does not keep a caller's activity
        // alive.
        Context appContext = context.getApplicationContext();
        if (appContext != null) {
            context = appContext;
        }

        // The check and the set happen under one lock, so two concurrent callers produce only one
        // startForegroundService call.
        synchronized (this) {
            if (foregroundServiceStartPending || foregroundServiceRunning) {
                return;
            }
            foregroundServiceStartPending = true;
        }

        try {
            Intent serviceIntent = new Intent(context, KeepAliveService.class);
            // A service started this way must call startForeground promptly; KeepAliveService does
            // so in onCreate through ensureForegroundStarted.
            context.startForegroundService(serviceIntent);
        } catch (Throwable t) {
            // Clearing the pending flag after a failure lets a later startKeepAlive try again.
            foregroundServiceStartPending = false;
            String msg = t.getMessage();
            LogUtils.error("KeepAliveManager", "startKeepAliveService failed completely: " + msg);
        }
    }

    /**
     * Called from the service's onCreate once startForeground has succeeded.
     */
    private void onServiceForegroundStarted() {
        foregroundServiceRunning = true;
        foregroundServiceStartPending = false;
    }

    /**
     * Called when the service fails to go foreground and from onDestroy; clearing both flags lets
     * the next startKeepAlive issue a fresh start.
     */
    private void onServiceStopped() {
        foregroundServiceRunning = false;
        foregroundServiceStartPending = false;
    }

    private void persistKeepAliveEnabled(Context context, boolean enabled) {
        if (context == null) {
            return;
        }
        // apply writes asynchronously; the in-memory flag has already been updated by the caller.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_KEEP_ALIVE_ENABLED, enabled)
                .apply();
    }

    private void restoreKeepAliveEnabled(Context context) {
        // Fills the flag only when memory says false, so a start made in this process is never
        // overridden. Example: after a process restart memory holds false and preferences hold
        // true, so the flag becomes true and the service keeps running.
        if (keepAliveEnabled || context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        keepAliveEnabled = sp.getBoolean(KEY_KEEP_ALIVE_ENABLED, false);
    }

    private void stopForegroundService(Context context) {
        try {
            Intent intent = new Intent(context, KeepAliveService.class);
            // Stopping the service leads to its onDestroy, which ends the heartbeat thread and
            // resets the manager flags.
            context.stopService(intent);
        } catch (Exception e) {
            ExceptionLogger.logException(e, "Stop foreground service failed", TAG);
        }
    }

    /**
     * With no config set, a default config is built on every call, using CHANNEL_ID and the system
     * sync icon.
     */
    private NotificationConfig getSafeNotificationConfig() {
        NotificationConfig config = this.notificationConfig;
        if (config != null) {
            return config;
        }
        return new NotificationConfig.Builder()
                .setChannelId(CHANNEL_ID)
                .setChannelName("Background Service")
                .setTitle("Service Running")
                .setContent("Keeping app alive")
                .setIconResId(android.R.drawable.stat_notify_sync)
                .build();
    }

    @SuppressLint("InvalidWakeLockTag")
    private synchronized void acquireWakeLock(Context context) {
        // Skipping when the permission is missing avoids a SecurityException from acquire.
        if (context.checkCallingOrSelfPermission("android.permission.WAKE_LOCK") != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            LogUtils.debug(TAG, "WAKE_LOCK 权限未授予，跳过 WakeLock 获取");
            return;
        }
        // Created once and not reference counted, so a single release frees it no matter how many
        // acquires came before.
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KeepAliveLock");
            wakeLock.setReferenceCounted(false);
        }

        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, which
        // suits measuring the lock's age.
        long now = SystemClock.elapsedRealtime();
        // Example: acquired at t=0 and renewed by the heartbeat every 10 s. Calls before t=480 s
        // do nothing; the first call at or after 480 s releases the lock, and the next block
        // reacquires it with a fresh 10-minute timeout.
        if (wakeLock.isHeld() && (now - wakeLockAcquiredAtElapsed) >= WAKE_LOCK_RENEW_INTERVAL_MS) {
            wakeLock.release();
        }

        if (!wakeLock.isHeld()) {
            wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);
            wakeLockAcquiredAtElapsed = now;
            try {
                LogUtils.info(TAG, "acquireWakeLock: acquired/renewed for " + WAKE_LOCK_TIMEOUT_MS / 60000 + "min");
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Synchronized with acquireWakeLock so the heartbeat thread and stopKeepAlive cannot
     * interleave; nulling the field makes the next acquire create a new lock.
     */
    private synchronized void releaseWakeLock() {
        if (wakeLock != null) {
            try {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (Exception e) {
                MessageLogger.logException(e, new StringBuilder("Release wake lock failed"), TAG);
            }
            wakeLock = null;
            wakeLockAcquiredAtElapsed = 0;
        }
    }

    /**
     * 定时兜底已停用，仅记录日志。
     */
    private void scheduleAlarms(Context context) {
        // Only logs; the calls from onTaskRemoved, onDestroy and AlarmReceiver therefore schedule
        // nothing.
        LogUtils.info(TAG, "scheduleAlarms: disabled for store compliance");
    }

    private void cancelAlarms(Context context) {
        LogUtils.info(TAG, "cancelAlarms: no-op");
    }

    // ==================== 设置跳转与弹窗 ====================

    private static AlertDialog.Builder dialogBuilder(Activity activity) {
        return new AlertDialog.Builder(activity);
    }

    private static void requestIgnoreBatteryOptimizations(Activity activity) {
        try {
            // Opens the system prompt for this package's exemption; if starting it throws, the app
            // details page is tried instead.
            Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (Throwable t) {
            jumpToAppDetailSetting(activity);
        }
    }

    private static void jumpToAppDetailSetting(Activity activity) {
        try {
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (Exception e) {
            // Last fallback when even the app details page cannot be opened.
            Toast.makeText(activity, "无法打开设置页面", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 按厂商跳转自启动管理页，无法跳转时回退到应用详情页
     */
    private static void jumpToAutoStartSetting(Activity activity) {
        try {
            Intent intent = new Intent();
            // The lowercased manufacturer is matched by substring against four known values, and
            // each maps to a settings activity given by package and class name.
            String manufacturer = Build.MANUFACTURER.toLowerCase();
            String packageName;
            String className;
            if (manufacturer.contains("xiaomi")) {
                packageName = "com.miui.securitycenter";
                className = "com.miui.permcenter.autostart.AutoStartManagementActivity";
            } else if (manufacturer.contains("huawei")) {
                packageName = "com.huawei.systemmanager";
                className = "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity";
            } else if (manufacturer.contains("oppo")) {
                packageName = "com.coloros.safecenter";
                className = "com.coloros.safecenter.permission.startup.StartupAppListActivity";
            } else if (manufacturer.contains("vivo")) {
                packageName = "com.vivo.abe";
                className = "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity";
            } else {
                // Any other manufacturer goes straight to the app details page.
                jumpToAppDetailSetting(activity);
                return;
            }
            intent.setClassName(packageName, className);
            // Checking that an activity resolves avoids starting an intent nothing can handle;
            // otherwise the app details page opens.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
                return;
            }
            jumpToAppDetailSetting(activity);
        } catch (Exception e) {
            // Any exception while building or starting the vendor intent falls back to the app
            // details page.
            jumpToAppDetailSetting(activity);
        }
    }

    private static void showBatteryOptimizationDialog(Activity activity) {
        AlertDialog.Builder builder = dialogBuilder(activity);
        builder.setTitle("允许后台会议录音");
        builder.setMessage("为避免锁屏或长时间后台运行时 BLE 连接和录音被系统暂停，请允许应用忽略电池优化。");
        // The positive button requests the exemption. The negative button only closes the dialog,
        // so checkAndPrompt shows it again next time.
        builder.setPositiveButton("去开启", (dialog, which) -> {
            requestIgnoreBatteryOptimizations(activity);
            dialog.dismiss();
        });
        builder.setNegativeButton("稍后", null);
        builder.create().show();
    }

    private static void showConfirmDialog(Activity activity) {
        AlertDialog.Builder builder = dialogBuilder(activity);
        builder.setTitle("后台运行提示");
        builder.setMessage("为了保证应用在后台持续运行，请开启自动启动和忽略电池优化。\n您已经开启了吗？点击“已开启”将不再提示。");
        // Storing the confirmation here is what stops checkAndPrompt from showing this dialog
        // again.
        builder.setPositiveButton("已开启", (dialog, which) -> {
            activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(KEY_USER_CONFIRMED, true)
                    .apply();
            dialog.dismiss();
        });
        // The negative button opens the settings pages but stores nothing, so the prompt returns
        // on the next check.
        builder.setNegativeButton("去开启", (dialog, which) -> {
            try {
                jumpToAutoStartSetting(activity);
            } catch (Exception e) {
                jumpToAppDetailSetting(activity);
            }
        });
        builder.create().show();
    }

    /**
     * 保活前台服务
     */
    public static class KeepAliveService extends Service {

        /**
         * Interval in ms between heartbeat iterations: wake-lock renewal plus tick broadcast.
         */
        private static final long HEARTBEAT_INTERVAL_MS = 10_000L;

        /**
         * Per service instance; once true, later calls skip rebuilding the notification and
         * calling startForeground again.
         */
        private volatile boolean foregroundStarted;

        @Override
        public IBinder onBind(Intent intent) {
            // Binding is not supported; the service is only started.
            return null;
        }

        @Override
        public void onCreate() {
            super.onCreate();
            // The flag is restored before anything else, so a service recreated by the system
            // after process death knows whether keep-alive was on.
            getInstance().restoreKeepAliveEnabled(getApplicationContext());
            // The service goes foreground even when keep-alive is disabled, because it was started
            // with startForegroundService. If every attempt fails, the manager is told, and the
            // service stops itself.
            if (!ensureForegroundStarted()) {
                getInstance().onServiceStopped();
                try {
                    LogUtils.error(TAG, "KeepAliveService onCreate: all startForeground attempts failed, stopSelf to avoid ANR/crash");
                } catch (Throwable ignored) {
                }
                try {
                    stopSelf();
                } catch (Throwable ignored) {
                }
                return;
            }
            getInstance().onServiceForegroundStarted();
            try {
                LogUtils.info(TAG, "KeepAliveService onCreate done foregroundStarted=" + foregroundStarted);
            } catch (Throwable ignored) {
            }
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Each start command rechecks the foreground state; this returns immediately when
            // onCreate already succeeded.
            if (!ensureForegroundStarted()) {
                try {
                    LogUtils.error(TAG, "KeepAliveService onStartCommand: startForeground failed, stopSelfResult");
                } catch (Throwable ignored) {
                }
                stopSelfResult(startId);
                return START_NOT_STICKY;
            }
            try {
                LogUtils.info(TAG, "KeepAliveService onStartCommand keepAliveEnabled=" + getInstance().keepAliveEnabled);
            } catch (Throwable ignored) {
            }

            // When disabled, the service removes its notification and stops; START_NOT_STICKY
            // keeps the system from recreating it.
            if (!getInstance().keepAliveEnabled) {
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelfResult(startId);
                return START_NOT_STICKY;
            }
            // START_STICKY asks the system to recreate the service after it is killed; onCreate
            // then restores the flag from preferences.
            ensureHeartbeat();
            return START_STICKY;
        }

        @Override
        public void onTaskRemoved(Intent rootIntent) {
            super.onTaskRemoved(rootIntent);
            try {
                LogUtils.info(TAG, "KeepAliveService onTaskRemoved keepAliveEnabled=" + getInstance().keepAliveEnabled);
            } catch (Throwable ignored) {
            }
            // Only reached when enabled; scheduleAlarms currently just logs.
            if (getInstance().keepAliveEnabled) {
                getInstance().scheduleAlarms(getApplicationContext());
            }
        }

        @Override
        public void onDestroy() {
            // Resets the manager's pending and running flags so a later startKeepAlive can start
            // the service again.
            getInstance().onServiceStopped();
            try {
                LogUtils.info(TAG, "KeepAliveService onDestroy keepAliveEnabled=" + getInstance().keepAliveEnabled);
            } catch (Throwable ignored) {
            }
            // Clearing the flag stops the loop, and the interrupt wakes it from its sleep so it
            // exits without waiting up to 10 s.
            heartbeatThreadRunning = false;
            Thread t = heartbeatThread;
            if (t != null) {
                try {
                    t.interrupt();
                } catch (Throwable ignored) {
                }
            }
            if (getInstance().keepAliveEnabled) {
                getInstance().scheduleAlarms(getApplicationContext());
            }
            super.onDestroy();
        }

        /**
         * Written on the main thread and read by the heartbeat thread, hence volatile.
         */
        private volatile boolean heartbeatThreadRunning;
        private Thread heartbeatThread;

        private void ensureHeartbeat() {
            // Repeated start commands reuse the running thread instead of starting a second one.
            if (heartbeatThreadRunning) {
                return;
            }
            heartbeatThreadRunning = true;
            heartbeatThread = new Thread(KeepAliveManager.KeepAliveService.this::runHeartbeatLoop, "KeepAliveHeartbeatThread");
            heartbeatThread.start();
        }

        private void runHeartbeatLoop() {
            // Both conditions are checked once per iteration. Example: if stopKeepAlive clears the
            // flag during a sleep, the loop ends when that sleep finishes, at most about 10 s
            // later.
            while (heartbeatThreadRunning && getInstance().keepAliveEnabled) {
                // Called every 10 s, but acquireWakeLock only re-acquires the lock once it is at
                // least 8 minutes old.
                getInstance().acquireWakeLock(getApplicationContext());
                try {
                    LogUtils.info(TAG, "KeepAliveService heartbeat(thread): enabled=true");
                } catch (Throwable ignored) {
                }
                try {
                    Intent tick = new Intent(ACTION_KEEPALIVE_TICK);
                    // Setting the package limits delivery to receivers inside this app.
                    tick.setPackage(getPackageName());
                    sendBroadcast(tick);
                } catch (Throwable ignored) {
                }
                try {
                    Thread.sleep(HEARTBEAT_INTERVAL_MS);
                } catch (InterruptedException ignored) {
                    break;
                } catch (Throwable ignored) {
                }
            }
            try {
                LogUtils.warn(TAG, "KeepAliveService heartbeat(thread) stopped, lastAlive=" + System.currentTimeMillis());
            } catch (Throwable ignored) {
            }
        }

        @SuppressLint("InlinedApi")
        private static int[] foregroundServiceTypeCandidates() {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= 34) {
                int microphone = android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                int connectedDevice = android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
                int dataSync = android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
                return new int[]{ (microphone | connectedDevice | dataSync), (connectedDevice | dataSync), dataSync, 0 };
            }
            if (sdk >= 30) {
                int microphone = android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                int dataSync = android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
                return new int[]{ (microphone | dataSync), dataSync, 0 };
            }
            if (sdk >= 29) {
                int dataSync = android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
                return new int[]{ dataSync, 0 };
            }
            return new int[]{ 0 };
        }

        /**
         * Makes two passes: the configured notification with every candidate type, then a minimal
         * emergency notification with the same types. Example: at SDK 30 that is up to three
         * attempts per pass, each of which may also retry without a type.
         */
        private boolean ensureForegroundStarted() {
            if (foregroundStarted) {
                return true;
            }
            KeepAliveManager m = getInstance();
            NotificationConfig cfg = m.getSafeNotificationConfig();
            // The channel must exist before a notification on it can be posted.
            createNotificationChannel(cfg);
            Notification notification = buildNotification(cfg, true);

            int[] candidates = foregroundServiceTypeCandidates();
            for (int type : candidates) {
                if (tryStartForegroundWithTypes(notification, type)) {
                    foregroundStarted = true;
                    return true;
                }
            }

            // The emergency notification uses its own channel and fixed content, so a problem with
            // the configured channel or icon does not block going foreground.
            Notification fallback = buildEmergencyForegroundNotification();
            for (int type : candidates) {
                if (tryStartForegroundWithTypes(fallback, type)) {
                    foregroundStarted = true;
                    return true;
                }
            }

            try {
                LogUtils.error(TAG, "ensureForegroundStarted: all startForeground attempts failed");
            } catch (Throwable ignored) {
            }
            return false;
        }

        /**
         * Both typed branches make the same ServiceCompat call, and type 0 uses the two-argument
         * form. A typed failure is retried once with the two-argument form before false is
         * returned.
         */
        private boolean tryStartForegroundWithTypes(Notification notification, int foregroundServiceType) {
            try {
                if (foregroundServiceType != 0 && Build.VERSION.SDK_INT >= 34) {
                    ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, foregroundServiceType);
                    return true;
                }
                if (foregroundServiceType != 0 && Build.VERSION.SDK_INT >= 29) {
                    ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, foregroundServiceType);
                    return true;
                }
                startForeground(NOTIFICATION_ID, notification);
                return true;
            } catch (Throwable t) {
                try {
                    LogUtils.error(TAG, "startForeground failed (typed): " + t.getMessage());
                } catch (Throwable ignored) {
                }
                if (foregroundServiceType != 0) {
                    try {
                        startForeground(NOTIFICATION_ID, notification);
                        return true;
                    } catch (Throwable t2) {
                        try {
                            LogUtils.error(TAG, "startForeground failed (fallback 2-arg): " + t2.getMessage());
                        } catch (Throwable ignored) {
                        }
                    }
                }
                return false;
            }
        }

        private Notification buildEmergencyForegroundNotification() {
            // A separate channel id, so the fallback does not depend on the configured channel's
            // settings.
            String channelId = CHANNEL_ID + "_fb";

            android.app.NotificationChannel channel = new android.app.NotificationChannel(
                    channelId,
                    "KeepAlive",
                    android.app.NotificationManager.IMPORTANCE_LOW
            );
            android.app.NotificationManager nm = (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
            builder.setSmallIcon(android.R.drawable.stat_notify_sync);
            builder.setContentTitle("Service");
            builder.setContentText("Running");
            builder.setPriority(NotificationCompat.PRIORITY_MIN);
            builder.setOngoing(true);
            builder.setSilent(true);
            Notification n = builder.build();
            // The ongoing flag is set on the built notification as well as through the builder.
            n.flags |= android.app.Notification.FLAG_ONGOING_EVENT;
            return n;
        }
        private void createNotificationChannel(NotificationConfig config) {
            android.app.NotificationChannel channel = new android.app.NotificationChannel(
                    config.getChannelId(),
                    config.getChannelName(),
                    config.getImportance()
            );
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        private Notification buildNotification(NotificationConfig config, boolean withContentIntent) {
            PendingIntent pendingIntent = null;
            if (withContentIntent) {
                // The launch intent can be null when the app has no launcher activity; the
                // notification then has no tap action.
                Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent;
                    // FLAG_IMMUTABLE is required for PendingIntents on newer platform versions.
                    pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, config.getChannelId());
            builder.setSmallIcon(config.getIconResId());
            builder.setContentTitle(config.getTitle());
            builder.setContentText(config.getContent());
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
            builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
            builder.setOngoing(true);
            builder.setOnlyAlertOnce(true);
            builder.setAutoCancel(false);
            builder.setSilent(true);
            builder.setShowWhen(false);

            if (pendingIntent != null) {
                builder.setContentIntent(pendingIntent);
            }

            Notification n = builder.build();
            // Together these flags keep the user from clearing the notification by swiping it away
            // or by clear-all.
            n.flags |= android.app.Notification.FLAG_NO_CLEAR;
            n.flags |= android.app.Notification.FLAG_ONGOING_EVENT;
            return n;
        }
    }

    /**
     * 闹钟接收器：收到闹钟广播时续期唤醒锁并发送心跳广播
     */
    public static class AlarmReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ALARM_ACTION.equals(intent.getAction())) {
                try {
                    LogUtils.info(TAG, "AlarmReceiver onReceive: ALARM_ACTION fired");
                } catch (Throwable ignored) {
                }
                KeepAliveManager mgr = getInstance();
                // Only when enabled, the receiver renews the wake lock, calls scheduleAlarms,
                // which only logs, and sends the same tick broadcast as the heartbeat loop.
                if (mgr.keepAliveEnabled) {
                    mgr.acquireWakeLock(context);
                    mgr.scheduleAlarms(context);
                    try {
                        Intent tick = new Intent(ACTION_KEEPALIVE_TICK);
                        tick.setPackage(context.getPackageName());
                        context.sendBroadcast(tick);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    }
}
