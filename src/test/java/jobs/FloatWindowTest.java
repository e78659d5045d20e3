/*
 * Tests the "adapt_float_window" channel in two parts. First the overlay permission: a request
 * opens the system overlay settings and is answered only once the activity resumes, is recreated
 * or is destroyed. Then the subtitle window's show, updateSubtitle and hide calls. ShadowSettings
 * turns the permission on and off between steps. FloatManager.INSTANCE finds the shown window by
 * its tag. Events from "adapt_float_window/events" are checked by their position in the list, so
 * each step must add the expected number of events.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testing.DartSide.args;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import app.plugin.FloatManager;
import app.plugin.FloatView;
import cn.fentelix.ruoshui.client.R;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import testing.DartSide;

/** The subtitle float window through its channel: the overlay permission, show, update, hide and their events. */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {
  private static final String METHODS = "adapt_float_window";

  @Test
  public void permissionIsAskedInTheSettingsAndReportedOnReturn() throws Exception {
    try (DartSide dart = new DartSide()) {
      // With the overlay permission off, hasPermission returns false and show is refused with
      // NO_PERMISSION.
      ShadowSettings.setCanDrawOverlays(false);
      assertEquals(false, dart.callOn(METHODS, "hasPermission", null)[1]);
      assertEquals("NO_PERMISSION", dart.callOn(METHODS, "show", args("payload", args("primaryText", "hi")))[1]);
      // reply[0] keeps the success result. error and notImplemented record nothing, so an error
      // answer leaves it null.
      Object[] reply = new Object[3];
      io.flutter.plugin.common.MethodChannel.Result answer = new io.flutter.plugin.common.MethodChannel.Result() {
        @Override
        public void success(Object result) {
          reply[0] = result;
        }

        @Override
        public void error(String code, String message, Object details) {}

        @Override
        public void notImplemented() {}
      };
      // The request is sent with its own Result so its answer can be checked after the settings
      // screen has been opened.
      dart.dart.invokeFromDart(METHODS, "requestPermission", null, answer);
      Intent settings = shadowOf(dart.activity.get()).getNextStartedActivity();
      assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
      // No answer comes while the settings screen is open.
      assertNull(reply[0]);
      ShadowSettings.setCanDrawOverlays(true);
      // Pausing and resuming the activity stands for returning from the settings. The answer then
      // reflects the permission now granted.
      dart.activity.pause().resume();
      assertEquals(true, reply[0]);
      assertEquals(true, dart.callOn(METHODS, "hasPermission", null)[1]);

      // Asked again, and the activity is recreated (a rotation) while the settings are open: its new instance reports.
      ShadowSettings.setCanDrawOverlays(false);
      reply[0] = null;
      dart.dart.invokeFromDart(METHODS, "requestPermission", null, answer);
      ShadowSettings.setCanDrawOverlays(true);
      // Recreating the activity with the permission granted answers the pending request with true,
      // from the new instance.
      dart.activity.recreate();
      assertEquals(true, reply[0]);

      // Asked once more, on the new instance's engine, and the activity finishes for good: it reports as it goes.
      ShadowSettings.setCanDrawOverlays(false);
      reply[0] = null;
      // The activity was recreated, so the request goes through the new instance's engine rather
      // than dart.dart.
      dart.activity.get().getFlutterEngine().getDartExecutor().invokeFromDart(METHODS, "requestPermission", null, answer);
      dart.activity.get().finish();
      // The activity finishes and is destroyed with the permission off, and the pending request is
      // answered false.
      dart.activity.pause().stop().destroy();
      assertEquals(false, reply[0]);
    }
  }

  @Test
  public void subtitleShowsUpdatesAndHidesWithItsEvents() throws Exception {
    try (DartSide dart = new DartSide()) {
      ShadowSettings.setCanDrawOverlays(true);
      List<Object> events = dart.listen("adapt_float_window/events");
      // A show with a config but no payload is refused with INVALID_ARGS.
      assertEquals("INVALID_ARGS", dart.callOn(METHODS, "show", args("config", args()))[1]);
      assertEquals("success", dart.callOn(METHODS, "show", args("payload", args("primaryText", "Hello", "secondaryText", "你好"),
          "config", args("tag", "subs", "gravity", "bottom|center")))[0]);
      // The window is found under the tag "subs" given in the config.
      FloatView window = FloatManager.INSTANCE.findFloat("subs");
      assertNotNull(window);
      View root = window.getFrameLayout();
      assertEquals("Hello", ((TextView) root.findViewById(R.id.primaryText)).getText().toString());
      assertEquals("你好", ((TextView) root.findViewById(R.id.secondaryText)).getText().toString());
      assertEquals(true, dart.callOn(METHODS, "isShowing", null)[1]);
      // The first event on the events channel is show, carrying the tag.
      assertEquals(Map.of("event", "show", "tag", "subs"), events.get(0));

      dart.callOn(METHODS, "updateSubtitle", args("primaryText", "Goodbye"));
      assertEquals("Goodbye", ((TextView) root.findViewById(R.id.primaryText)).getText().toString());
      // The update gave no secondaryText, so that view is hidden with GONE rather than left
      // showing the old text.
      assertEquals(View.GONE, root.findViewById(R.id.secondaryText).getVisibility());

      // A second show replaces the first window.
      dart.callOn(METHODS, "show", args("payload", args("primaryText", "Again")));
      // The second show passed no config, yet its dismiss carries tag "subs". The replaced
      // window's dismiss is event 1, and event 2 is not checked.
      assertEquals(Map.of("event", "dismiss", "tag", "subs", "source", "replaced"), events.get(1));
      dart.callOn(METHODS, "hide", null);
      // hide adds the dismiss at index 3, with source "programmatic".
      assertEquals(Map.of("event", "dismiss", "tag", "subs", "source", "programmatic"), events.get(3));
      assertEquals(false, dart.callOn(METHODS, "isShowing", null)[1]);

      dart.callOn(METHODS, "show", args("payload", args("primaryText", "Close me")));
      // Clicking the close button on the newly shown window dismisses it.
      FloatManager.INSTANCE.findFloat("subs").getFrameLayout().findViewById(R.id.closeButton).performClick();
      // The close button's dismiss lands at index 5, since the show above took index 4.
      assertEquals(Map.of("event", "dismiss", "tag", "subs", "source", "closeButton"), events.get(5));
      // A dismissed window is no longer found by its tag.
      assertNull(FloatManager.INSTANCE.findFloat("subs"));
    }
  }
}
