package sync;

import com.pellanex.sdk.core.ntp.NtpTimeSync;

/** One NTP time sync, run off the caller's thread. */
public final class TimeSyncTask implements Runnable {
    /**
     * The sync runs inside run itself, on whichever thread executes it.
     */
    @Override
    public void run() {
        NtpTimeSync.runSyncTask();
    }
}
