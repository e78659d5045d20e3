/*
 * Runnable posted against a ConnectionOverlay. Mode 0 calls hide(false). Any other mode resets the
 * overlay layout's layer type when a layout exists, then calls finish(true).
 */
package app.garnemex.overlay;

import android.view.View;

public final class OverlayModeTask implements Runnable {
  public final int mode;
  public final ConnectionOverlay owner;

  public OverlayModeTask(ConnectionOverlay owner, int mode) {
    this.mode = mode;
    this.owner = owner;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0: {
        owner.hide(false);
        break;
      }
      default: {
        ConnectionOverlay overlay = owner;
        View view = overlay.overlayLayout;
        if (view != null) {
          view.setLayerType(0, null);
        }
        overlay.finish(true);
        break;
      }
    }
  }
}
