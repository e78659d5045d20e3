package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.DartSide.args;

import android.content.Context;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.DartSide;
import usb.HidDevice;

/** The USB HID plugin's jobs through its channels, with the HID device stand-in on the USB port. */
@RunWith(RobolectricTestRunner.class)
public class UsbHidTest {
  private static final String METHODS = "com.rose.rose_usb_hid/methods";

  @Test
  public void devicesAreListedConnectedWrittenAndRead() throws Exception {
    try (DartSide dart = new DartSide()) {
      Context context = dart.activity.get();
      // Listen before attaching so the attached event is not missed.
      List<Object> hotplug = dart.listen("com.rose.rose_usb_hid/hotplug");
      // Two interfaces: 0 with the keyboard descriptor, 1 with the vendor one.
      HidDevice hid = new HidDevice("/dev/bus/usb/001/002", 0x1234, 0x5678, HidDevice.KEYBOARD_DESCRIPTOR,
          HidDevice.VENDOR_DESCRIPTOR).attach(context);
      DartSide.pump(2000, () -> !hotplug.isEmpty());
      assertEquals(Map.of("kind", "attached"), hotplug.get(0));
      // Without vendorId the call is refused as INVALID_ARGS. An unknown productId gives
      // DEVICE_NOT_FOUND. Index 1 holds the error code.
      assertEquals("INVALID_ARGS", dart.callOn(METHODS, "connect", args("productId", 0x5678))[1]);
      assertEquals("DEVICE_NOT_FOUND", dart.callOn(METHODS, "connect", args("vendorId", 0x1234, "productId", 1))[1]);

      // The user allows the app to use the device when asked.
      assertEquals(true, dart.callOn(METHODS, "connect", args("vendorId", 0x1234, "productId", 0x5678))[1]);
      assertEquals(true, dart.callOn(METHODS, "isConnected", null)[1]);
      // One entry a device: its best-ranked interface (vendor pages first), or the one on an allowed usage page.
      List<?> devices = (List<?>) dart.callOn(METHODS, "getDevices", args("allowedVendorIds", List.of(0x1234)))[1];
      Map<?, ?> best = (Map<?, ?>) devices.get(0);
      assertEquals(1, devices.size());
      assertEquals(Arrays.asList("/dev/bus/usb/001/002#interface=1", 0xFF00, 1),
          Arrays.asList(best.get("devicePath"), best.get("usagePage"), best.get("usage")));
      // Usage page 1 (Generic Desktop) with usage 6 (Keyboard) selects interface 0 instead.
      Map<?, ?> keyboard = (Map<?, ?>) ((List<?>) dart.callOn(METHODS, "getDevices", args("allowedUsagePages", List.of(1)))[1]).get(0);
      assertEquals(Arrays.asList("/dev/bus/usb/001/002#interface=0", 1, 6),
          Arrays.asList(keyboard.get("devicePath"), keyboard.get("usagePage"), keyboard.get("usage")));

      // Data written goes out as an output report; the device's answer comes back on the data channel.
      List<Object> data = dart.listen("com.rose.rose_usb_hid/data");
      // The bytes reach the device unchanged. Data-channel events arrive as lists of ints, not
      // byte arrays.
      assertEquals("success", dart.callOn(METHODS, "sendData", args("data", new byte[] {2, 1, 2, 3}))[0]);
      DartSide.pump(3000, () -> !data.isEmpty());
      assertTrue(Arrays.equals(new byte[] {2, 1, 2, 3}, hid.received.get(0)));
      assertEquals(Arrays.asList(2, 3, 2, 1), data.get(0));
      // The report comes back as its id followed by its bytes, with no padding to the requested
      // length of 8.
      hid.report(5, false, (byte) 1, (byte) 4);
      assertEquals(Arrays.asList(5, 1, 4),
          dart.callOn(METHODS, "getReport", args("reportId", 5, "reportKind", "feature", "length", 8))[1]);
      // Reading an output report is refused as INVALID_ARGS.
      assertEquals("INVALID_ARGS", dart.callOn(METHODS, "getReport", args("reportId", 5, "reportKind", "output"))[1]);

      // Disconnect before detaching, so the second hotplug event is the detach alone.
      dart.callOn(METHODS, "disconnect", null);
      assertEquals(false, dart.callOn(METHODS, "isConnected", null)[1]);
      hid.detach(context);
      DartSide.pump(2000, () -> hotplug.size() == 2);
      assertEquals(Map.of("kind", "detached"), hotplug.get(1));
    }
  }

  @Test
  public void connectAnswersFalseWhenTheUserRefuses() throws Exception {
    try (DartSide dart = new DartSide()) {
      HidDevice hid = new HidDevice("/dev/bus/usb/001/003", 0x1234, 0x9999, HidDevice.VENDOR_DESCRIPTOR);
      // The permission request is answered with a refusal.
      hid.grantsPermission = false;
      hid.attach(dart.activity.get());
      assertEquals(false, dart.callOn(METHODS, "connect", args("vendorId", 0x1234, "productId", 0x9999))[1]);
      // Asked again, the user refuses again; the first answer is not sent a second time.
      assertEquals(false, dart.callOn(METHODS, "connect", args("vendorId", 0x1234, "productId", 0x9999))[1]);
      assertEquals(false, dart.callOn(METHODS, "isConnected", null)[1]);
      // Nothing is written to a device that was never connected.
      assertEquals(Collections.emptyList(), hid.received);
    }
  }
}
