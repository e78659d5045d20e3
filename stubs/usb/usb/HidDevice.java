// Stand-in for a USB HID device on the phone's USB host port (test scope): a UsbDevice with one
// HID interface per report descriptor given, each with an interrupt IN and OUT endpoint, that
// answers what the app sends through Robolectric's USB shadows (HidConnectionShadow): GET_DESCRIPTOR
// of the report descriptor, GET_REPORT (the last report of that id it holds), SET_REPORT and
// interrupt OUT (an output report, answered with an input report carrying the same id and the
// bytes reversed), and interrupt IN (the input reports waiting). Its user's answer to the
// permission dialog is `grantsPermission`.
package usb;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.robolectric.Shadows;

public final class HidDevice {
  /** A vendor-defined collection: usage page 0xFF00, usage 1, 64-byte input and output reports. */
  public static final byte[] VENDOR_DESCRIPTOR = {
      0x06, 0x00, (byte) 0xFF, 0x09, 0x01, (byte) 0xA1, 0x01, 0x15, 0x00, 0x26, (byte) 0xFF, 0x00, 0x75, 0x08,
      (byte) 0x95, 0x40, 0x09, 0x01, (byte) 0x81, 0x02, 0x09, 0x01, (byte) 0x91, 0x02, (byte) 0xC0};
  /** A keyboard collection: usage page 1 (generic desktop), usage 6. */
  public static final byte[] KEYBOARD_DESCRIPTOR = {
      0x05, 0x01, 0x09, 0x06, (byte) 0xA1, 0x01, 0x05, 0x07, 0x19, (byte) 0xE0, 0x29, (byte) 0xE7, 0x75, 0x01,
      (byte) 0x95, 0x08, (byte) 0x81, 0x02, (byte) 0xC0};

  private static final Map<String, HidDevice> ATTACHED = new ConcurrentHashMap<>();

  public final UsbDevice device;
  private final byte[][] descriptors;
  /** Every report the app sent, as [report id, data...]. */
  public final List<byte[]> received = new CopyOnWriteArrayList<>();
  private final BlockingQueue<byte[]> inputReports = new LinkedBlockingQueue<>();
  private final Map<Integer, byte[]> reports = new ConcurrentHashMap<>();
  public volatile boolean grantsPermission = true;

  public HidDevice(String name, int vendorId, int productId, byte[]... descriptors) {
    this.descriptors = descriptors;
    UsbInterface[] interfaces = new UsbInterface[descriptors.length];
    for (int i = 0; i < descriptors.length; i++) {
      interfaces[i] = new UsbInterface(i, 0, "hid" + i, UsbConstants.USB_CLASS_HID, 0, 0);
      interfaces[i].setEndpoints(new UsbEndpoint[] {
          new UsbEndpoint(0x81 + 2 * i, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
          new UsbEndpoint(0x02 + 2 * i, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
    }
    UsbConfiguration configuration = new UsbConfiguration(1, "hid", 0x80, 50);
    configuration.setInterfaces(interfaces);
    device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Acme", "Acme HID", "1.0",
        new UsbConfiguration[] {configuration}, "SN1", false, false, false, false, false)
        .build(new android.hardware.usb.IUsbSerialReader.Stub() {
          @Override
          public String getSerial(String packageName) {
            return "SN1";
          }
        });
  }

  static HidDevice of(UsbDevice device) {
    return ATTACHED.get(device.getDeviceName());
  }

  /** Plugs the device in: it shows in the device list and the system's attach broadcast is sent. */
  public HidDevice attach(Context context) {
    ATTACHED.put(device.getDeviceName(), this);
    Shadows.shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, false);
    context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    return this;
  }

  public void detach(Context context) {
    ATTACHED.remove(device.getDeviceName());
    Shadows.shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
    context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
  }

  /** Sets a report that GET_REPORT reads, and, for an input report, queues it on the IN endpoint. */
  public void report(int reportId, boolean input, byte... data) {
    byte[] report = new byte[data.length + 1];
    report[0] = (byte) reportId;
    System.arraycopy(data, 0, report, 1, data.length);
    reports.put(reportId, report);
    if (input) inputReports.add(report);
  }

  int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
    if (requestType == 0x81 && request == 0x06 && value == 0x2200) {
      if (index < 0 || index >= descriptors.length) return -1;
      int n = Math.min(length, descriptors[index].length);
      System.arraycopy(descriptors[index], 0, buffer, 0, n);
      return n;
    }
    if (requestType == 0xA1 && request == 0x01) {
      byte[] report = reports.get(value & 0xFF);
      if (report == null) return -1;
      int n = Math.min(length, report.length);
      System.arraycopy(report, 0, buffer, 0, n);
      return n;
    }
    if (requestType == 0x21 && request == 0x09 && (value >> 8) == 0x02) {
      output(Arrays.copyOf(buffer, length));
      return length;
    }
    return -1;
  }

  int interrupt(UsbEndpoint endpoint, byte[] buffer, int length, int timeoutMs) {
    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
      output(Arrays.copyOf(buffer, length));
      return length;
    }
    try {
      // A timeout of 0 polls once and fails at once with an empty queue, whereas Android's
      // bulkTransfer treats 0 as waiting without limit.
      byte[] report = inputReports.poll(timeoutMs, TimeUnit.MILLISECONDS);
      if (report == null) return -1;
      int n = Math.min(length, report.length);
      System.arraycopy(report, 0, buffer, 0, n);
      return n;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return -1;
    }
  }

  private void output(byte[] report) {
    received.add(report);
    if (report.length == 0) return;
    byte[] answer = new byte[report.length];
    answer[0] = report[0];
    for (int i = 1; i < report.length; i++) answer[i] = report[report.length - i];
    reports.put(answer[0] & 0xFF, answer);
    inputReports.add(answer);
  }
}
