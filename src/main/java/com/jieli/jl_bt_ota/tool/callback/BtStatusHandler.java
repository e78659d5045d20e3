/*
 * Holds two boolean flags and a type code and forwards both flags unchanged to one listener. Type
 * 0 sends them to the assistant manager's adapter status notification; any other type sends them
 * to BtEventCallbackHelper.f with an IBluetoothCallback.
 */
package com.jieli.jl_bt_ota.tool.callback;

import com.jieli.jl_bt_ota.interfaces.bt.IBluetoothCallback;
import com.jieli.jl_bt_ota.interfaces.bt.OnBtAssistantCallback;

/**
 * Dispatches a pair of boolean status flags; the type selects the target callback.
 */
public final class BtStatusHandler implements BaseCallbackHelper.ICallbackHandler {
    public final int type;

    public final boolean adapterOn;

    public final boolean discovering;

    public BtStatusHandler(boolean adapterOn, boolean discovering, int type) {
        this.type = type;
        this.adapterOn = adapterOn;
        this.discovering = discovering;
    }

    @Override
    public final void onHandle(Object callback) {
        switch (this.type) {
            case 0:
                OnBtAssistantCallback listener = (OnBtAssistantCallback) callback;
                // The assistant manager builds this handler with type 0, so the second flag
                // reaches onAdapterStatus as isSupportBle.
                BtAssistantCallbackManager.notifyAdapterStatus(this.adapterOn, this.discovering, listener);
                return;
            default:
                IBluetoothCallback iBluetoothCallback = (IBluetoothCallback) callback;
                BtEventCallbackHelper.f(this.adapterOn, this.discovering, iBluetoothCallback);
        }
    }
}
