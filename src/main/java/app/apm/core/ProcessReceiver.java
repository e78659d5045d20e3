/*
 * Receives the broadcast sent by BackgroundTask type 0 and tells its host when the sender's
 * process name differs from this process's name.
 */
package app.apm.core;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import process.ProcessInfo;
import app.apm.ApmContext;

public final class ProcessReceiver extends BroadcastReceiver {
    public final TaskForegroundState host;

    public ProcessReceiver(TaskForegroundState host) {
        super();
        this.host = host;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            String processName = intent.getStringExtra("PROCESS_NAME");
            Application app = ApmContext.app;
            String processName2 = ProcessInfo.getProcessName();
            // Empty or missing names on either side are ignored, so only two known, different
            // names trigger onMismatch; a broadcast from this same process matches and is ignored.
            if (!TextUtils.isEmpty(processName) && !TextUtils.isEmpty(processName2) && !processName.equals(processName2)) {
                host.onMismatch();
            }
        } catch (Exception localException) {
        }
    }
}
