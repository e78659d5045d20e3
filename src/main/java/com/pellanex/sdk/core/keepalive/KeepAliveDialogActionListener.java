/*
 * Routes a dialog button click by actionType: 0 hands the Activity, dialog and button to
 * KeepAliveManager's auto-start jump, and any other value cancels the target as a
 * CancellationSignal.
 */
package com.pellanex.sdk.core.keepalive;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.CancellationSignal;

public final class KeepAliveDialogActionListener implements DialogInterface.OnClickListener {

    public final Object target;
    public final int actionType;

    public KeepAliveDialogActionListener(int actionType, Object target) {
        this.actionType = actionType;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The target's runtime type must match actionType, or the cast below throws
        // ClassCastException.
        switch (actionType) {
            case 0:
                KeepAliveManager.jumpToAutoStartFromDialog((Activity) target, dialog, which);
                return;
            default:
                ((CancellationSignal) target).cancel();
        }
    }
}
