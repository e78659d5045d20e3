package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testing.DartSide.args;

import device.Earbuds;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.DartSide;

/** The earbuds' link, sign-in and HTTP requests, from the plugin's channel through the earbuds' stand-in to the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EarbudsLinkTest {
  /**
   * initBtHandler must return "ok" within 5 s. Init success and authentication arrive later as
   * events, the latter carrying the buds' device id.
   */
  @Test
  public void earbudsLinkAndSignInWithTheCloud() throws Exception {
    try (DartSide dart = new DartSide()) {
      Earbuds buds = dart.link("budsprod-01", "buds-secret");
      dart.signIn();
      dart.call("setBtMsgCallBack", args());
      buds.connected();
      long start = System.currentTimeMillis();
      assertEquals("ok", dart.call("initBtHandler", args("device", DartSide.BUDS))[1]);
      assertTrue(System.currentTimeMillis() - start < 5000);
      assertNotNull(dart.awaitEvent(dart.authEvents, "btInitSuccess", e -> true, 15000));
      Map<String, Object> authenticated = dart.awaitEvent(dart.authEvents, "authenticated", e -> e.get("device") != null, 15000);
      assertEquals("AA:BB:CC:DD:EE:FF", ((Map<?, ?>) authenticated.get("device")).get("deviceId"));
      assertEquals(cloud.CloudStandIn.deviceSecret("buds-secret", buds.deviceName()), buds.deviceSecret);
    }
  }

  /**
   * Two files sit on the buds. The second is filled from a Random seeded with 2, so its bytes are
   * the same on each run and differ from the zero-filled first file.
   */
  @Test
  public void recordedFilesOnTheEarbudsAreListedAndDownloaded() throws Exception {
    try (DartSide dart = new DartSide()) {
      Earbuds buds = dart.link("budsprod-01", "buds-secret");
      buds.recordings.put("rec-0001", new byte[400]);
      byte[] second = new byte[440];
      new java.util.Random(2).nextBytes(second);
      buds.recordings.put("rec-0002", second);
      dart.signIn();
      dart.call("setBtMsgCallBack", args());
      buds.connected();
      dart.call("initBtHandler", args("device", DartSide.BUDS));
      Object[] reply = dart.call("getDeviceAudioFiles", args("type", 0));
      java.util.List<?> files = (java.util.List<?>) ((Map<?, ?>) reply[1]).get("audioFiles");
      assertEquals(2, files.size());
      assertEquals("rec-0002", ((Map<?, ?>) files.get(1)).get("fileName"));
      Map<?, ?> file = (Map<?, ?>) files.get(1);
      assertEquals(440, file.get("fileSize"));
      // Passes back the name, size and channel exactly as the listing gave them.
      dart.call("downloadDeviceAudioFile", args("fileName", file.get("fileName"), "fileSize", file.get("fileSize"), "fileChannel", file.get("fileChannel")));
      // Status 2 carries the saved path, and the file on disk must match the buds' bytes.
      Map<String, Object> saved = dart.awaitEvent(dart.sdkEvents, "deviceFile.status", e -> Integer.valueOf(2).equals(((Map<?, ?>) e.get("data")).get("status")), 10000);
      assertNotNull(dart.sdkEvents.toString(), saved);
      assertArrayEquals(second, java.nio.file.Files.readAllBytes(java.nio.file.Paths.get((String) ((Map<?, ?>) saved.get("data")).get("path"))));
      assertNotNull(dart.awaitEvent(dart.sdkEvents, "deviceFile.progress", e -> Integer.valueOf(100).equals(((Map<?, ?>) e.get("data")).get("progress")), 1000));
      // A name the buds don't hold ends with status 3.
      dart.call("downloadDeviceAudioFile", args("fileName", "rec-0009", "fileSize", 40, "fileChannel", 1));
      assertNotNull(dart.awaitEvent(dart.sdkEvents, "deviceFile.status", e -> Integer.valueOf(3).equals(((Map<?, ?>) e.get("data")).get("status")), 10000));
    }
  }

  @Test
  public void earbudsHttpRequestsAreMadeByThePhone() throws Exception {
    try (DartSide dart = new DartSide()) {
      Earbuds buds = dart.link("budsprod-01", "buds-secret");
      dart.signIn();
      dart.call("setBtMsgCallBack", args());
      buds.connected();
      dart.call("initBtHandler", args("device", DartSide.BUDS));
      // A long POST goes in split frames, which the phone joins and acks (cmd 255).
      String request = "{\"productKey\":\"budsprod-01\",\"deviceName\":\"" + buds.deviceName() + "\",\"random\":\"" + "7".repeat(600) + "\",\"sign\":\"none\"}";
      // A frame too short to hold a command, and an unknown command, are dropped; the link goes on.
      buds.raw(new byte[] {0x20, 1});
      buds.raw(new byte[] {0x20, 9, 0, 99, 1, 2});
      // Each request returns an id, and the buds' answers are keyed by that id.
      int id = buds.http(1, dart.cloud.url() + "/tis/device/register", "{\"Content-Type\":\"application/json\"}", request);
      int missing = buds.http(0, dart.cloud.url() + "/weather/today", "", "");
      DartSide.pump(10000, () -> buds.answers.containsKey(id) && buds.answers.containsKey(missing));
      // [data type][status LE4][length LE2][body]; a failed request: [data type][status LE4][00].
      java.nio.ByteBuffer answer = java.nio.ByteBuffer.wrap(buds.answers.get(id)).order(java.nio.ByteOrder.LITTLE_ENDIAN);
      assertEquals(1, answer.get());
      assertEquals(200, answer.getInt());
      byte[] body = new byte[answer.getShort()];
      answer.get(body);
      assertEquals("{\"code\":403,\"msg\":\"register sign mismatch\"}", new String(body, java.nio.charset.StandardCharsets.UTF_8));
      // Worked: the status bytes 0x94, 1, 0, 0 read little-endian give 0x0194 = 404, and the
      // trailing 0 closes the empty answer.
      assertArrayEquals(new byte[] {0, (byte) 0x94, 1, 0, 0, 0}, buds.answers.get(missing));
      assertTrue(buds.received.toString(), buds.received.contains("255:67"));
    }
  }

  @Test
  public void earbudsOfTheCmd96FlowSignInAndTakeFilesInPages() throws Exception {
    try (DartSide dart = new DartSide()) {
      Earbuds buds = dart.link("budsprod-01", "buds-secret").flow96();
      dart.signIn();
      dart.call("setBtMsgCallBack", args());
      buds.connected();
      dart.call("initBtHandler", args("device", DartSide.BUDS));
      assertNotNull(dart.awaitEvent(dart.authEvents, "authenticated", e -> e.get("device") != null, 15000));
      // Paging needs the device info that this flow gives.
      buds.configure(0x01, 12, 0);
      buds.askForFeed(1);
      DartSide.pump(20000, () -> buds.files.containsKey(1));
      assertTrue(buds.files.toString(), buds.files.containsKey(1) && buds.files.get(1).length > 1024);
      // Puts 0x01 back to 0, as the feed test also does.
      buds.configure(0x01, 0, 0);
    }
  }

  /**
   * The buds are silent and never reported connected, so init must fail with btInitFailure within
   * 30 s.
   */
  @Test
  public void earbudsThatNeverAnswerFailTheInit() throws Exception {
    try (DartSide dart = new DartSide()) {
      dart.link("budsprod-01", "buds-secret").silent();
      dart.signIn();
      dart.call("setBtMsgCallBack", args());
      dart.call("initBtHandler", args("device", DartSide.BUDS));
      assertNotNull(dart.awaitEvent(dart.authEvents, "btInitFailure", e -> true, 30000));
    }
  }

  @Test
  public void bandwidthTestBothWays() throws Exception {
    try (DartSide dart = new DartSide()) {
      Earbuds buds = dart.signInWithEarbuds();
      buds.testBandwidth(600, 1500);
      // Down: the test text in blocks with their CRCs; up: the earbuds' block, joined and acked.
      DartSide.pump(15000, () -> buds.bandwidthDown.size() >= 1500 && buds.received.contains("255:127")
          && !com.pellanex.sdk.core.device.bt.http.StripWidthTestManage.getInstance().isStripWidthTestStart);
      String down = buds.bandwidthDown.toString(java.nio.charset.StandardCharsets.UTF_8);
      assertEquals(1500, down.length());
      // The text must start again after a newline, so it repeats to fill the 1500 characters.
      assertTrue(down, down.startsWith("The bandwidth test sends this text") && down.contains("\nThe bandwidth test"));
      assertTrue(buds.received.toString(), buds.received.contains("255:127"));
      // Asserted again after the pump, because the pump may have ended by timing out.
      assertTrue(!com.pellanex.sdk.core.device.bt.http.StripWidthTestManage.getInstance().isStripWidthTestStart);
    }
  }
}
