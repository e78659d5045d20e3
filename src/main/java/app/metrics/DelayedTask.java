/*
 * Runs one of four deferred actions, chosen by kind. obj must be the type that kind casts it to,
 * or run throws ClassCastException.
 */
package app.metrics;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import jobs.JobTask;
import push.PushPluginBridge;
import upload.CrashUploader;

public final class DelayedTask implements Runnable {
    public final int kind;
    public final Object obj;
    public DelayedTask(int kind, Object obj) {
        this.kind = kind;
        this.obj = obj;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Kind 0 executes the action only while it is still active, and it discards any
                // exception silently.
                ScheduledAction action = (ScheduledAction) this.obj;
                if (action.active) {
                    try {
                        action.execute();
                    } catch (Exception e) {
                    }
                }
                break;
            case 1:
                // Kind 1 runs the job and prints the stack trace of any failure instead of
                // rethrowing it.
                try {
                    ((JobTask) this.obj).run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                Log.d("| JPUSH | Flutter | Android | ", "dispatchNotification");
                ((PushPluginBridge) this.obj).dispatchNotification(null, null);
                break;
            default:
                // Any other kind treats obj as a crash payload, tags it as a direct upload and
                // sends it to the Java crash upload URL.
                JSONObject jSONObject = (JSONObject) this.obj;
                String uploadUrl = com.apm.insight.f_2.g.getJavaCrashUploadUrl();
                try {
                    jSONObject.put("upload_scene", "direct");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CrashUploader.upload(uploadUrl, jSONObject.toString());
                break;
        }
    }
}
