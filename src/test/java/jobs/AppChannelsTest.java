package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.DartSide.args;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import cloud.TimeServer;
import cn.fentelix.ruoshui.client.MainActivity;
import cn.fentelix.ruoshui.client.foreground.TaskForegroundService;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import testing.DartSide;

/** The foreground-task and app-market channels that MainActivity opens, and the network receiver. */
@RunWith(RobolectricTestRunner.class)
public class AppChannelsTest {
  private static final String TASKS = MainActivity.FOREGROUND_TASK_CHANNEL;

  /**
   * Sends one setTasks request and returns the state map from the reply.
   */
  private static Map<?, ?> setTasks(DartSide dart, long revision, boolean device, boolean microphone) {
    return (Map<?, ?>) dart.callOn(TASKS, "setTasks", args("revision", revision, "connectedDevice", device,
        "microphone", microphone, "title", "Buds", "content", "Connected", "showDeviceStatus", true))[1];
  }

  @Test
  public void tasksStartTheForegroundServiceAndClearingThemStopsIt() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Grants what a device-and-microphone task needs, and notifications, so
    // canShowDeviceNotification answers true.
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO,
        Manifest.permission.POST_NOTIFICATIONS);
    try (DartSide dart = new DartSide()) {
      assertEquals("stopped", ((Map<?, ?>) dart.callOn(TASKS, "getState", null)[1]).get("state"));
      assertEquals(true, dart.callOn(TASKS, "canShowDeviceNotification", null)[1]);
      // The reply only says starting; running needs the service to actually start.
      assertEquals("starting", setTasks(dart, 1, true, true).get("state"));
      // The system starts the service that was asked for.
      Intent start = shadowOf(app).getNextStartedService();
      assertEquals(TaskForegroundService.class.getName(), start.getComponent().getClassName());
      // Robolectric does not run started services by itself, so the test creates the service and
      // delivers the start command.
      Robolectric.buildService(TaskForegroundService.class, start).create().startCommand(0, 1);
      Map<?, ?> state = (Map<?, ?>) dart.callOn(TASKS, "getState", null)[1];
      assertEquals("running", state.get("state"));
      assertEquals(true, state.get("isForeground"));
      NotificationManager notifications = app.getSystemService(NotificationManager.class);
      assertEquals("Buds", shadowOf(notifications).getNotification(TaskForegroundService.NOTIFICATION_ID)
          .extras.getString("android.title"));

      // An older revision changes nothing.
      assertEquals(1, ((Number) setTasks(dart, 1, false, false).get("revision")).intValue());
      assertEquals("running", ((Map<?, ?>) dart.callOn(TASKS, "getState", null)[1]).get("state"));
      // A newer revision asking for nothing stops the service and reports stopped.
      assertEquals("stopped", setTasks(dart, 2, false, false).get("state"));
      assertEquals(TaskForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
      // A revision sent as a string is refused as INVALID_TASKS.
      assertEquals("INVALID_TASKS", dart.callOn(TASKS, "setTasks", args("revision", "3", "connectedDevice", true))[1]);
    }
  }

  @Test
  public void tasksAreRefusedInTheBackgroundAndWhenTheServiceNeverStarts() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    try (DartSide dart = new DartSide()) {
      // With the activity paused, a start is refused rather than attempted from the background.
      dart.activity.pause();
      assertEquals("BACKGROUND_START_NOT_ALLOWED", setTasks(dart, 10, true, false).get("errorCode"));
      dart.activity.resume();
      // Microphone was never granted in this test, so a microphone task is refused.
      assertEquals("MICROPHONE_PERMISSION_DENIED", setTasks(dart, 11, false, true).get("errorCode"));
      assertEquals("starting", setTasks(dart, 12, true, false).get("state"));
      // The system never starts it: after 4 s the start is reported as failed.
      DartSide.pump(6000, () -> "error".equals(TaskForegroundService.Companion.getTaskState().getState()));
      assertEquals("START_TIMEOUT", ((Map<?, ?>) dart.callOn(TASKS, "getState", null)[1]).get("errorCode"));
      setTasks(dart, 13, false, false);
    }
  }

  @Test
  public void appMarketOpensTheMakersStoreOnly() throws Exception {
    try (DartSide dart = new DartSide()) {
      // The store chosen follows the device maker; an unknown maker gets false.
      ShadowBuild.setManufacturer("Xiaomi");
      assertEquals(true, dart.callOn(MainActivity.APP_MARKET_CHANNEL, "openAppMarket", null)[1]);
      Intent store = shadowOf(dart.activity.get()).getNextStartedActivity();
      assertEquals("com.xiaomi.market", store.getPackage());
      assertEquals("market://details?id=cn.fentelix.ruoshui.client", store.getDataString());
      ShadowBuild.setManufacturer("Acme");
      assertEquals(false, dart.callOn(MainActivity.APP_MARKET_CHANNEL, "openAppMarket", null)[1]);
      // Methods the channel does not know answer notImplemented.
      assertEquals("notImplemented", dart.callOn(MainActivity.APP_MARKET_CHANNEL, "openStore", null)[0]);
    }
  }

  @Test
  public void aNetworkChangeRunsTheTimeSync() throws Exception {
    // The server's 60,000 ms offset must come back within 5,000 ms either way.
    try (DartSide dart = new DartSide(); TimeServer ntp = new TimeServer(60_000)) {
      // A connectivity broadcast alone must trigger the sync.
      dart.activity.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
      DartSide.pump(5000, () -> NtpTimeSync.getAdjustedTime() - System.currentTimeMillis() > 50_000);
      long offset = NtpTimeSync.getAdjustedTime() - System.currentTimeMillis();
      assertTrue("offset " + offset, offset > 55_000 && offset < 65_000);
      // Synced again to this machine's clock, the offset is dropped.
      ntp.offsetMs = 0;
      NtpTimeSync.runSyncTask();
      assertTrue(Math.abs(NtpTimeSync.getAdjustedTime() - System.currentTimeMillis()) < 1000);
    }
  }
}
