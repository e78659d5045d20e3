/*
 * Runs one of several background jobs picked by the integer type: broadcasting the process name,
 * asking upload-check endpoints whether to upload, notifying listeners, making a native call,
 * dispatching monitor events forever, or pruning process-track files. Types outside 0 to 4 take
 * the pruning branch. The type 0 broadcast carries the extra that ProcessReceiver compares against
 * its own process name.
 */
package app.apm.core;

import android.content.Intent;
import android.util.Log;

import com.apm.insight.nativecrash.NativeImpl;
import com.bytedance.services.apm.api.HttpResponse;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import flags.ConcatBuilder;
import process.ProcessInfo;
import listeners.Listener;
import app.apm.ApmContext;
import registry.ListenerRegistry;
import logging.Logger;
import helpers.QueryResult;
import uploadcheck.UploadCheckUrls;
import upload.UploadManager;
import util.FileUtils;
import util.NetworkUtils;
import monitor.Monitorable;
import monitor.MonitorHub;
import monitor.MonitorableListener;

public final class BackgroundTask implements Runnable {
    public final int type;

    public BackgroundTask(int type) {
        this.type = type;
    }

    /**
     * Arguments are ignored; the task always gets type 2, notifying listeners.
     */
    public BackgroundTask(String type, String crashType, JSONObject json) {
        this.type = 2;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0:
                try {
                    // Only receivers for the action "apmplus." plus the package name get this; any
                    // failure is swallowed.
                    String action = ApmContext.app != null ? "apmplus." + ApmContext.app.getApplicationContext().getPackageName() : "apmplus.";
                    Intent intent = new Intent(action);
                    intent.putExtra("PROCESS_NAME", ProcessInfo.getProcessName());
                    ApmContext.app.sendBroadcast(intent);
                } catch (Exception localException) {
                }
                return;
            case 1:
                try {
                    List<String> urls = UploadCheckUrls.urls;
                    if (urls == null || urls.size() <= 0) {
                        return;
                    }
                    // URLs are tried in order; null responses are skipped and the first non-null
                    // one decides, ending the loop. A template with %d and aid 1234 is requested
                    // with 1234 substituted; a missing aid gives 0.
                    for (String strUrl : UploadCheckUrls.urls) {
                        String url = String.format(strUrl, Integer.valueOf(ApmContext.getHeader().optInt("aid", 0)));
                        HttpResponse resp = ApmContext.httpService.doGet(url, null);
                        if (resp != null) {
                            String content = new String(resp.getResponseBytes());
                            boolean shouldUpload = new JSONObject(content).optBoolean("should_upload");
                            QueryResult.log("uploadCheck with api: shouldUpload " + shouldUpload);
                            if (shouldUpload) {
                                UploadManager.getInstance().upload();
                            }
                            return;
                        }
                    }
                } catch (Exception e) {
                    // Bad JSON or a throwing request stops here; later URLs are not tried.
                    e.printStackTrace();
                }
                return;
            case 2:
                // A throwing listener ends run and skips the rest.
                for (Listener listener : ListenerRegistry.getInstance().listeners) {
                    listener.onEvent();
                }
                return;
            case 3:
                try {
                    NativeImpl.B();
                } catch (Throwable th) {
                    try {
                        // Failures of this handoff are dropped.
                        com.apm.insight.b_2.a(th);
                    } catch (Throwable ignored) {
                    }
                }
                return;
            case 4:
                // Never returns: every Throwable is caught inside the loop, so this task holds its
                // thread permanently.
                while (true) {
                    try {
                        Monitorable data = (Monitorable) MonitorHub.events.take();
                        // The copy-on-write list is iterated as a snapshot; each listener is
                        // checked and guarded separately, so one failure does not stop the others.
                        for (MonitorableListener listener : (CopyOnWriteArrayList<MonitorableListener>) MonitorHub.listeners) {
                            try {
                                if (data.isValid()) {
                                    listener.handle(data);
                                } else if (ConcatBuilder.debug) {
                                    String msg = "monitorable invalid. ignored. " + data;
                                    if (Logger.handler != null && ConcatBuilder.debug) {
                                        Log.w("APM-Monitor", msg);
                                    }
                                }
                            } catch (Throwable th2) {
                                Logger.error("APM-Monitor", "monitorableHandler " + listener + " handle monitorable " + data + "failed.", th2);
                            }
                        }
                    } catch (Throwable th) {
                        Logger.error("APM", "Oh, Damn it!!!", th);
                    }
                }
            default:
                if (NetworkUtils.isAvailable(com.apm.insight.f_2.a)) {
                    File dir = new File(QueryResult.getBaseDir(com.apm.insight.f_2.a), "apminsight/ProcessTrack/");
                    String[] files = dir.list();
                    // Keeps the 25 names that sort last: with 30 files, the 5 smallest names are
                    // deleted. A missing directory lists null and nothing is removed.
                    if (files != null && files.length > 25) {
                        Arrays.sort(files);
                        for (int i = 0; i < files.length - 25; i++) {
                            FileUtils.delete(new File(dir, files[i]));
                        }
                    }
                    return;
                }
                return;
        }
    }
}
