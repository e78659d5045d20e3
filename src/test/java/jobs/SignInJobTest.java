/*
 * Signs in against dart.cloud through DartSide's default channel. Once signed in, the auth info
 * and its refresh return the same token. A connect with a wrong app key ends in a connectFailure
 * event, and getAuthInfo then replies with an error.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static testing.DartSide.args;

import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.DartSide;

@RunWith(RobolectricTestRunner.class)
public class SignInJobTest {
  @Test
  public void thePhoneSignsInWithTheCloudAndGetsItsToken() throws Exception {
    try (DartSide dart = new DartSide()) {
      // signIn returns a non-null value once the sign-in succeeds.
      assertNotNull(dart.signIn());
      assertEquals(true, dart.call("hasAuthentication", null)[1]);
      Map<?, ?> info = (Map<?, ?>) dart.call("getAuthInfo", null)[1];
      // The product key is the app id, and the device name is the user id "user-1" used by signIn.
      assertEquals(DartSide.APP_ID, info.get("productKey"));
      assertEquals("user-1", info.get("deviceName"));
      assertFalse(((String) info.get("token")).isEmpty());
      Map<?, ?> refreshed = (Map<?, ?>) dart.call("refreshAuthInfo", null)[1];
      // Refreshing returns the same token as before.
      assertEquals(info.get("token"), refreshed.get("token"));
    }
  }

  @Test
  public void aWrongAppKeyIsRefusedByTheCloud() throws Exception {
    try (DartSide dart = new DartSide()) {
      // init alone, without signIn, so the connect below is the only attempt to sign in.
      dart.init();
      dart.call("connect", args("appId", DartSide.APP_ID, "appKey", "not-the-key", "userId", "user-2"));
      // Waits up to 15000 ms for the first connectFailure event.
      Map<String, Object> failure = dart.awaitEvent(dart.authEvents, "connectFailure", e -> true, 15000);
      assertNotNull(failure);
      Object[] reply = dart.call("getAuthInfo", null);
      // With no successful sign-in, getAuthInfo replies with status "error".
      assertEquals("error", reply[0]);
    }
  }
}
