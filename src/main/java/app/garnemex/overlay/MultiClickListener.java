package app.garnemex.overlay;

import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.textfield.ClearTextEndIconDelegate;

/**
 * One listener class for three unrelated targets, selected by mode; target must match the mode's
 * cast or onClick throws ClassCastException.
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
      case 1: {
        MaterialDatePicker datePicker = (MaterialDatePicker) target;
        datePicker.V0.setEnabled(datePicker.D().v());
        datePicker.T0.toggle();
        // Flips the picker between the two input modes, 0 and 1.
        int inputMode = 1;
        if (datePicker.I0 == 1) {
          inputMode = 0;
        }
        datePicker.I0 = inputMode;
        datePicker.H(datePicker.T0);
        datePicker.G();
        break;
      }
      default: {
        // The default mode empties the delegate's text field; nothing happens when no field is
        // attached.
        ClearTextEndIconDelegate delegate = (ClearTextEndIconDelegate) target;
        EditText editText = delegate.i;
        if (editText != null) {
          Editable text = editText.getText();
          if (text != null) {
            text.clear();
          }
          delegate.q();
          break;
        }
        break;
      }
    }
  }
}
