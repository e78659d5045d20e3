package app.garnemex.overlay;

import android.view.View;

/**
 * Mode 0 hides the connection sheet; target must be its ConnectionOverlay.
 */
public final class MultiClickListener implements View.OnClickListener {
  public final int mode;
  public final Object target;

  public MultiClickListener(int mode, Object target) {
    this.mode = mode;
    this.target = target;
  }

  @Override
  public final void onClick(View view) {
    switch (mode) {
      // Mode 0 is a user dismissal of the overlay.
      case 0: {
        ((ConnectionOverlay) target).hide(true);
        break;
      }
    }
  }
}
