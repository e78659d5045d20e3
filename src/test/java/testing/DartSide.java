package testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.link.ClientApiImpl;
import app.speech.StarburstBleAuthPlugin;
import cloud.CloudStandIn;
import cn.fentelix.ruoshui.client.MainActivity;
import com.pellanex.sdk.core.auth.AuthInfoManager;
import device.Earbuds;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Plays the Dart side for the tests: MainActivity's engine, the cloud stand-in, calls and events. */
public final class DartSide implements Closeable {
  public static final String APP_ID = "demo-app";
  public static final String APP_KEY = "demo-key";
  public static final String OTA_METHODS = "com.jieli.jl_ota/methods";
  public static final String OTA_EVENTS = "com.jieli.jl_ota/events";
  /**
   * Fields initialise in order. setup() creates and resumes the activity so its Flutter engine
   * exists before dart reads it.
   */
  public final ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
  public final DartExecutor dart = activity.get().getFlutterEngine().getDartExecutor();
  public final CloudStandIn cloud;
  /**
   * Synchronized lists: iterate them only while holding the list's lock.
   */
  public final List<Map<String, Object>> sdkEvents = Collections.synchronizedList(new ArrayList<>());
  public final List<Map<String, Object>> authEvents = Collections.synchronizedList(new ArrayList<>());

  public DartSide() throws IOException {
    cloud = new CloudStandIn().product(APP_ID, APP_KEY).start();
    // Auth info saved by an earlier test would otherwise count as signed in before connect.
    AuthInfoManager.clearAuthInfo(activity.get());
    // Earbuds state that an earlier test's link may have left in the SDK's singletons.
    com.pellanex.sdk.core.auth.AuthApiImpl.setIsAuthSuccess(false);
    ClientApiImpl.INSTANCE.release();
    // Listen before any call so that no SDK or auth event is missed.
    dart.listenFromDart(StarburstBleAuthPlugin.SDK_EVENTS, null, collector(sdkEvents));
    dart.listenFromDart(StarburstBleAuthPlugin.AUTH_EVENTS, null, collector(authEvents));
  }

  @SuppressWarnings("unchecked")
  private static EventChannel.EventSink collector(List<? extends Object> into) {
    return new EventChannel.EventSink() {
      @Override
      public void success(Object event) {
        ((List<Object>) into).add(event);
      }

      @Override
      public void error(String code, String message, Object details) {}

      @Override
      public void endOfStream() {}
    };
  }

  /** Listens on an event channel as the Dart side would; the events, as they come. */
  public List<Object> listen(String channel) {
    // Copy-on-write, so tests can iterate without a lock while events arrive.
    List<Object> events = new java.util.concurrent.CopyOnWriteArrayList<>();
    dart.listenFromDart(channel, null, collector(events));
    return events;
  }

  /**
   * Keys and values alternate. An odd count throws ArrayIndexOutOfBoundsException, a repeated key
   * keeps its last value, and no pairs give an empty map.
   */
  public static Map<String, Object> args(Object... pairs) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
    return map;
  }

  /** Runs the main thread's tasks, its clock following real time, until done or ms passed. */
  public static void pump(long ms, java.util.function.BooleanSupplier done) {
    long end = System.currentTimeMillis() + ms;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  /**
   * For calls whose answer nobody checks.
   */
  private static final MethodChannel.Result IGNORED = new MethodChannel.Result() {
    @Override
    public void success(Object result) {}

    @Override
    public void error(String code, String message, Object details) {}

    @Override
    public void notImplemented() {}
  };

  /**
   * Set by link, so that close disconnects the earbuds only when they were linked.
   */
  private boolean linked;
  /** The OTA plugin's events, relayed by the linked earbuds. */
  public final List<Map<String, Object>> otaEvents = Collections.synchronizedList(new ArrayList<>());

  /** The earbuds as the Dart side names them. */
  public static final Map<String, Object> BUDS = args("deviceId", "AA:BB:CC:DD:EE:FF", "deviceType", 0, "deviceName", "Buds");

  /**
   * Links earbuds of the product (registered with the cloud stand-in) as the Dart side would: the
   * SDK's send-to-Bluetooth frames go to them, theirs come back through dispatchNotify; the OTA
   * plugin's outgoing bytes go to their firmware-update link, its answers back through
   * handleIncomingData, and the OTA events to {@link #otaEvents}.
   */
  public Earbuds link(String productKey, String productSecret) {
    linked = true;
    return link(dart, cloud, productKey, productSecret, collector(otaEvents));
  }

  /** Links earbuds of the product to the engine's plugins, as {@link #link(String, String)} does; the run driver uses it too. */
  public static Earbuds link(DartExecutor dart, CloudStandIn cloud, String productKey, String productSecret, EventChannel.EventSink otaEvents) {
    cloud.product(productKey, productSecret);
    android.os.Handler main = new android.os.Handler(Looper.getMainLooper());
    // Frames from the earbuds are posted to the main looper, so they reach the plugin only while
    // pump runs it.
    Earbuds buds = new Earbuds(productKey, productSecret, frame -> main.post(() -> dart.invokeFromDart(
        StarburstBleAuthPlugin.METHOD_CHANNEL, "dispatchNotify", args("uuid", "", "data", frame, "device", BUDS), IGNORED)));
    dart.listenFromDart(StarburstBleAuthPlugin.SEND_TO_BLE, null, new EventChannel.EventSink() {
      @Override
      public void success(Object event) {
        buds.fromPhone((byte[]) ((Map<?, ?>) event).get("data"));
      }

      @Override
      public void error(String code, String message, Object details) {}

      @Override
      public void endOfStream() {}
    });
    dart.listenFromDart(OTA_EVENTS, null, new EventChannel.EventSink() {
      @Override
      public void success(Object event) {
        // Every OTA event is relayed. Only outgoingData goes to the earbuds, and a null answer
        // sends nothing back.
        otaEvents.success(event);
        if (!"outgoingData".equals(((Map<?, ?>) event).get("type"))) return;
        byte[] answer = buds.ota((byte[]) ((Map<?, ?>) ((Map<?, ?>) event).get("value")).get("data"));
        if (answer != null) main.post(() -> dart.invokeFromDart(OTA_METHODS, "handleIncomingData",
            args("data", answer, "deviceId", BUDS.get("deviceId")), IGNORED));
      }

      @Override
      public void error(String code, String message, Object details) {
        otaEvents.error(code, message, details);
      }

      @Override
      public void endOfStream() {}
    });
    return buds;
  }

  /** Signs the phone in, then links the earbuds and waits for their sign-in. */
  public Earbuds signInWithEarbuds() {
    // Linking first registers the product with the cloud and catches the SDK's frames before the
    // earbuds' sign-in starts.
    Earbuds buds = link("budsprod-01", "buds-secret");
    signIn();
    call("setBtMsgCallBack", args());
    buds.connected();
    call("initBtHandler", args("device", BUDS));
    // The phone's own authenticated event is already in the list. Only one naming a device means
    // the earbuds have signed in.
    awaitEvent(authEvents, "authenticated", e -> e.get("device") != null, 15000);
    return buds;
  }

  /** Calls a plugin method; the reply as [kind, value or error code, error message]. */
  public Object[] call(String method, Map<String, Object> args) {
    return callOn(StarburstBleAuthPlugin.METHOD_CHANNEL, method, args);
  }

  /** Calls a method on a channel; the reply as [kind, value or error code, error message]. */
  public Object[] callOn(String channel, String method, Map<String, Object> args) {
    // reply[0] is set last, so once pump sees it the value and message are already in place.
    // notImplemented leaves [1] and [2] null. With no answer within 15 s, all three stay null.
    Object[] reply = new Object[3];
    dart.invokeFromDart(channel, method, args, new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        reply[1] = result;
        reply[0] = "success";
      }

      @Override
      public void error(String code, String message, Object details) {
        reply[1] = code;
        reply[2] = message;
        reply[0] = "error";
      }

      @Override
      public void notImplemented() {
        reply[0] = "notImplemented";
      }
    });
    pump(15000, () -> reply[0] != null);
    return reply;
  }

  /** The first event of the type (and matching the test) seen within ms, or null. */
  public Map<String, Object> awaitEvent(List<Map<String, Object>> events, String type, Predicate<Map<String, Object>> test, long ms) {
    // The lock guards the scan. A later match overwrites an earlier one, and with ms 0 the list is
    // still scanned once.
    Map<String, Object>[] found = new Map[1];
    pump(ms, () -> {
      synchronized (events) {
        for (Map<String, Object> event : events) {
          if (type.equals(event.get("type")) && test.test(event)) found[0] = event;
        }
      }
      return found[0] != null;
    });
    return found[0];
  }

  public Map<String, Object> awaitSdkEvent(String type) {
    return awaitEvent(sdkEvents, type, e -> true, 15000);
  }

  public Object[] init() {
    Object[] reply = call("init", args("appId", APP_ID, "testMode", true, "customDomain", cloud.url()));
    // The agent an earlier test chose (the SDK keeps it in a singleton made after init).
    com.pellanex.sdk.core.voicechat.VoiceChatWs.getInstance().setVcSpeaker(null);
    return reply;
  }

  /** Starts the SDK, signs the phone in and fetches its feature plan; the authenticated event. */
  public Map<String, Object> signIn() {
    init();
    call("connect", args("appId", APP_ID, "appKey", APP_KEY, "userId", "user-1"));
    Map<String, Object> authenticated = awaitEvent(authEvents, "authenticated", e -> true, 15000);
    // Fetched once here so that feature checks in tests see the plan.
    call("getTcFeatureList", null);
    return authenticated;
  }

  /** Speech stand-in audio, 16 kHz 16-bit mono: bursts of a 300 Hz tone, 0.6 s each, 0.6 s apart. */
  public static byte[] speech(int bursts) {
    // 19200 samples are 1.2 s at 16 kHz: the first 9600 (0.6 s) carry the tone and the rest are
    // silence. At 2 bytes each, 3 bursts take 115200 bytes.
    java.nio.ByteBuffer pcm = java.nio.ByteBuffer.allocate(bursts * 19200 * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    for (int i = 0; i < bursts * 19200; i++) {
      boolean voiced = i % 19200 < 9600;
      pcm.putShort((short) (voiced ? 6000 * Math.sin(2 * Math.PI * 300 * i / 16000.0) : 0));
    }
    return pcm.array();
  }

  /** The microphone plays the clip in real time, then silence. */
  public static void microphone(byte[] clip) {
    org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource source = new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
      private int at;

      @Override
      public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
        try {
          // 16 kHz 16-bit mono is 32 bytes a millisecond, so a 3200-byte read takes 100 ms.
          Thread.sleep(size / 32);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        // Past the clip's end n is 0 and the buffer is zero-filled. The read always returns size,
        // so it never ends.
        int n = Math.max(0, Math.min(size, clip.length - at));
        System.arraycopy(clip, at, buffer, offset, n);
        java.util.Arrays.fill(buffer, offset + n, offset + size, (byte) 0);
        at += n;
        return size;
      }
    };
    // Every AudioRecord gets this one source, so its position carries over to later recordings.
    org.robolectric.shadows.ShadowAudioRecord.setSourceProvider(record -> source);
  }

  @Override
  public void close() throws IOException {
    // The socket closes and the earbuds disconnect while the activity's plugins still exist. The
    // cloud stops last.
    call("forceCloseSocket", null);
    if (linked) call("disconnect", args("device", BUDS));
    activity.close();
    cloud.close();
  }
}
