package cn.fentelix.ruoshui.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import app.device.UsbHidPlugin;
import app.speech.StarburstBleAuthPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import ota.flutter.OtaPlugin;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void launcherStartsMainActivityWithConfiguredEngine() {
    // The manifest's launcher entry for this package must resolve to MainActivity.
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage("cn.fentelix.ruoshui.client");
    ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
        .resolveActivity(launcher, 0);
    assertEquals(MainActivity.class.getName(), info.activityInfo.name);
    // setup runs the activity through create, start and resume; closing the controller ends it.
    try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
      // Each plugin must be registered on the engine MainActivity configures.
      PluginRegistry plugins = controller.get().getFlutterEngine().getPlugins();
      assertTrue(plugins.has(StarburstBleAuthPlugin.class));
      assertTrue(plugins.has(OtaPlugin.class));
      assertTrue(plugins.has(UsbHidPlugin.class));
    }
  }
}
