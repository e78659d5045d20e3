// The run driver: boots MainActivity under Robolectric with the stand-ins and plays the Dart side
// from the calls file named by -Dcalls=FILE. One call a line: channel, method, JSON arguments
// (optional); "listen" on an event channel starts listening on it; "wait MS" lets MS milliseconds
// pass; "cloud PRODUCT SECRET" starts the cloud stand-in (stubs/cloud) with that product, and
// "$cloud" in later lines becomes its address; "earbuds PRODUCT SECRET" links the earbuds' stand-in
// (stubs/device) of that product, relaying as the Dart side would (the speech plugin's frames, and
// the OTA plugin's bytes, whose events it prints), "earbuds connected" has them send their link
// configuration, "earbuds sound N" gives them N bursts of speech to say; "grant overlay" has the
// user allow drawing over other apps; "usb VID PID" plugs a HID device (stubs/usb) into the USB
// port; "start services" has the system start the services the app asked for; "broadcast ACTION"
// has the system send a broadcast with that action; "ntp OFFSET_MS" starts the NTP stand-in
// (stubs/cloud), its clock OFFSET_MS ahead; '#' starts a comment. {"$bytes": "<base64>"} in the
// arguments stands for a byte array.
// Every reply and every event is printed; after the last line it waits -Dwait=MS (3000) for events.

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import cloud.CloudStandIn;
import cn.fentelix.ruoshui.client.MainActivity;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CallsDriver {
  private static final Gson GSON = new Gson();

  @Test
  public void play() throws Exception {
    List<String> lines = Files.readAllLines(Paths.get(System.getProperty("calls")));
    CloudStandIn cloud = new CloudStandIn();
    // A one-slot holder so the earbuds linked by one line stay reachable from later lines.
    // "earbuds connected" and "earbuds sound N" need an earlier "earbuds PRODUCT SECRET" line.
    device.Earbuds[] buds = new device.Earbuds[1];
    // Stays null until an "ntp" line, and only then is it closed in the finally block.
    cloud.TimeServer ntp = null;
    // setup() takes the activity through create, start and resume before the first line is played.
    try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
      DartExecutor dart = controller.get().getFlutterEngine().getDartExecutor();
      for (String raw : lines) {
        String line = raw.trim();
        if (line.isEmpty() || line.startsWith("#")) continue;
        // The limit of 3 keeps the JSON arguments, spaces and all, as the third part. A one-word
        // line has no parts[1].
        String[] parts = line.split("\\s+", 3);
        if (parts[0].equals("cloud")) {
          cloud.product(parts[1], parts[2]).start();
          System.out.println("cloud stand-in at " + cloud.url());
          // The tracing SDK's stand-in reports to its tracing service.
          System.setProperty("apm.insight.domain", cloud.url());
          continue;
        }
        if (parts[0].equals("earbuds")) {
          if (parts[1].equals("connected")) {
            buds[0].connected();
          } else if (parts[1].equals("sound")) {
            buds[0].sound = testing.DartSide.speech(Integer.parseInt(parts[2]));
          } else {
            buds[0] = testing.DartSide.link(dart, cloud, parts[1], parts[2], printer(testing.DartSide.OTA_EVENTS));
            System.out.println("earbuds " + buds[0].deviceName() + " linked");
          }
          // Gives the main looper 200 ms, so what the line set off is printed before the next line
          // runs.
          pump(200, new AtomicBoolean());
          continue;
        }
        if (parts[0].equals("usb")) {
          // A HID device (stubs/usb) is plugged into the USB port: a keyboard and a vendor interface.
          String[] ids = parts[2].split("\\s+");
          // parts[1] is the vendor id and the first word of parts[2] is the product id.
          // Integer.decode takes both "0x1234" and decimal.
          new usb.HidDevice("/dev/bus/usb/001/002", Integer.decode(parts[1]), Integer.decode(ids[0]),
              usb.HidDevice.KEYBOARD_DESCRIPTOR, usb.HidDevice.VENDOR_DESCRIPTOR).attach(controller.get());
          pump(200, new AtomicBoolean());
          continue;
        }
        if (line.equals("start services")) {
          // The system starts the services the app asked for.
          Intent start;
          // Each call removes one queued start, so the loop ends when the queue is empty. A start
          // queued while these services start is handled here too.
          while ((start = shadowOf(controller.get().getApplication()).getNextStartedService()) != null) {
            // No flags, start id 1.
            Robolectric.buildService(Class.forName(start.getComponent().getClassName()).asSubclass(android.app.Service.class), start)
                .create().startCommand(0, 1);
            System.out.println("service " + start.getComponent().getShortClassName() + " started");
          }
          continue;
        }
        if (parts[0].equals("ntp")) {
          // The NTP server the SDK's time sync asks first (stubs/cloud), its clock OFFSET_MS ahead.
          ntp = new cloud.TimeServer(Long.parseLong(parts[1]));
          continue;
        }
        if (parts[0].equals("broadcast")) {
          // The system sends a broadcast with the action.
          controller.get().sendBroadcast(new Intent(parts[1]));
          System.out.println("broadcast " + parts[1] + " sent");
          pump(200, new AtomicBoolean());
          continue;
        }
        if (line.equals("grant overlay")) {
          // The user allows drawing over other apps in the system settings.
          org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
          // Pausing and resuming stands for the user coming back from the settings screen.
          controller.pause().resume();
          continue;
        }
        // Only the JSON arguments are rewritten; channel and method names never are.
        if (parts.length > 2) parts[2] = parts[2].replace("$cloud", cloud.url());
        if (parts[0].equals("wait")) {
          pump(Long.parseLong(parts[1]), new AtomicBoolean());
          continue;
        }
        String channel = parts[0];
        String method = parts[1];
        // A line with no third part sends null arguments.
        Object args = parts.length > 2 ? toValue(JsonParser.parseString(parts[2])) : null;
        System.out.println("-> " + channel + " " + method + " " + show(args));
        if (method.equals("listen")) {
          // The channel's events are printed under the channel's name.
          dart.listenFromDart(channel, args, printer(channel));
          pump(200, new AtomicBoolean());
          continue;
        }
        AtomicBoolean done = new AtomicBoolean();
        dart.invokeFromDart(channel, method, args, new MethodChannel.Result() {
          @Override
          public void success(Object result) {
            System.out.println("<- " + channel + " " + method + " success " + show(result));
            done.set(true);
          }

          @Override
          public void error(String code, String message, Object details) {
            System.out.println("<- " + channel + " " + method + " error " + code + ": " + message
                + (details == null ? "" : " " + show(details)));
            done.set(true);
          }

          @Override
          public void notImplemented() {
            System.out.println("<- " + channel + " " + method + " notImplemented");
            done.set(true);
          }
        });
        // Waits until one of the three callbacks sets done, or for 15 s.
        pump(15000, done);
        if (!done.get()) System.out.println("<- " + channel + " " + method + " no reply within 15 s");
      }
      // -Dwait is in milliseconds, 3000 when unset, so late events still get printed.
      pump(Long.getLong("wait", 3000), new AtomicBoolean());
      if (buds[0] != null) System.out.println("earbuds were shown " + buds[0].shown);
    } finally {
      cloud.close();
      if (ntp != null) ntp.close();
    }
  }

  private static EventChannel.EventSink printer(String channel) {
    return new EventChannel.EventSink() {
      @Override
      public void success(Object event) {
        System.out.println("event " + channel + " " + show(event));
      }

      @Override
      public void error(String code, String message, Object details) {
        System.out.println("event " + channel + " error " + code + ": " + message);
      }

      @Override
      public void endOfStream() {
        System.out.println("event " + channel + " end");
      }
    };
  }

  /** Runs the main looper's tasks, its clock following real time, for up to {@code ms}, or until {@code done}. */
  private static void pump(long ms, AtomicBoolean done) throws InterruptedException {
    // The deadline is wall-clock time. Each turn moves the looper clock 10 ms and sleeps 10 ms, so
    // pump(200) runs about 20 turns.
    long end = System.currentTimeMillis() + ms;
    while (!done.get() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
      Thread.sleep(10);
    }
    // This final idle runs tasks already due, even when done was set before the first turn.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static Object toValue(JsonElement json) {
    if (json.isJsonNull()) return null;
    if (json.isJsonPrimitive()) {
      if (json.getAsJsonPrimitive().isBoolean()) return json.getAsBoolean();
      if (json.getAsJsonPrimitive().isString()) return json.getAsString();
      BigDecimal number = json.getAsBigDecimal();
      // Whole numbers, "3", "3.0" or "1e2", become Integer when they fit 32 bits and Long
      // otherwise; 3000000000 becomes a Long. Others become Double. longValueExact throws beyond
      // 64 bits.
      if (number.scale() <= 0 || number.stripTrailingZeros().scale() <= 0) {
        long l = number.longValueExact();
        return l == (int) l ? (Object) (int) l : l;
      }
      return number.doubleValue();
    }
    if (json.isJsonArray()) {
      List<Object> list = new ArrayList<>();
      for (JsonElement item : json.getAsJsonArray()) list.add(toValue(item));
      return list;
    }
    // Any other keys next to "$bytes" are dropped.
    if (json.getAsJsonObject().has("$bytes")) {
      return Base64.getDecoder().decode(json.getAsJsonObject().get("$bytes").getAsString());
    }
    // Keeps the keys in the order they were written.
    Map<String, Object> map = new LinkedHashMap<>();
    json.getAsJsonObject().entrySet().forEach(e -> map.put(e.getKey(), toValue(e.getValue())));
    return map;
  }

  private static String show(Object value) {
    return GSON.toJson(toJson(value));
  }

  /**
   * Undoes toValue for printing: byte arrays go back to {"$bytes": ...}, even when nested, and map
   * keys pass through String.valueOf.
   */
  private static JsonElement toJson(Object value) {
    if (value instanceof byte[]) {
      JsonObject bytes = new JsonObject();
      bytes.addProperty("$bytes", Base64.getEncoder().encodeToString((byte[]) value));
      return bytes;
    }
    if (value instanceof Map) {
      JsonObject object = new JsonObject();
      ((Map<?, ?>) value).forEach((k, v) -> object.add(String.valueOf(k), toJson(v)));
      return object;
    }
    if (value instanceof List) {
      JsonArray array = new JsonArray();
      ((List<?>) value).forEach(v -> array.add(toJson(v)));
      return array;
    }
    return GSON.toJsonTree(value);
  }
}
