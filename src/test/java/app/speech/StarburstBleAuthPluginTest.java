package app.speech;

import static org.junit.Assert.assertEquals;
import static testing.DartSide.args;

import app.link.SdkManager;
import com.pellanex.sdk.core.auth.AuthApiImpl;
import com.pellanex.sdk.core.network.NetworkConstants;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.DartSide;

@RunWith(RobolectricTestRunner.class)
public class StarburstBleAuthPluginTest {
  @Test
  public void initThroughTheChannelInitialisesTheSdk() throws Exception {
    try (DartSide dart = new DartSide()) {
      // A reply is an array: status first, then the value, or the error code and message.
      assertEquals("success", dart.init()[0]);
      // The SDK must hold the application context, not the activity itself.
      assertEquals(dart.activity.get().getApplicationContext(), SdkManager.getInstance().getContext());
      assertEquals(DartSide.APP_ID, AuthApiImpl.appId);
      // The token URL is built on the test cloud's base URL.
      assertEquals(dart.cloud.url() + "/tis/device/token/get", NetworkConstants.getTokenUrl());
    }
  }

  @Test
  public void aJobBeforeSignInAnswersWithTheSdkNotSignedInError() throws Exception {
    try (DartSide dart = new DartSide()) {
      dart.init();
      // Any job before sign-in fails with -1002 and this message.
      Object[] reply = dart.call("textToSpeech", args("text", "hello"));
      assertEquals("error", reply[0]);
      assertEquals("-1002", reply[1]);
      assertEquals("Not Authentication", reply[2]);
      assertEquals(false, dart.call("hasAuthentication", null)[1]);
    }
  }
}
