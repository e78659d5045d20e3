/*
 * Carries a device, a status and a type code, and in onHandle sends them to one listener through a
 * static helper chosen by the type. Types 0 and 1 go to the assistant manager's A2DP and
 * connection notifications, type 2 goes to BtEventCallbackHelper.g, and any other value goes to
 * BtEventCallbackHelper.e. The class implements the raw ICallbackHandler, so each branch casts the
 * Object it receives to the listener type it expects.
 */
package com.jieli.jl_bt_ota.tool.callback;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_bt_ota.interfaces.bt.IBluetoothCallback;
import com.jieli.jl_bt_ota.interfaces.bt.OnBtAssistantCallback;

/**
 * Dispatches a device event with a status value; the type selects the target callback.
 */
public final class BtDeviceEventHandler implements BaseCallbackHelper.ICallbackHandler {
    public final int type;

    public final BluetoothDevice device;

    public final int status;

    public BtDeviceEventHandler(BluetoothDevice device, int status, int type) {
        this.type = type;
        this.device = device;
        this.status = status;
    }

    @Override
    public final void onHandle(Object callback) {
        switch (this.type) {
            case 0:
                OnBtAssistantCallback listener = (OnBtAssistantCallback) callback;
                BtAssistantCallbackManager.notifyA2dpStatus(this.device, this.status, listener);
                return;
            case 1:
                OnBtAssistantCallback capturedListener = (OnBtAssistantCallback) callback;
                BtAssistantCallbackManager.notifyBtDeviceConnection(this.device, this.status, capturedListener);
                return;
            case 2:
                IBluetoothCallback capturedListener2 = (IBluetoothCallback) callback;
                BtEventCallbackHelper.g(this.device, this.status, capturedListener2);
                return;
            default:
                // Any type other than 0, 1 or 2 ends here, and a listener that is not an
                // IBluetoothCallback throws ClassCastException.
                IBluetoothCallback iBluetoothCallback = (IBluetoothCallback) callback;
                BtEventCallbackHelper.e(this.device, this.status, iBluetoothCallback);
        }
    }
}
