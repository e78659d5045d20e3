/*
 * Runnable that defers one call chosen by type. Types 0 and 1 deliver a command response to a
 * CommandCallback, through DataHandler.DataHandlerThread or RcspDataHandler respectively, and any
 * other type makes an RcspDataHandler send the data. The target must be a CommandCallback for
 * types 0 and 1 and an RcspDataHandler otherwise, or run() throws ClassCastException.
 */
package com.jieli.jl_bt_ota.tool.data_handler;

import com.jieli.jl_bt_ota.interfaces.CommandCallback;
import com.jieli.jl_bt_ota.model.data.SendDataInfo;

public final class CallbackTask implements Runnable {
    private final Object target;
    private final SendDataInfo info;
    private final int type;

    public final static int INVOKE_TYPE_RESPONSE = 1;
    public final static int INVOKE_TYPE_DATA_HANDLER_RESPONSE = 0;

    public CallbackTask(Object target, SendDataInfo<?> info, int type) {
        this.target = target;
        this.info = info;
        this.type = type;
    }

    @Override
    public final void run() {
        switch (type) {
            case INVOKE_TYPE_DATA_HANDLER_RESPONSE:
                DataHandler.DataHandlerThread.notifyCommandResponse((CommandCallback) target, info);
                break;
            case INVOKE_TYPE_RESPONSE:
                // RcspDataHandler.notifyResponse builds this type, so the callback runs on the
                // main thread.
                RcspDataHandler.notifyCommandResponse((CommandCallback) target, info);
                break;
            default:
                // any other type sends the data through the RcspDataHandler
                RcspDataHandler.sendInternal((RcspDataHandler) target, info);
                break;
        }
    }
}
