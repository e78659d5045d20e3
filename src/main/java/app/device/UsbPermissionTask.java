/*
 * Runs once a USB permission request has settled. It answers the Flutter Result only if the host
 * still holds that same Result as pending, clears the host's pending state, and then replies with
 * the opened HID interface or a permission error.
 */
package app.device;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import io.flutter.plugin.common.MethodChannel.Result;

public final class UsbPermissionTask implements Runnable {
    public final UsbDevice device;
    public final Result callback;
    public final String key;
    public final Integer extra;
    public final UsbHidPlugin host;

    public UsbPermissionTask(UsbHidPlugin host, Result result, UsbDevice device, String key, Integer extra) {
        this.host = host;
        this.callback = result;
        this.device = device;
        this.key = key;
        this.extra = extra;
    }

    @Override
    public final void run() {
        Result result = this.host.getPendingResult();
        Result expected = this.callback;
        // A stale task returns without replying, so a Result that is no longer pending is never
        // answered.
        if (result != expected) {
            return;
        }
        // All pending fields are cleared before replying, so a second run of this task fails the
        // identity check above.
        this.host.setPendingResult(null);
        this.host.setPendingDevicePath(null);
        this.host.setPendingUsagePage(null);
        this.host.setPendingDevice(null);
        UsbManager usbManager = this.host.getUsbManager();
        if (usbManager != null) {
            if (usbManager.hasPermission(this.device)) {
                expected.success(this.host.openHidInterface(this.device, this.key, this.extra));
                return;
            }
        }
        // A null UsbManager is also reported as a denial.
        expected.error("PERMISSION_DENIED", "USB permission denied by user", null);
    }
}
