/*
 * Holds a device and a type code and passes the device to one listener. With type 0 the listener
 * is cast to IBluetoothCallback for BtEventCallbackHelper.i; with every other type it is cast to
 * OnBtBleListener for BtBleCallbackManager.q.
 */
package com.jieli.jl_bt_ota.tool.callback;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_bt_ota.interfaces.bt.IBluetoothCallback;
import com.jieli.jl_bt_ota.interfaces.bt.OnBtBleListener;
import com.jieli.jl_bt_ota.tool.ble.BtBleCallbackManager;

/**
 * Dispatches a device-only event; the type selects the target callback.
 */
public final class BtDeviceStateHandler implements BaseCallbackHelper.ICallbackHandler {
    public final int type;

    public final BluetoothDevice device;

    public BtDeviceStateHandler(BluetoothDevice device, int type) {
        this.type = type;
        this.device = device;
    }

    @Override
    public final void onHandle(Object callback) {
        switch (this.type) {
            case 0:
                BtEventCallbackHelper.i(this.device, (IBluetoothCallback) callback);
                return;
            default:
                // For example, types 1 and 5 both land here.
                BtBleCallbackManager.q(this.device, (OnBtBleListener) callback);
        }
    }
}
