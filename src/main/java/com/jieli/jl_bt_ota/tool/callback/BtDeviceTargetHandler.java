/*
 * Holds a target, a status and a type code and forwards them to one listener. The target is kept
 * as Object because its class depends on the type. Types 0 and 1 read it as a BluetoothDevice,
 * going to the assistant HFP notification or to BtEventCallbackHelper.n. Any other type reads it
 * as a BluetoothGatt for BtBleCallbackManager.k.
 */
package com.jieli.jl_bt_ota.tool.callback;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.jieli.jl_bt_ota.interfaces.bt.IBluetoothCallback;
import com.jieli.jl_bt_ota.interfaces.bt.OnBtAssistantCallback;
import com.jieli.jl_bt_ota.interfaces.bt.OnBtBleListener;
import com.jieli.jl_bt_ota.tool.ble.BtBleCallbackManager;

/**
 * Dispatches a status for a device or GATT target; the type selects the target callback.
 */
public final class BtDeviceTargetHandler implements BaseCallbackHelper.ICallbackHandler {
    public final int type;

    public final Object target;

    public final int status;

    public BtDeviceTargetHandler(Object target, int status, int type) {
        this.type = type;
        this.target = target;
        this.status = status;
    }

    @Override
    public final void onHandle(Object callback) {
        switch (this.type) {
            case 0:
                OnBtAssistantCallback listener = (OnBtAssistantCallback) callback;
                BtAssistantCallbackManager.notifyHfpStatus((BluetoothDevice) this.target, this.status, listener);
                return;
            case 1:
                BtEventCallbackHelper.n((BluetoothDevice) this.target, this.status, (IBluetoothCallback) callback);
                return;
            default:
                OnBtBleListener onBtBleListener = (OnBtBleListener) callback;
                // If this type was built with a BluetoothDevice as the target, the cast here fails
                // with ClassCastException.
                BtBleCallbackManager.k((BluetoothGatt) this.target, this.status, onBtBleListener);
                return;
        }
    }
}
