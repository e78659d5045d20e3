/*
 * Builds the connection sheet from a Flutter argument map and shows it through the WindowManager,
 * either as a system overlay window or as an in-app panel on the activity's window, chosen by
 * overlayMode. run() reads the style, colors, background image and battery items from params and
 * sizes everything against the overlay's maxHeight(). It places the title, the state text, the
 * battery row and the confirm button inside one frame using top margins. A sheet already showing
 * in the same mode has its content swapped in place, and otherwise a new window is added. Failures
 * call finish(false), an in-place swap calls finish(true), and a newly added window posts a
 * SwitchTask to its view.
 */
package app.garnemex.overlay;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fentelix.ruoshui.client.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel;
import pl.droidsonroids.gif.GifDrawable;
import tasks.SwitchTask;

public final class OverlayShowTask implements Runnable {
  public final ConnectionOverlay overlay;
  /**
   * The Flutter result for this request, stored on the overlay as pendingCallback once the earlier
   * request has been closed.
   */
  public final MethodChannel.Result model;
  public final Map params;
  /**
   * True selects the system overlay window, with a navigation-bar spacer and offset and no scrim.
   * False selects the panel bound to the activity's window token, with a dimmed scrim.
   */
  public final boolean overlayMode;

  public OverlayShowTask(ConnectionOverlay overlay, MethodChannel.Result model, Map map, boolean overlayMode) {
    this.overlay = overlay;
    this.model = model;
    this.params = map;
    this.overlayMode = overlayMode;
  }

  @Override
  public final void run() {
    ConnectionOverlay overlay = this.overlay;
    // finish(false) runs while the earlier pendingCallback is still set, and only then is this
    // request's result stored.
    overlay.finish(false);
    overlay.pendingCallback = this.model;
    Log.d("GarneMexOverlay", "connection overlay render native view request");
    MainActivity mainActivity = overlay.activity;
    overlay.windowManager = (WindowManager) mainActivity.getSystemService("window");
    if (overlay.windowManager == null) {
      overlay.finish(false);
      return;
    }
    Map map = this.params;
    boolean updateOnly = ConnectionOverlay.toBoolean(map.get("updateOnly"), false);
    // The style is replaced before the updateOnly check, so a rejected update still leaves the new
    // OverlayStyle on the overlay.
    Object styleValue = map.get("style");
    if (styleValue instanceof Map) {
      overlay.style = new ConnectionOverlay.OverlayStyle((Map) styleValue);
    } else {
      overlay.style = new ConnectionOverlay.OverlayStyle(null);
    }
    // An update only applies to a sheet that is already shown in the same mode
    if (updateOnly) {
      View currentView = overlay.overlayLayout;
      if (currentView == null || !overlay.showing || overlay.hiding
        || overlay.layoutParams == null) {
        overlay.finish(false);
        return;
      } else if (overlay.enabled != this.overlayMode) {
        overlay.finish(false);
        return;
      }
    }
    Object primaryValue = map.get("primaryColor");
    // Each color is read with toInt, which takes the default first and the raw map value second.
    int primaryColor = ConnectionOverlay.toInt(Color.rgb(32, 32, 32), primaryValue);
    Object secondaryValue = map.get("secondaryColor");
    int secondaryColor = ConnectionOverlay.toInt(Color.rgb(130, 130, 130), secondaryValue);
    Object sheetValue = map.get("sheetColor");
    int sheetColor = ConnectionOverlay.toInt(-1, sheetValue);
    Object confirmValue = map.get("confirmColor");
    int confirmColor = ConnectionOverlay.toInt(Color.rgb(32, 32, 32), confirmValue);
    Object confirmTextValue = map.get("confirmTextColor");
    int confirmTextColor = ConnectionOverlay.toInt(-1, confirmTextValue);
    float cornerRadius = overlay.dp(overlay.style.cornerRadius);
    ConnectionOverlay.ClippedBackgroundLayout clippedBackgroundLayout = new ConnectionOverlay.ClippedBackgroundLayout(mainActivity, sheetColor, cornerRadius);
    clippedBackgroundLayout.setOrientation(1);
    clippedBackgroundLayout.setGravity(1);
    clippedBackgroundLayout.setClipChildren(false);
    clippedBackgroundLayout.setClipToPadding(false);
    Object imagePathValue = map.get("backgroundImagePath");
    String imagePathRaw = ConnectionOverlay.stringOrDefault(imagePathValue, "");
    Object imageSourceValue = map.get("backgroundImageSource");
    String imagePath = imagePathRaw.trim();
    String imageSource = ConnectionOverlay.stringOrDefault(imageSourceValue, "").trim();
    // GIF detection ignores case and surrounding spaces. Only an empty or "file" source is loaded
    // as an animated drawable.
    boolean isGif = imagePath != null && imagePath.trim().toLowerCase().endsWith(".gif");
    GifDrawable gifDrawable = null;
    if (isGif && (imageSource.isEmpty() || "file".equals(imageSource))) {
      gifDrawable = ConnectionOverlay.loadGif(imagePath);
    }
    // If loadGif returns null, control falls into the bitmap branch with the same path, so a GIF
    // that fails to load is still tried as a still image.
    if (gifDrawable != null) {
      clippedBackgroundLayout.gifDrawable = gifDrawable;
      clippedBackgroundLayout.bitmap = null;
      gifDrawable.setCallback(clippedBackgroundLayout.gifCallback);
      gifDrawable.start();
      clippedBackgroundLayout.invalidate();
    } else {
      Object bitmapPathValue = map.get("backgroundImagePath");
      String bitmapPathRaw = ConnectionOverlay.stringOrDefault(bitmapPathValue, "");
      Object bitmapSourceValue = map.get("backgroundImageSource");
      String bitmapSourceRaw = ConnectionOverlay.stringOrDefault(bitmapSourceValue, "");
      String bitmapPath = bitmapPathRaw.trim();
      String bitmapSource = bitmapSourceRaw.trim();
      // No bitmap is loaded for an empty path, an .svg path, or a source other than empty, "file"
      // or "asset". The layout is invalidated either way so it redraws with the current image
      // state.
      if (bitmapPath.isEmpty() || bitmapPath.toLowerCase().endsWith(".svg") || !(bitmapSource.isEmpty() || "file".equals(bitmapSource) || "asset".equals(bitmapSource))) {
        clippedBackgroundLayout.bitmap = null;
      } else {
        // The decode size is the sheet's on-screen size: the narrower of the screen width and
        // maxSheetWidth in pixels, by maxHeight().
        int bitmapWidth = Math.min(mainActivity.getResources().getDisplayMetrics().widthPixels, overlay.dp(overlay.style.maxSheetWidth));
        int bitmapHeight = overlay.maxHeight();
        clippedBackgroundLayout.bitmap = ConnectionOverlay.loadBitmap(bitmapWidth, bitmapHeight, bitmapPath);
      }
      clippedBackgroundLayout.invalidate();
    }
    ConnectionOverlay.OverlayStyle style = overlay.style;
    // availableHeight and requiredHeight are both in pixels. The style values are summed in dp
    // together with totalHeight() and converted once.
    float availableHeight = Math.max(1.0f, overlay.maxHeight());
    float topPadding = style.topPadding;
    float titleHeight = style.titleFontSize * 1.45f;
    float titleBlock = style.titleStateGap + titleHeight;
    float stateHeight = style.stateFontSize * 1.45f;
    float textBlock = titleBlock + stateHeight + style.stateBatteryGap;
    float requiredHeight = Math.max(1.0f, overlay.dp(textBlock + overlay.totalHeight() + topPadding + style.batteryConfirmGap + style.confirmHeight + style.bottomPadding + style.confirmLift));
    // Shrink the sheet content to fit the available height, but not below 72%
    float scale = Math.max(0.72f, Math.min(1.0f, availableHeight / requiredHeight));
    // Padding shrinks with scale. For example, availableHeight 600 and requiredHeight 800 give
    // 0.75. A requiredHeight of 1000 gives 0.6, which is raised to 0.72, and a requiredHeight of
    // 500 gives 1.2, which is capped at 1.0.
    clippedBackgroundLayout.setPadding(overlay.dp(overlay.style.horizontalPadding * scale), overlay.dp(overlay.style.topPadding * scale), overlay.dp(overlay.style.horizontalPadding * scale), overlay.dp(overlay.style.bottomPadding * scale));
    // Making the sheet clickable lets it consume taps, so taps inside it do not reach the root's
    // hide listener.
    clippedBackgroundLayout.setClickable(true);
    LinearLayout rootLayout = new LinearLayout(mainActivity);
    rootLayout.setOrientation(1);
    rootLayout.setGravity(81);
    rootLayout.setClipChildren(false);
    rootLayout.setClipToPadding(false);
    // The scrim is drawn only in panel mode. In overlay mode the root background is color 0, which
    // is fully transparent.
    rootLayout.setBackgroundColor(this.overlayMode ? 0 : ConnectionOverlay.withAlpha(-16777216, overlay.style.foregroundScrimOpacity));
    rootLayout.setClickable(true);
    // Tapping the root outside the sheet hides the sheet through MultiClickListener mode 0.
    rootLayout.setOnClickListener(new MultiClickListener(0, overlay));
    int sheetWidth = Math.min(mainActivity.getResources().getDisplayMetrics().widthPixels, overlay.dp(overlay.style.maxSheetWidth));
    // The sheet always gets the full maxHeight(), and everything below is laid out inside that
    // fixed height.
    rootLayout.addView(clippedBackgroundLayout, new LinearLayout.LayoutParams(sheetWidth, overlay.maxHeight()));
    int navigationBarHeight = 0;
    // In overlay mode a spacer of the system navigation_bar_height, filled with sheetColor, goes
    // below the sheet. If the resource is not found, the height stays 0 and no spacer is added.
    if (this.overlayMode) {
      int barHeightId = mainActivity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
      if (barHeightId > 0) {
        navigationBarHeight = mainActivity.getResources().getDimensionPixelSize(barHeightId);
      }
    }
    if (navigationBarHeight > 0) {
      View navigationBarSpacer = new View(mainActivity);
      navigationBarSpacer.setBackgroundColor(sheetColor);
      rootLayout.addView(navigationBarSpacer, new LinearLayout.LayoutParams(sheetWidth, navigationBarHeight));
    }
    FrameLayout contentFrame = new FrameLayout(mainActivity);
    contentFrame.setClipChildren(false);
    contentFrame.setClipToPadding(false);
    clippedBackgroundLayout.addView(contentFrame, new LinearLayout.LayoutParams(-1, -1));
    // contentHeight is the sheet's inner height after the scaled top and bottom padding. It is at
    // least 1, so the ratios below never start from zero.
    int contentHeight = Math.max(1, overlay.maxHeight() - overlay.dp(overlay.style.topPadding * scale) - overlay.dp(overlay.style.bottomPadding * scale));
    int confirmHeight = overlay.dp(overlay.style.confirmHeight * scale);
    int confirmLift = overlay.dp(overlay.style.confirmLift * scale);
    // The confirm button aims to be centered at 80% of contentHeight, but it cannot sit lower than
    // the bottom minus its height and lift, with the lift capped at 45% of contentHeight. For
    // example, with contentHeight 500, confirmHeight 48 and lift 30, the space above is 422 and
    // the target is 400-24=376, so confirmTop is 376.
    int spaceAboveConfirm = Math.max(0, contentHeight - confirmHeight - Math.min(confirmLift, Math.round(contentHeight * 0.45f)));
    int confirmTop = Math.max(0, Math.min(spaceAboveConfirm, Math.round(contentHeight * 0.80f - confirmHeight / 2.0f)));
    // upperHeight is the band above the confirm button, less the battery-to-confirm gap, that is
    // left for the text block and the battery row.
    int upperHeight = Math.max(1, confirmTop - overlay.dp(overlay.style.batteryConfirmGap * scale));
    ConnectionOverlay.OverlayStyle currentStyle = overlay.style;
    float titleBlockHeight = currentStyle.titleFontSize * 1.45f + currentStyle.titleStateGap;
    int textHeight = Math.max(1, overlay.dp((currentStyle.stateFontSize * 1.45f + titleBlockHeight) * scale));
    int textGap = Math.max(0, overlay.dp(overlay.style.stateBatteryGap * scale));
    int batteryHeight = Math.max(1, overlay.dp(overlay.totalHeight() * scale));
    // fitScale shrinks the text, the gap and the battery row together when they exceed
    // upperHeight. For example, upperHeight 300 with 120, 20 and 200 gives about 0.882 and rounded
    // heights of 106, 18 and 176, which total 300.
    float fitScale = Math.min(1.0f, (float) upperHeight / Math.max(1, textHeight + textGap + batteryHeight));
    // contentScale combines fitScale with scale, so the fonts and margins inside the block shrink
    // by the same factor as their boxes.
    float contentScale = Math.max(0.0f, fitScale) * scale;
    int scaledTextHeight = Math.max(0, Math.round(textHeight * fitScale));
    int scaledGap = Math.max(0, Math.round(textGap * fitScale));
    int scaledBatteryHeight = Math.max(0, Math.round(batteryHeight * fitScale));
    int usedHeight = scaledTextHeight + scaledGap + scaledBatteryHeight;
    // Rounding may overflow: take the excess from the gap, then the battery row, then the text
    if (usedHeight > upperHeight) {
      // For example, upperHeight 100 with 51, 1 and 51 gives fitScale of about 0.971, which rounds
      // to 50, 1 and 50. That totals 101, so the single excess pixel removes the gap.
      int overflow = usedHeight - upperHeight;
      int gapCut = Math.min(scaledGap, overflow);
      int newGap = scaledGap - gapCut;
      int restOverflow = overflow - gapCut;
      int batteryCut = Math.min(scaledBatteryHeight, restOverflow);
      int newBatteryHeight = scaledBatteryHeight - batteryCut;
      int textCut = restOverflow - batteryCut;
      scaledBatteryHeight = newBatteryHeight;
      scaledGap = newGap;
      scaledTextHeight = Math.max(0, scaledTextHeight - textCut);
    }
    int freeHeight = Math.max(upperHeight - (scaledTextHeight + scaledGap + scaledBatteryHeight), 0);
    // The block is centered on the contentHeight midline, but it is pushed up if needed so that it
    // ends within upperHeight. For example, contentHeight 500 with a 300 block wants a top of 100,
    // but a freeHeight of 0 puts it at 0.
    int contentTop = Math.max(0, Math.min(freeHeight, Math.round((contentHeight * 0.50f) - ((scaledTextHeight + scaledGap + scaledBatteryHeight) / 2.0f))));
    LinearLayout textColumn = new LinearLayout(mainActivity);
    textColumn.setOrientation(1);
    textColumn.setGravity(17);
    textColumn.setClipChildren(true);
    textColumn.setClipToPadding(true);
    // The title and state fonts use contentScale, and the title is forced onto one line.
    TextView titleView = overlay.createLabel(ConnectionOverlay.stringOrDefault(map.get("deviceName"), "GarneMex"), primaryColor, overlay.style.titleFontSize * contentScale, true);
    titleView.setGravity(17);
    titleView.setSingleLine(true);
    textColumn.addView(titleView, new LinearLayout.LayoutParams(-1, -2));
    TextView stateView = overlay.createLabel(ConnectionOverlay.stringOrDefault(map.get("connectionState"), ""), secondaryColor, overlay.style.stateFontSize * contentScale, false);
    stateView.setGravity(17);
    LinearLayout.LayoutParams stateParams = new LinearLayout.LayoutParams(-1, -2);
    stateParams.topMargin = overlay.dp(overlay.style.titleStateGap * contentScale);
    textColumn.addView(stateView, stateParams);
    // The text column gets exactly scaledTextHeight and clips its children, so text that does not
    // fit is cut off instead of pushing the battery row down.
    FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(-1, scaledTextHeight, 49);
    textParams.topMargin = contentTop;
    contentFrame.addView(textColumn, textParams);
    LinearLayout batteryRow = new LinearLayout(mainActivity);
    batteryRow.setOrientation(0);
    batteryRow.setGravity(17);
    batteryRow.setClipChildren(true);
    batteryRow.setClipToPadding(true);
    Object batteries = map.get("batteries");
    ArrayList<ConnectionOverlay.OverlayItem> items = new ArrayList<>();
    if (batteries instanceof List) {
      // Entries that are not maps are skipped. Missing fields get defaults, and isCache is true
      // only for a Boolean true value.
      for (Object entry : (List) batteries) {
        if (entry instanceof Map) {
          Map itemMap = (Map) entry;
          items.add(new ConnectionOverlay.OverlayItem(ConnectionOverlay.OverlayItem.stringOrDefault(itemMap.get("label"), ""), ConnectionOverlay.OverlayItem.stringOrDefault(itemMap.get("value"), "--"), Boolean.TRUE.equals(itemMap.get("isCache")), ConnectionOverlay.OverlayItem.stringOrDefault(itemMap.get("type"), "charge"), ConnectionOverlay.OverlayItem.stringOrDefault(itemMap.get("imagePath"), ""), ConnectionOverlay.OverlayItem.stringOrDefault(itemMap.get("imageSource"), "asset")));
        }
      }
    }
    // An empty or missing list still shows one placeholder item with the value "--", which then
    // takes the single-item layout.
    if (items.isEmpty()) {
      items.add(new ConnectionOverlay.OverlayItem("", "--", false, "charge", "", "asset"));
    }
    ConnectionOverlay.OverlayItem leftItem = ConnectionOverlay.findItemByKind("left", items);
    ConnectionOverlay.OverlayItem rightItem = ConnectionOverlay.findItemByKind("right", items);
    ConnectionOverlay.OverlayItem chargeItem = ConnectionOverlay.findItemByKind("charge", items);
    // When the lookups for "left", "right" and "charge" all return an item, exactly those three
    // are shown in that order with equal weight, and any other items are left out.
    if (leftItem != null && rightItem != null && chargeItem != null) {
      batteryRow.addView(overlay.buildItemView(leftItem, primaryColor, secondaryColor, contentScale), new LinearLayout.LayoutParams(0, -2, 1.0f));
      batteryRow.addView(overlay.buildItemView(rightItem, primaryColor, secondaryColor, contentScale), new LinearLayout.LayoutParams(0, -2, 1.0f));
      batteryRow.addView(overlay.buildItemView(chargeItem, primaryColor, secondaryColor, contentScale), new LinearLayout.LayoutParams(0, -2, 1.0f));
    } else if (items.size() == 1) {
      FrameLayout singleItemFrame = new FrameLayout(mainActivity);
      singleItemFrame.setClipChildren(false);
      singleItemFrame.setClipToPadding(false);
      View itemView = overlay.buildItemView(items.get(0), primaryColor, secondaryColor, contentScale);
      int itemSheetWidth = Math.min(mainActivity.getResources().getDisplayMetrics().widthPixels, overlay.dp(overlay.style.maxSheetWidth));
      singleItemFrame.addView(itemView, new FrameLayout.LayoutParams(Math.max(1, Math.max(1, itemSheetWidth - overlay.dp(overlay.style.horizontalPadding * 2.0f)) / 2), -2, 17));
      batteryRow.addView(singleItemFrame, new LinearLayout.LayoutParams(-1, -2));
    } else {
      // Otherwise every item gets an equal share of the row, in list order.
      for (ConnectionOverlay.OverlayItem item : items) {
        batteryRow.addView(overlay.buildItemView(item, primaryColor, secondaryColor, contentScale), new LinearLayout.LayoutParams(0, -2, 1.0f));
      }
    }
    FrameLayout.LayoutParams batteryParams = new FrameLayout.LayoutParams(-1, scaledBatteryHeight, 49);
    // The battery row starts right after the text block and the gap, using the heights after any
    // overflow trimming.
    batteryParams.topMargin = contentTop + scaledTextHeight + scaledGap;
    contentFrame.addView(batteryRow, batteryParams);
    // The confirm label uses scale only, matching confirmHeight, which fitScale does not touch.
    TextView confirmView = overlay.createLabel(ConnectionOverlay.stringOrDefault(map.get("confirmText"), "OK"), confirmTextColor, overlay.style.confirmFontSize * scale, true);
    confirmView.setGravity(17);
    GradientDrawable confirmBackground = new GradientDrawable();
    confirmBackground.setColor(confirmColor);
    // A corner radius of half the height gives the button rounded pill ends.
    confirmBackground.setCornerRadius(confirmHeight / 2.0f);
    confirmView.setBackground(confirmBackground);
    // ActionClickListener mode 0 disables the button and hides the sheet.
    confirmView.setOnClickListener(new ActionClickListener(0, overlay));
    FrameLayout.LayoutParams confirmParams = new FrameLayout.LayoutParams(-1, confirmHeight, 49);
    confirmParams.topMargin = confirmTop;
    confirmParams.leftMargin = overlay.dp(overlay.style.confirmHorizontalInset * scale);
    confirmParams.rightMargin = overlay.dp(overlay.style.confirmHorizontalInset * scale);
    contentFrame.addView(confirmView, confirmParams);
    View currentLayout = overlay.overlayLayout;
    // A sheet already showing in the same mode is updated in place: the window and its
    // layoutParams stay, and only the content is swapped. This path is taken for any request, not
    // only for updateOnly.
    if (currentLayout != null
      && overlay.showing
      && !overlay.hiding
      && overlay.layoutParams != null
      && overlay.enabled == this.overlayMode) {
      // Any running animation is cancelled and alpha and translation are reset, so the reused
      // layout shows fully visible at rest.
      currentLayout.animate().cancel();
      currentLayout.setAlpha(1.0f);
      currentLayout.setTranslationY(0.0f);
      overlay.overlayLayout.setOrientation(rootLayout.getOrientation());
      overlay.overlayLayout.setGravity(81);
      overlay.overlayLayout.setClipChildren(false);
      overlay.overlayLayout.setClipToPadding(false);
      overlay.overlayLayout.setBackground(rootLayout.getBackground());
      overlay.overlayLayout.removeAllViews();
      // Each child is detached from rootLayout before it is added, because an Android view can
      // have only one parent. rootLayout itself is then dropped.
      while (rootLayout.getChildCount() > 0) {
        View childAt = rootLayout.getChildAt(0);
        rootLayout.removeViewAt(0);
        overlay.overlayLayout.addView(childAt);
      }
      overlay.overlayLayout.requestLayout();
      overlay.overlayLayout.invalidate();
      overlay.finish(true);
      return;
    }
    // Otherwise any existing overlay is removed, and rootLayout becomes the overlay's layout in a
    // new window.
    overlay.removeOverlay();
    overlay.overlayLayout = rootLayout;
    int navigationBarOffset = 0;
    int offsetId = this.overlayMode ? mainActivity.getResources().getIdentifier("navigation_bar_height", "dimen", "android") : 0;
    if (offsetId > 0) {
      navigationBarOffset = mainActivity.getResources().getDimensionPixelSize(offsetId);
    }
    // Overlay mode and panel mode use different window types. Only the panel takes the activity's
    // decor-view window token, which is set just below.
    overlay.layoutParams = new WindowManager.LayoutParams(-1, -1, this.overlayMode ? 2038 : 1000, 520, -3);
    if (!this.overlayMode && mainActivity.getWindow() != null) {
      overlay.layoutParams.token = mainActivity.getWindow().getDecorView().getWindowToken();
    }
    overlay.layoutParams.gravity = 80;
    overlay.layoutParams.x = 0;
    // In overlay mode the window's y is set to minus the navigation bar height, looked up in the
    // same way as the spacer above.
    overlay.layoutParams.y = this.overlayMode ? -navigationBarOffset : 0;
    // The layout starts transparent and shifted by enterTranslation dp. The SwitchTask posted
    // after addView runs later on the view's queue, not inside this call.
    overlay.overlayLayout.setAlpha(0.0f);
    overlay.overlayLayout.setTranslationY(overlay.dp(overlay.style.enterTranslation));
    overlay.hiding = false;
    try {
      overlay.windowManager.addView(overlay.overlayLayout, overlay.layoutParams);
      // showing and enabled are set only after addView succeeds, so the in-place check above
      // matches this window on the next request.
      overlay.showing = true;
      overlay.enabled = this.overlayMode;
      Log.d("GarneMexOverlay", this.overlayMode ? "connection overlay native window added" : "connection native app panel added");
      overlay.overlayLayout.post(new SwitchTask(2, overlay));
      return;
    } catch (RuntimeException e) {
      overlay.removeOverlay();
      overlay.layoutParams = null;
      overlay.showing = false;
      Log.w("GarneMexOverlay", "show connection overlay failed", e);
      overlay.finish(false);
    }
    overlay.finish(false);
  }
}
