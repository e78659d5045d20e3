/*
 * Turns crashes and sessions into Sentry-style envelope JSON and saves each one as a timestamped
 * ".envelope" file under the app-key directory. It then hands the JSON to a remote process on a
 * background thread, with the file path in the Bundle. init records a started session, and
 * uncaughtException marks the throwable as unhandled, records it, then chains to the previous
 * default handler. reportCrashLog(Context) resends leftover files later, and
 * deleteSentryEnvelopeIfPresent removes the file named in a report bundle. Scope holds the session
 * that init starts and that crash envelopes later mark as crashed.
 */
package com.brinomex.privates.common.sentry;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.brinomex.privates.common.api.MTCommonPrivatesApi;
import com.brinomex.privates.common.cache.MTRemoteConfig;
import com.brinomex.privates.common.global.MTGlobal;
import com.brinomex.privates.common.log.MTCommonLog;
import com.brinomex.privates.common.sentry.entity.Mechanism;
import com.brinomex.privates.common.sentry.entity.Session;
import com.brinomex.privates.common.utils.DateUtil;
import com.brinomex.privates.common.utils.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class SentryCrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String CRASH_JSON_KEY_TYPE = "type";
    private static final String TAG = "SentryCrashHandler";
    /**
     * Eager singleton; the private constructor keeps getInstance the only way to reach it.
     */
    private static SentryCrashHandler instance = new SentryCrashHandler();
    public static final String PATH = "sentry";
    public static final String SUFFIX_ENVELOPE_FILE = ".envelope";
    /** Bundle 键：sentry 缓存 envelope 文件绝对路径 */
    public static final String KEY_SENTRY_ENVELOPE_FILE = "sentry_envelope_file";
    /**
     * Default handler that was installed before this one; the instance chains to it after
     * recording a crash.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler = null;

    /**
     * Holds the current session: init starts it, and generalJSONLog reads it to attach a
     * crashed-session item.
     */
    private Scope scope = new Scope();

    private SentryCrashHandler() {
    }

    /**
     * The reporter type comes from the root "type" key and falls back to "sentry_crash_log". The
     * path key is set only for a non-empty path, so a bundle without it names no file to delete.
     */
    private static Bundle buildReportBundle(JSONObject jsonObject, String filePath) {
        Bundle reportBundle = new Bundle();
        // 传输类型由根对象 type 提供
        reportBundle.putParcelable("common_reporter", new MTCommonReporter()
                .setType(jsonObject.optString("type", "sentry_crash_log"))
                .setContent(jsonObject.toString()));
        if (!TextUtils.isEmpty(filePath)) {
            reportBundle.putString(KEY_SENTRY_ENVELOPE_FILE, filePath);
        }
        // 不写磁盘缓存
        reportBundle.putBoolean("no_cache", true);
        return reportBundle;
    }

    public static SentryCrashHandler getInstance() {
        return instance;
    }

    private static final String SESSION = "session";
    private static final String EVENT = "event";

    /**
     * Builds the root type, the envelope header (flag true), and an items array with the event
     * item first and a session item second when a session exists. Returns null when the event item
     * is null or empty, or when any step throws, and callers then skip saving and sending.
     */
    private JSONObject generalJSONLog(Context context, Throwable throwable) {
        try {
            JSONObject json = new JSONObject();
            json.put(CRASH_JSON_KEY_TYPE, "sentry_crash_log");

            JSONArray sentryEnvelopeItems = new JSONArray();
            JSONObject crashLog = new JSONObject();
            JSONObject crashSentryEventEnvelopeItem = ExceptionParseUtils.getSentryEventEnvelopeItem(context, throwable);
            if (null == crashSentryEventEnvelopeItem || crashSentryEventEnvelopeItem.length() == 0) {
                return null;
            }
            // Each item header carries the item kind and the UTF-8 byte length of that item's
            // serialized JSON.
            crashLog.put("sentry_envelope_item_header", ExceptionParseUtils.getSentryEnvelopeItemHeader(EVENT, utf8JsonByteLength(crashSentryEventEnvelopeItem)));
            crashLog.put("sentry_envelope_item", crashSentryEventEnvelopeItem);
            sentryEnvelopeItems.put(crashLog);

            json.put("sentry_envelope_header", ExceptionParseUtils.getSentryEnvelopeHeader(true));

            Session updateSession = scope.withSession();
            if (null != updateSession) {
                // The session is set to Crashed before its item is built, so the saved envelope
                // reports the crash state.
                updateSession.update(Session.State.Crashed, "", true);
                JSONObject crashSentrySessionEnvelopeItem = ExceptionParseUtils.getSentrySessionEnvelopeItem(context, updateSession);
                JSONObject crashSessionLog = new JSONObject();
                crashSessionLog.put("sentry_envelope_item_header", ExceptionParseUtils.getSentryEnvelopeItemHeader(SESSION, utf8JsonByteLength(crashSentrySessionEnvelopeItem)));
                crashSessionLog.put("sentry_envelope_item", crashSentrySessionEnvelopeItem);
                sentryEnvelopeItems.put(crashSessionLog);
            }

            json.put("sentry_envelope_items", sentryEnvelopeItems);

            return json;
        } catch (Throwable e) {
            MTCommonLog.e(TAG, "generalJSONLog error : " + e.getMessage());
            return null;
        }
    }

    /**
     * Counts bytes, not chars: {"a":"é"} has 9 chars but 10 UTF-8 bytes, because é takes two
     * bytes. A null item gives 0.
     */
    private static int utf8JsonByteLength(JSONObject item) {
        if (null == item) {
            return 0;
        }
        return item.toString().getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * 删除 bundle 中记录的 .envelope 缓存文件（若存在）。
     */
    public void deleteSentryEnvelopeIfPresent(Bundle reportBundle) {
        // Does nothing for a null bundle, a missing or empty path, or a path that is not an
        // existing regular file. Errors are logged, never thrown.
        try {
            if (reportBundle == null) {
                return;
            }
            String path = reportBundle.getString(KEY_SENTRY_ENVELOPE_FILE);
            if (TextUtils.isEmpty(path)) {
                return;
            }
            File f = new File(path);
            if (f.exists() && f.isFile()) {
                boolean deleted = f.delete();
                MTCommonLog.d(TAG, "sentry envelope file delete " + (deleted ? "ok" : "fail") + " path=" + path);
            }
        } catch (Throwable e) {
            MTCommonLog.e(TAG, "deleteSentryEnvelopeIfPresent " + e);
        }
    }

    /**
     * The thread is ignored, and unlike uncaughtException the throwable is not wrapped as
     * unhandled.
     */
    public void handleException(Thread t, Throwable e) {
        MTCommonLog.d(TAG, "handleException catch exception");
        handleException(e);
    }

    /**
     * Runs only with crash logging on. It starts a new session and writes a session-only envelope
     * (header flag false) to a file before sending it.
     */
    public void init(Context context) {
        MTCommonLog.d(TAG, "init");
        if (!SentryEntryHelper.isSentryCrashLogEnabled()) {
            return;
        }
        scope.startSession();
        try {
            Session session = scope.withSession();
            JSONObject json = new JSONObject();
            json.put("sentry_envelope_header", ExceptionParseUtils.getSentryEnvelopeHeader(false));

            JSONArray sentryEnvelopeItems = new JSONArray();
            JSONObject sessionLog = new JSONObject();
            JSONObject sessionSentryEnvelopeItem = ExceptionParseUtils.getSentrySessionEnvelopeItem(context, session);
            sessionLog.put("sentry_envelope_item_header", ExceptionParseUtils.getSentryEnvelopeItemHeader(SESSION, utf8JsonByteLength(sessionSentryEnvelopeItem)));
            sessionLog.put("sentry_envelope_item", sessionSentryEnvelopeItem);
            sentryEnvelopeItems.put(sessionLog);

            json.put("sentry_envelope_items", sentryEnvelopeItems);
            json.put(CRASH_JSON_KEY_TYPE, "sentry_crash_log");
            MTCommonLog.d(TAG, "session is " + json.toString());
            File file = FileUtils.getAppKeyFile(context, PATH, DateUtil.defaultFormat() + SUFFIX_ENVELOPE_FILE);
            String filePath = file.getAbsolutePath();
            // Saving before sending leaves the file for CrashEnvelopeReportTask to pick up if this
            // send does not complete.
            FileUtils.save(file.getAbsolutePath(), json.toString());
            reportCrashLog(context, json, filePath);
        } catch (Throwable e) {
            MTCommonLog.e(TAG, "sentry init session error : " + e.getMessage());
            return;
        }

    }

    /**
     * 延迟 10 秒后在子线程中上报缓存的 envelope 文件。
     */
    public void reportCrashLog(Context context) {
        if (!SentryEntryHelper.isSentryCrashLogEnabled()) {
            return;
        }
        Context appContext = context.getApplicationContext();
        // The application context avoids holding a shorter-lived context through the 10000 ms
        // delay.
        new Handler(Looper.getMainLooper()).postDelayed(new DelayedCrashReportTask(this, appContext), 10000);
    }

    /**
     * 将自身设为默认的 {@link Thread.UncaughtExceptionHandler}，并保留原处理器以便链式调用。
     */
    public void setUncaughtExceptionHandler() {
        MTCommonLog.d(TAG, "setUncaughtExceptionHandler");
        // Keeps the first captured handler, so a second call cannot replace it with this instance
        // and cause a loop.
        if (mDefaultHandler == null) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        MTCommonLog.d(TAG, "uncaughtException");
        // The handled copy is wrapped with mechanism type "UncaughtExceptionHandler" and
        // handled=false. The previous handler still receives the original e.
        handleException(getUnhandledThrowable(t, e));
        // 避免自环；交给原有处理器链式处理
        if (mDefaultHandler != this && mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(t, e);
        }
    }

    private Throwable getUnhandledThrowable(final Thread t, final Throwable e) {
        Mechanism mechanism = new Mechanism();
        mechanism.setHandled(false);
        mechanism.setType("UncaughtExceptionHandler");
        return new ExceptionMechanismException(mechanism, e, t);
    }

    /**
     * @param e 需上报/统计的异常
     */
    public void handleException(Throwable e) {
        // Uses the global context, so nothing is counted or saved before that context is set.
        Context context = MTGlobal.context;
        if (context == null) {
            MTCommonLog.w(TAG, "handleException context is null");
            return;
        }
        try {
            // 远端开启崩溃计数时做崩溃统计
            if (MTRemoteConfig.isCrashCountEnable(context)) {
                ExceptionParseUtils.sdkExceptionStatistics(context, e);
            }

            if (!SentryEntryHelper.isSentryCrashLogEnabled()) {
                return;
            }
            JSONObject json = generalJSONLog(context, e);
            if (null == json) {
                return;
            }
            MTCommonLog.d(TAG, "crash log is : " + json.toString());

            File file = FileUtils.getAppKeyFile(context, PATH, DateUtil.defaultFormat() + SUFFIX_ENVELOPE_FILE);
            String filePath = file.getAbsolutePath();
            // Written before sending, as in init, so a crash whose send does not finish can be
            // resent later.
            FileUtils.save(file.getAbsolutePath(), json.toString());

            reportCrashLog(context, json, filePath);
        } catch (Throwable ex) {
            MTCommonLog.e(TAG, "handleException error: " + ex.getMessage());
        }
    }

    /**
     * 在子线程中将崩溃日志发送给远程进程上报。
     */
    public void reportCrashLog(final Context context, final JSONObject jsonObject, String filePath) {
        // Checks the switch, context and JSON in turn, then builds the bundle and sends it to the
        // remote process with message code 1988 on a "SentryCrashSend" thread. Any failure to
        // start that thread is logged.
        if (!SentryEntryHelper.isSentryCrashLogEnabled()) {
            return;
        }
        if (context == null) {
            MTCommonLog.w(TAG, "Action - reportCrashLog context is null");
            return;
        }
        if (jsonObject == null) {
            return;
        }
        try {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    Context application = context.getApplicationContext();
                    Bundle reportBundle = buildReportBundle(jsonObject, filePath);
                    if (reportBundle == null) {
                        MTCommonLog.w(TAG, "reportBundle is null, skip");
                        return;
                    }
                    MTCommonPrivatesApi.sendMessageToRemoteProcess(application, 1988, reportBundle);
                }
            }, "SentryCrashSend").start();
        } catch (Throwable e) {
            MTCommonLog.e(TAG, "report crash e:" + e.getMessage());
        }
    }

}
