package app.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.link.SdkManager;
import cn.fentelix.ruoshui.client.MainActivity;
import com.pellanex.sdk.core.auth.AuthApiImpl;
import com.pellanex.sdk.core.network.NetworkConstants;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StarburstBleAuthPluginTest {
  private ActivityController<MainActivity> activity;
  private DartExecutor dart;

  @Before
  public void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup();
    dart = activity.get().getFlutterEngine().getDartExecutor();
  }

  @After
  public void stop() {
    activity.close();
  }

  /** Calls a method as the Dart side does; the reply as [kind, value or code, message]. */
  private Object[] call(String method, Map<String, Object> args) throws InterruptedException {
    Object[] reply = new Object[3];
    dart.invokeFromDart(StarburstBleAuthPlugin.METHOD_CHANNEL, method, args, new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        reply[0] = "success";
        reply[1] = result;
      }

      @Override
      public void error(String code, String message, Object details) {
        reply[0] = "error";
        reply[1] = code;
        reply[2] = message;
      }

      @Override
      public void notImplemented() {
        reply[0] = "notImplemented";
      }
    });
    for (int i = 0; i < 200 && reply[0] == null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    return reply;
  }

  private Object[] init() throws InterruptedException {
    Map<String, Object> args = new HashMap<>();
    args.put("appId", "app-test");
    args.put("testMode", true);
    args.put("customDomain", "http://127.0.0.1:9");
    return call("init", args);
  }

  @Test
  public void initThroughTheChannelInitialisesTheSdk() throws Exception {
    Object[] reply = init();
    assertEquals("success", reply[0]);
    assertEquals(activity.get().getApplicationContext(), SdkManager.getInstance().getContext());
    assertEquals("app-test", AuthApiImpl.appId);
    assertEquals("http://127.0.0.1:9/tis/device/token/get", NetworkConstants.getTokenUrl());
  }

  @Test
  public void aJobBeforeSignInAnswersWithTheSdkNotSignedInError() throws Exception {
    init();
    Map<String, Object> args = new HashMap<>();
    args.put("text", "hello");
    Object[] reply = call("textToSpeech", args);
    assertEquals("error", reply[0]);
    assertEquals("-1002", reply[1]);
    assertEquals("Not Authentication", reply[2]);
    assertTrue(call("hasAuthentication", null)[1] == Boolean.FALSE);
  }
}
