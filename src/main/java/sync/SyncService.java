package sync;

import com.pellanex.sdk.core.ntp.NtpTimeSync;

/** Starts the SDK's time sync with the NTP servers (TimeSyncTask, on its own thread). */
public final class SyncService {
    private static final SyncService INSTANCE = new SyncService();

    private SyncService() {
    }

    public static SyncService getInstance() {
        return INSTANCE;
    }

    /**
     * Each call hands off to NtpTimeSync.syncTime; nothing here stops repeated calls.
     */
    public void start() {
        NtpTimeSync.syncTime();
    }
}
