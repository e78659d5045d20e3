package jobs;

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

/** The earbuds' link and sign-in, from the plugin's channel through the earbuds' stand-in to the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EarbudsLinkTest {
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
}
