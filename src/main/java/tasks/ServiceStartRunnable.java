package tasks;

import android.content.Context;

import cn.fentelix.ruoshui.client.foreground.TaskForegroundService;

/**
 * Checks, some time after a start was requested, that the foreground service came up for this
 * engine and revision; if it did not, the start is reported as failed and the request withdrawn.
 */
public final class ServiceStartRunnable implements Runnable {
  public final Context context;
  public final String engineId;
  public final long revision;

  public ServiceStartRunnable(Context context, String engineId, long revision) {
    this.context = context;
    this.engineId = engineId;
    this.revision = revision;
  }

  @Override
  public final void run() {
    TaskForegroundService.TaskState state = TaskForegroundService.Companion.getTaskState();
    // Nothing to do if another engine took over, the revision no longer matches this request, or
    // the service reached the foreground in time.
    if (!engineId.equals(TaskForegroundService.Companion.getCurrentEngineId()) || state.getRevision() != revision
        || state.isForeground()) {
      return;
    }
    // The failure is recorded under this revision before the service is told to stop.
    TaskForegroundService.Companion.reportError(context, revision, "START_TIMEOUT", "foreground service did not start");
    TaskForegroundService.Companion.stopService(context);
  }
}
