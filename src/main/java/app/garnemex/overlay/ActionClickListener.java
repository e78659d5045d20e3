package app.garnemex.overlay;

import android.view.View;

import com.google.android.material.textfield.i_2;

/**
 * Mode 0 is the confirm button; other modes forward to the target's u().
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
        // Disabled before hiding so a second tap during the hide animation is ignored.
        view.setEnabled(false);
        connectionOverlay.hide(true);
        break;
      }
      default:
        ((i_2) target).u();
        break;
    }
  }
}
