/*
 * On any broadcast, hands a ServiceStarterTask to TaskExecutor.executor instead of doing the work
 * inside onReceive.
 */
package starburst.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import executor.TaskExecutor;

public final class ServiceStarterReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        TaskExecutor.executor.execute(new ServiceStarterTask(context));
    }
}
