/*
 * Handles taps by mode. Mode 0 treats target as the ConnectionOverlay, disables the tapped view,
 * then calls hide(true).
 */
package app.garnemex.overlay;

import android.view.View;

/**
 * Mode 0 is the confirm button.
 */
public final class ActionClickListener implements View.OnClickListener {
  public final int mode;
  public final Object target;

  public ActionClickListener(int mode, Object target) {
    this.mode = mode;
    this.target = target;
  }

  @Override
  public final void onClick(View view) {
    switch (mode) {
      case 0: {
        ConnectionOverlay connectionOverlay = (ConnectionOverlay) target;
        // Disabling the view first blocks repeated taps from calling hide again.
        view.setEnabled(false);
        connectionOverlay.hide(true);
        break;
      }
    }
  }
}
