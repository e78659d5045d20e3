/*
 * Holds a target, two int values and a type code. Type 0 treats the target as a BluetoothDevice
 * and the listener as an IBluetoothCallback, calling BtEventCallbackHelper.b. Every other type
 * treats them as a BluetoothGatt and an OnBtBleListener, calling BtBleCallbackManager.d. Both
 * params are passed through unchanged in the same order.
 */
package com.jieli.jl_bt_ota.tool.callback;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.jieli.jl_bt_ota.interfaces.bt.IBluetoothCallback;
import com.jieli.jl_bt_ota.interfaces.bt.OnBtBleListener;
import com.jieli.jl_bt_ota.tool.ble.BtBleCallbackManager;

/**
 * Dispatches two int values for a device or GATT target; the type selects the target callback.
 */
public final class BtGattEventHandler implements BaseCallbackHelper.ICallbackHandler {
    public final int type;

    public final Object target;

    public final int param1;

    public final int param2;

    public BtGattEventHandler(Object target, int param1, int param2, int type) {
        this.type = type;
        this.target = target;
        this.param1 = param1;
        this.param2 = param2;
    }

    @Override
    public final void onHandle(Object callback) {
        switch (this.type) {
            case 0:
                BtEventCallbackHelper.b(
                        (BluetoothDevice) this.target, this.param1, this.param2, (IBluetoothCallback) callback);
                return;
            default:
                BtBleCallbackManager.d(
                        (BluetoothGatt) this.target, this.param1, this.param2, (OnBtBleListener) callback);
        }
    }
}
