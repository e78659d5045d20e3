/*
 * Routes a dialog button click by actionType: 0 passes the Activity, dialog and button to
 * KeepAliveManager's battery-optimization request, and any other value cancels the target as a
 * CancellationSignal.
 */
package com.pellanex.sdk.core.keepalive;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.CancellationSignal;

public final class KeepAliveDialogClickListener implements DialogInterface.OnClickListener {

    public final Object target;
    public final int actionType;

    public KeepAliveDialogClickListener(int actionType, Object target) {
        this.actionType = actionType;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The cast below assumes target matches actionType; a mismatch throws ClassCastException.
        switch (actionType) {
            case 0:
                KeepAliveManager.requestIgnoreBatteryOptimizationsFromDialog((Activity) target, dialog, which);
                return;
            default:
                ((CancellationSignal) target).cancel();
        }
    }
}
