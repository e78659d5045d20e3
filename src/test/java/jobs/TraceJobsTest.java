/*
 * Runs the tracing plugin's channel jobs: init, device id, events, exceptions, log writes and
 * uploads by time range. The tests read what was reported from dart.cloud.trace. start opens a
 * DartSide and points the tracing domain at dart.cloud before init. Reports are sent
 * asynchronously, so tests pump until the expected count of events is there.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.DartSide.args;

import com.google.gson.JsonObject;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.DartSide;

/** The tracing plugin's jobs through its channel, reporting to the cloud stand-in's tracing service. */
@RunWith(RobolectricTestRunner.class)
public class TraceJobsTest {
  private static final String METHODS = "com.rose.volce_trace/methods";

  /**
   * Sets the "apm.insight.domain" system property to the cloud URL before init. It returns the
   * open DartSide, which the caller closes with try-with-resources.
   */
  private static DartSide start() throws Exception {
    DartSide dart = new DartSide();
    System.setProperty("apm.insight.domain", dart.cloud.url());
    assertEquals("success", dart.callOn(METHODS, "init",
        args("appId", "trace-app", "appToken", "trace-token", "userId", "user-1"))[0]);
    return dart;
  }

  @Test
  public void eventsAndExceptionsReachTheTracingService() throws Exception {
    try (DartSide dart = start()) {
      dart.callOn(METHODS, "setDeviceId", args("deviceId", "dev-7"));
      // The metric "bad" is not a number and is reported as 0.0. extra is checked only on the
      // exception below.
      dart.callOn(METHODS, "reportEvent", args("serviceName", "pair", "category", args("result", "ok"),
          "metric", args("ms", 120, "bad", "x"), "extra", args("model", "Buds")));
      // The "stack" key in params overwrites the stack argument in the reported extra.
      dart.callOn(METHODS, "reportException", args("type", "crash", "title", "boom", "stack", "at a.b",
          "params", args("stack", "overwritten")));
      // Waits up to 10000 ms until both reports have arrived, the event before the exception.
      DartSide.pump(10000, () -> dart.cloud.trace.events.size() == 2);
      JsonObject event = dart.cloud.trace.events.get(0);
      assertEquals("pair", event.get("service").getAsString());
      assertEquals("dev-7", event.get("did").getAsString());
      assertEquals("user-1", event.get("user_id").getAsString());
      assertEquals(120.0, event.getAsJsonObject("metric").get("ms").getAsDouble(), 0);
      assertEquals(0.0, event.getAsJsonObject("metric").get("bad").getAsDouble(), 0);
      JsonObject exception = dart.cloud.trace.events.get(1);
      assertEquals("custom_exception", exception.get("service").getAsString());
      assertEquals("crash", exception.getAsJsonObject("category").get("type").getAsString());
      assertEquals("overwritten", exception.getAsJsonObject("extra").get("stack").getAsString());
      // reportEvent without a serviceName fails with VOLCE_TRACE_ERROR at index 1.
      assertEquals("VOLCE_TRACE_ERROR", dart.callOn(METHODS, "reportEvent", args("metric", args()))[1]);
    }
  }

  @Test
  public void writtenLogsAreUploadedByTimeRange() throws Exception {
    try (DartSide dart = start()) {
      // One millisecond earlier than now, so the logs written next fall inside the range.
      long before = System.currentTimeMillis() - 1;
      // Three entries are written. The second gives only a message, so it is uploaded with level D
      // and tag flutter. The third gives only a level.
      dart.callOn(METHODS, "writeLogs", args("logs", Arrays.asList(args("level", "warn", "tag", "ble", "message", "lost link"),
          args("message", "plain"), args("level", "info"))));
      assertEquals(true, dart.callOn(METHODS, "uploadLogs", args("startTime", before))[1]);
      String upload = dart.cloud.trace.logs.get(0);
      assertTrue(upload, upload.startsWith("alog: ") && upload.contains(" W ble: lost link") && upload.contains(" D flutter: plain"));
      // The upload splits into 2 lines though three entries were written.
      assertEquals(2, upload.split("\n").length);
      // The SDK's own local log holds its init.
      assertEquals(true, dart.callOn(METHODS, "uploadLogs", args("type", "apmplus", "startTime", before))[1]);
      assertTrue(dart.cloud.trace.logs.get(1).contains("init aid=trace-app channel=sampleapp"));
      // Nothing was written after the range's end.
      assertEquals(false, dart.callOn(METHODS, "uploadLogs", args("startTime", 1, "endTime", before))[1]);
      assertEquals(2, dart.cloud.trace.logs.size());
    }
  }
}
