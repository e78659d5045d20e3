/*
 * Serves two roles, picked by how it is used. As a CallbackHandler it applies a state to a
 * SideSheetBehavior held as the target, running a StateRunnable either immediately or after the
 * sheet's pending layout. As a callback handler it treats the target as a BluetoothDevice and
 * sends the state as a status to one listener chosen by the type code. The same target field is
 * cast differently in each path, so one instance fits only one of them.
 */
package com.jieli.jl_bt_ota.tool.callback;

import action.CallbackHandler;

import android.bluetooth.BluetoothDevice;
import android.view.View;

import com.google.android.material.sidesheet.SideSheetBehavior;
import com.jieli.jl_bt_ota.interfaces.bt.IBluetoothCallback;
import com.jieli.jl_bt_ota.interfaces.bt.OnBtBleListener;
import com.jieli.jl_bt_ota.tool.ble.BtBleCallbackManager;

import widget.StateRunnable;

/**
 * Applies a side sheet state, or dispatches a device status; the type selects the callback.
 */
public final class SideSheetStateHandler implements BaseCallbackHelper.ICallbackHandler, CallbackHandler {
    public final int type;

    public final Object target;

    public final int state;

    public SideSheetStateHandler(Object target, int state, int type) {
        this.type = type;
        this.target = target;
        this.state = state;
    }

    @Override
    public boolean applyState(View view) {
        View sheet;
        final SideSheetBehavior behavior = (SideSheetBehavior) this.target;
        final int newState = this.state;
        // Dragging and settling may not be set externally.
        if (newState == 1 || newState == 2) {
            // For example, state 2 produces the message "STATE_SETTLING should not be set
            // externally."
            throw new IllegalArgumentException(
                    "STATE_" + (newState == 1 ? "DRAGGING" : "SETTLING")
                            + " should not be set externally.");
        }
        // The order of the checks matters: p is checked before p.get() is called. When there is no
        // view, s receives the new state and nothing is posted.
        if (behavior.p == null || behavior.p.get() == null) {
            // No view yet; update the state directly
            behavior.s(newState);
            return true;
        }
        sheet = (View) behavior.p.get();
        // Run after a pending layout if there is one, otherwise right away.
        final StateRunnable settleRunnable = new StateRunnable(behavior, newState, 2);
        boolean alreadyAwaitingLayout =
                sheet.getParent() != null && sheet.getParent().isLayoutRequested();
        // The runnable is posted only when the parent has a layout pending and the sheet is
        // attached to a window. Otherwise it runs before this method returns, and either path then
        // returns true.
        if (alreadyAwaitingLayout && sheet.isAttachedToWindow()) {
            sheet.post(settleRunnable);
        } else {
            settleRunnable.run();
        }
        return true;
    }

    @Override
    public void onHandle(Object callback) {
        switch (this.type) {
            case 0:
                IBluetoothCallback bluetoothCallback = (IBluetoothCallback) callback;
                // Type 0 hands the device and state to BtEventCallbackHelper.k; every other type
                // goes to BtBleCallbackManager.b with an OnBtBleListener.
                BtEventCallbackHelper.k((BluetoothDevice) this.target, this.state, bluetoothCallback);
                return;
            default:
                OnBtBleListener onBtBleListener = (OnBtBleListener) callback;
                BtBleCallbackManager.b((BluetoothDevice) this.target, this.state, onBtBleListener);
        }
    }
}
