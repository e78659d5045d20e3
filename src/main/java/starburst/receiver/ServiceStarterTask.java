/*
 * Starts SyncService only when NetworkChecker reports the context connected; with no connection,
 * run returns without doing anything.
 */
package starburst.receiver;

import android.content.Context;

import sync.SyncService;

import network.NetworkChecker;

public final class ServiceStarterTask implements Runnable {

    public final Context context;

    public ServiceStarterTask(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        if (NetworkChecker.isConnected(this.context)) {
            SyncService.getInstance().start();
        }
    }
}
