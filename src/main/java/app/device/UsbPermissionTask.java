package app.device;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import channel.MethodResult;

public final class UsbPermissionTask implements Runnable {
    public final UsbDevice device;
    public final MethodResult callback;
    public final String key;
    public final Integer extra;
    public final UsbHidPlugin host;

    public UsbPermissionTask(UsbHidPlugin host, MethodResult result, UsbDevice device, String key, Integer extra) {
        this.host = host;
        this.callback = result;
        this.device = device;
        this.key = key;
        this.extra = extra;
    }

    @Override
    public final void run() {
        // Runs only for the request still pending; a stale task whose callback was replaced does
        // nothing.
        MethodResult result = this.host.pendingResult;
        MethodResult expected = this.callback;
        if (result != expected) {
            return;
        }
        // Clears the pending state before answering so a new request can start.
        this.host.pendingResult = null;
        this.host.pendingDevicePath = null;
        this.host.pendingUsagePage = null;
        this.host.pendingDevice = null;
        UsbManager usbManager = this.host.usbManager;
        if (usbManager != null) {
            if (usbManager.hasPermission(this.device)) {
                expected.success(this.host.openHidInterface(this.device, this.key, this.extra));
                return;
            }
        }
        // Also reached when there is no USB manager, so that case is reported as a denial too.
        expected.error("PERMISSION_DENIED", "USB permission denied by user", null);
    }
}
