// Part of the USB HID device stand-in (test scope): Robolectric's shadow of UsbDeviceConnection,
// passing the app's transfers to the HidDevice that the connection was opened on.
package usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class HidConnectionShadow {
  @RealObject private UsbDeviceConnection real;

  private HidDevice device() {
    HidDevice device = HidDevice.of(ReflectionHelpers.<UsbDevice>getField(real, "mDevice"));
    if (device == null) throw new IllegalStateException("no such device attached");
    return device;
  }

  @Implementation
  protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
    return HidDevice.of(ReflectionHelpers.<UsbDevice>getField(real, "mDevice")) != null;
  }

  @Implementation
  protected boolean releaseInterface(UsbInterface usbInterface) {
    return true;
  }

  /**
   * An empty body here, while Android's close releases the device connection.
   */
  @Implementation
  protected void close() {
  }

  /**
   * The timeout is ignored here, while Android gives up the transfer once it runs out.
   */
  @Implementation
  protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
    return device().control(requestType, request, value, index, buffer, length);
  }

  @Implementation
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
    return device().interrupt(endpoint, buffer, length, timeout);
  }
}
