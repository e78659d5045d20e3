/*
 * Passes each message to RcspDataHandler.runMessage and reports it handled, so
 * Handler.handleMessage never runs.
 */
package com.jieli.jl_bt_ota.tool.data_handler;

import android.os.Handler;
import android.os.Message;

public final class MessageCallback implements Handler.Callback {
    @Override
    public final boolean handleMessage(Message msg) {
        return RcspDataHandler.runMessage(msg);
    }
}
