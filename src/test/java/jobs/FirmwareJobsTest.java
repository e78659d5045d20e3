/*
 * Drives the earbuds' firmware update through the OTA method channel with DartSide: configure the
 * link, bind a device, query its info, send the firmware, then check what the linked Earbuds
 * installed. connect sets up the link in the order every test needs (configure, bindDevice, then a
 * connected state for ADDRESS), and await polls an event list until some event's value carries a
 * given state. The event lists are read only while holding the list's own lock. Each test opens
 * its DartSide in try-with-resources so it is closed when the test ends.
 */
package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testing.DartSide.args;

import device.Earbuds;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.DartSide;

/** The earbuds' firmware update through the OTA plugin's channel, its bytes relayed to the earbuds' stand-in by DartSide.link. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareJobsTest {
  /**
   * The channel name comes from DartSide so this test and that helper always address the same
   * channel.
   */
  private static final String METHODS = DartSide.OTA_METHODS;
  /**
   * One address serves as the bound device id, the connected device and both the old and new id on
   * reconnect.
   */
  private static final String ADDRESS = "AA:BB:CC:DD:EE:FF";

  /**
   * Pumps for up to 15000 ms until some event's "value" is a map whose "state" equals state.
   * Returns that event, or null if none came in time.
   */
  private static Map<String, Object> await(DartSide dart, List<Map<String, Object>> events, String state) {
    // A one-element array lets the lambda below store its find, since a lambda cannot assign a
    // local variable.
    Map<String, Object>[] found = new Map[1];
    DartSide.pump(15000, () -> {
      synchronized (events) {
        for (Map<String, Object> event : events) {
          Object value = event.get("value");
          // Events whose value is not a map are skipped. A later match overwrites an earlier one,
          // so the last match in list order is returned.
          if (value instanceof Map && state.equals(((Map<?, ?>) value).get("state"))) found[0] = event;
        }
      }
      // pump stops waiting as soon as this condition returns true.
      return found[0] != null;
    });
    return found[0];
  }

  private static void connect(DartSide dart) {
    // Index 0 of the reply array holds the status; the tests below read the result or error code
    // at 1 and the message at 2.
    assertEquals("success", dart.callOn(METHODS, "configure", args("mtu", 185, "timeoutMs", 3000))[0]);
    assertEquals("success", dart.callOn(METHODS, "bindDevice", args("deviceId", ADDRESS, "mtu", 185))[0]);
    // The reply to the connection-state update is not checked; only the two calls above must
    // succeed.
    dart.callOn(METHODS, "updateConnectionState", args("deviceId", ADDRESS, "state", "connected", "mtu", 185));
  }

  /** Connects, then waits for the link's first device information, as the Dart side does before an update. */
  private static void connectAndQuery(DartSide dart) {
    connect(dart);
    // queryDeviceInfo takes no arguments, so null is passed.
    assertEquals("success", dart.callOn(METHODS, "queryDeviceInfo", null)[0]);
  }

  @Test
  public void firmwareIsQueriedAndUpdatedWithProgress() throws Exception {
    try (DartSide dart = new DartSide()) {
      Earbuds buds = dart.link("budsprod-01", "buds-secret");
      // Setting this flag on the linked earbuds is what makes the info below report
      // mandatoryUpgrade as true.
      buds.mandatoryUpdate = true;
      connect(dart);
      List<Map<String, Object>> events = dart.otaEvents;
      Object[] info = dart.callOn(METHODS, "queryDeviceInfo", null);
      // On failure the message at index 2 becomes the assertion text.
      assertEquals(info[2] + "", "success", info[0]);
      Map<?, ?> device = (Map<?, ?>) info[1];
      // 0x0102 is the version before the update. After the update and reconnect, 0x0103 is
      // expected.
      assertEquals(0x0102, device.get("versionCode"));
      assertEquals(true, device.get("mandatoryUpgrade"));
      assertTrue(events.toString(), events.stream().anyMatch(e -> "deviceInfo".equals(e.get("type"))
          && Integer.valueOf(0x0102).equals(((Map<?, ?>) e.get("value")).get("versionCode"))));
      // 5000 random bytes from seed 7, so every run sends the same firmware and assertArrayEquals
      // can compare it exactly.
      byte[] firmware = new byte[5000];
      new java.util.Random(7).nextBytes(firmware);
      assertEquals("success", dart.callOn(METHODS, "startOta", args("firmwareData", firmware))[0]);
      assertNotNull(await(dart, events, "start"));
      assertNotNull(events.toString(), await(dart, events, "stop"));
      assertArrayEquals(firmware, buds.installed);
      assertEquals(0x0103, buds.firmwareVersion);
      // Sending 5000 bytes has to produce more than 10 progress events, not just start and stop.
      assertTrue(events.stream().filter(e -> "progress".equals(((Map<?, ?>) e.get("value")).get("state"))).count() > 10);
      // After stop, isOta returns false in its result slot.
      assertEquals(false, dart.callOn(METHODS, "isOta", null)[1]);
      // The earbuds come back after the update under the same address, and run the new version.
      dart.callOn(METHODS, "completeReconnect", args("newDeviceId", ADDRESS, "oldDeviceId", ADDRESS, "mtu", 185));
      assertNotNull(await(dart, events, "reconnected"));
      // A fresh query after reconnect must report the new version, not the earlier answer.
      assertEquals(0x0103, ((Map<?, ?>) dart.callOn(METHODS, "queryDeviceInfo", null)[1]).get("versionCode"));
      assertTrue(((String) dart.callOn(METHODS, "getSdkVersion", null)[1]).startsWith("V"));
    }
  }

  @Test
  public void queriesWaitingForTheLinkAreAnsweredWhenReplacedOrReleased() throws Exception {
    try (DartSide dart = new DartSide()) {
      // Binding without an mtu and without a connected state leaves the queries below waiting for
      // the link.
      assertEquals("success", dart.callOn(METHODS, "bindDevice", args("deviceId", ADDRESS))[0]);
      List<String> replies = new java.util.ArrayList<>();
      // Two queries, each with its own Result that records "success" or the error code, so
      // unanswered queries would show as a short list.
      for (int i = 0; i < 2; i++) {
        dart.dart.invokeFromDart(METHODS, "queryDeviceInfo", null, new io.flutter.plugin.common.MethodChannel.Result() {
          @Override public void success(Object result) { replies.add("success"); }
          @Override public void error(String code, String message, Object details) { replies.add(code); }
          @Override public void notImplemented() {}
        });
      }
      // The first query is replaced by the second, the second is cleared by release; each is still answered.
      assertEquals("success", dart.callOn(METHODS, "release", null)[0]);
      // Advances the main looper by 9 seconds so that work posted to it, delayed or not, runs
      // before the replies are checked.
      org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(9));
      // Both the replaced query and the one cleared by release get the error code, in order, and
      // neither gets success.
      assertEquals(List.of("JL_OTA_ERROR", "JL_OTA_ERROR"), replies);
    }
  }

  @Test
  public void anUpdateFromAFileIsCancelledAndMistakesAreRefused() throws Exception {
    try (DartSide dart = new DartSide()) {
      Earbuds buds = dart.link("budsprod-01", "buds-secret");
      // An update before any device is connected is refused before it starts, and leaves nothing waiting.
      dart.callOn(METHODS, "startOta", args("firmwareData", new byte[64]));
      // Waits up to 5000 ms for any "error" event and expects code 4114 in its value.
      assertEquals(4114, ((Map<?, ?>) dart.awaitEvent(dart.otaEvents, "error", e -> true, 5000).get("value")).get("code"));
      assertTrue(dart.otaEvents.toString(), dart.otaEvents.stream().noneMatch(e -> "ota".equals(e.get("type"))));
      connectAndQuery(dart);
      // startOta with neither firmwareData nor filePath fails, with INVALID_ARGUMENT as the error
      // code at index 1.
      assertEquals("INVALID_ARGUMENT", dart.callOn(METHODS, "startOta", args())[1]);
      java.io.File file = java.io.File.createTempFile("firmware", ".ufw");
      // A 200000-byte file of zeros is the firmware, which is cancelled right after it starts.
      java.nio.file.Files.write(file.toPath(), new byte[200_000]);
      dart.callOn(METHODS, "startOta", args("filePath", file.getPath()));
      dart.callOn(METHODS, "cancelOta", null);
      assertNotNull(await(dart, dart.otaEvents, "cancel"));
      // A condition that is always false makes pump run the full 500 ms, so work left over from
      // the cancel can finish.
      DartSide.pump(500, () -> false);
      assertEquals(false, dart.callOn(METHODS, "isOta", null)[1]);
      // After the cancel the earbuds have installed nothing.
      assertEquals(null, buds.installed);
      assertEquals("success", dart.callOn(METHODS, "release", null)[0]);
      // Once released, bindDevice without deviceId is refused with this message at index 2.
      assertEquals("deviceId is required", dart.callOn(METHODS, "bindDevice", args())[2]);
    }
  }
}
