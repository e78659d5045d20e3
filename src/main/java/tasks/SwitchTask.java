package tasks;

import android.view.View;
import android.view.animation.DecelerateInterpolator;

import app.garnemex.overlay.ConnectionOverlay;
import app.garnemex.overlay.OverlayModeTask;

/**
 * Posted once a window is added; kind 2 plays the connection sheet's enter animation (fade in and
 * slide up from the style's enter offset), then ends the show with OverlayModeTask mode 1.
 */
public final class SwitchTask implements Runnable {
  public final int kind;
  public final Object target;

  public SwitchTask(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void run() {
    // Only kind 2 has work here; any other kind does nothing.
    if (kind != 2) {
      return;
    }
    // For kind 2 the target must be a ConnectionOverlay, or this cast throws.
    ConnectionOverlay overlay = (ConnectionOverlay) target;
    View view = overlay.overlayLayout;
    // The sheet may have been hidden before the animation could start.
    if (view == null || overlay.hiding) {
      return;
    }
    // A hardware layer keeps the fade and slide cheap to redraw while they run.
    view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    // Animates to full opacity and the resting position, so the start alpha and offset must
    // already be on the view.
    view.animate()
        .alpha(1f)
        .translationY(0f)
        .setDuration(overlay.style.enterDuration)
        .setInterpolator(new DecelerateInterpolator())
        .withEndAction(new OverlayModeTask(overlay, 1))
        .start();
  }
}
