/*
 * Tests the connection sheet that MainActivity hosts by sending show, update and hide calls on its
 * channel and reading back the overlay's view tree. The texts helper flattens that tree into the
 * order its text views appear, so a whole sheet can be compared with one list.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testing.DartSide.args;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.garnemex.overlay.ConnectionOverlay;
import cn.fentelix.ruoshui.client.MainActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.DartSide;

/** The earbuds' connection sheet that MainActivity hosts, through its channel. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionSheetTest {
  private static final String CHANNEL = MainActivity.CONNECTION_OVERLAY_CHANNEL;

  /**
   * Walks the tree depth first and adds each TextView's text before visiting any children, so the
   * list follows child order. A view that is neither a TextView nor a ViewGroup adds nothing.
   */
  private static List<String> texts(View view, List<String> into) {
    if (view instanceof TextView) into.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
    }
    return into;
  }

  /**
   * Builds show or update arguments with a left and a right battery entry; only the right entry
   * sets isCache.
   */
  private static Map<String, Object> sheet(String state, String left, String right) {
    return args("deviceName", "Buds Pro", "connectionState", state, "confirmText", "Done",
        "batteries", Arrays.asList(args("type", "left", "label", "Left", "value", left),
            args("type", "right", "label", "Right", "value", right, "isCache", true)));
  }

  /**
   * The shown layout must stay the same object across an update, with only its texts changed. The
   * confirm button closes the sheet without any hide call.
   */
  @Test
  public void sheetShowsUpdatesInPlaceAndClosesByItsConfirmButton() throws Exception {
    try (DartSide dart = new DartSide()) {
      ConnectionOverlay overlay = dart.activity.get().getConnectionOverlay();
      // An update with no sheet shown is refused.
      assertEquals(false, dart.callOn(CHANNEL, "update", sheet("Connected", "80%", "70%"))[1]);

      assertEquals(true, dart.callOn(CHANNEL, "show", sheet("Connecting", "80%", "70%"))[1]);
      View shown = overlay.overlayLayout;
      assertEquals(1f, shown.getAlpha(), 0f);
      assertEquals(Arrays.asList("Buds Pro", "Connecting", "80%", "Left", "70%", "Right", "Done"), texts(shown, new ArrayList<>()));

      assertEquals(true, dart.callOn(CHANNEL, "update", sheet("Connected", "79%", "70%"))[1]);
      // Compares identity, not equality: update must rewrite the existing views rather than build
      // a new layout.
      assertTrue(overlay.overlayLayout == shown);
      assertEquals(Arrays.asList("Buds Pro", "Connected", "79%", "Left", "70%", "Right", "Done"), texts(shown, new ArrayList<>()));

      ArrayList<View> confirm = new ArrayList<>();
      shown.findViewsWithText(confirm, "Done", View.FIND_VIEWS_WITH_TEXT);
      // Clicks the first view whose text is Done. The pump then waits up to 2000 ms for the
      // overlay to drop its layout instead of assuming the sheet closed at once.
      confirm.get(0).performClick();
      DartSide.pump(2000, () -> overlay.overlayLayout == null);
      assertNull(overlay.overlayLayout);
      assertFalse(overlay.showing);
      // The test expects the confirm button to be disabled once the sheet has closed.
      assertFalse(confirm.get(0).isEnabled());
    }
  }

  /**
   * The show arguments here carry no device name, confirm text or battery entry. The expected
   * texts GarneMex and OK therefore come from no argument, and "--" stands in the empty battery
   * row.
   */
  @Test
  public void sheetWithNoBatteriesShowsAPlaceholderAndHides() throws Exception {
    try (DartSide dart = new DartSide()) {
      ConnectionOverlay overlay = dart.activity.get().getConnectionOverlay();
      assertEquals(true, dart.callOn(CHANNEL, "show", args("batteries", Arrays.asList()))[1]);
      // With no batteries the row shows one "--" charge placeholder.
      assertTrue(texts(overlay.overlayLayout, new ArrayList<>()).containsAll(Arrays.asList("GarneMex", "--", "OK")));
      // hide answers "success" in element 0 of the reply; for show and update, the result is
      // checked in element 1.
      assertEquals("success", dart.callOn(CHANNEL, "hide", null)[0]);
      DartSide.pump(1000, () -> overlay.overlayLayout == null);
      assertNull(overlay.overlayLayout);
    }
  }
}
