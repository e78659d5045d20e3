// Part of the USB HID device stand-in (test scope): Robolectric's USB manager shadow, with the
// permission dialog answered by the device's user (HidDevice.grantsPermission) and sent back
// through the app's PendingIntent, as the system does.
package usb;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class HidUsbManagerShadow extends ShadowUsbManager {
  /**
   * Answered at once without a dialog, unlike Android; an unattached device is refused.
   */
  @Implementation
  protected void requestPermission(UsbDevice device, PendingIntent intent) {
    HidDevice hid = HidDevice.of(device);
    boolean granted = hid != null && hid.grantsPermission;
    if (granted) grantPermission(device);
    try {
      intent.send(RuntimeEnvironment.getApplication(), 0, new Intent()
          .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    } catch (PendingIntent.CanceledException e) {
      throw new IllegalStateException(e);
    }
  }
}
