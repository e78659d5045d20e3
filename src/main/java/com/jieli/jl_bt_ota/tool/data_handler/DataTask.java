/*
 * Runnable that defers one data step chosen by type. Type 0 reports a send error to a
 * CommandCallback through DataHandler.DataHandlerThread, and any other type has an RcspDataHandler
 * parse received data. The target and info must be of the classes the type expects, or the casts
 * throw ClassCastException when run.
 */
package com.jieli.jl_bt_ota.tool.data_handler;

import com.jieli.jl_bt_ota.interfaces.CommandCallback;
import com.jieli.jl_bt_ota.model.data.DataInfo;
import com.jieli.jl_bt_ota.model.data.ReceivedDataInfo;
import com.jieli.jl_bt_ota.model.data.SendDataInfo;

public final class DataTask implements Runnable {
    private final Object target;
    private final DataInfo info;
    private final int type;

    public final static int INVOKE_TYPE_SEND = 0;

    public DataTask(Object target, DataInfo info, int type) {
        this.target = target;
        this.info = info;
        this.type = type;
    }

    @Override
    public final void run() {
        switch (type) {
            case INVOKE_TYPE_SEND:
                DataHandler.DataHandlerThread.reportSendError((CommandCallback) target, (SendDataInfo) info);
                break;
            default:
                // any other type handles received data
                RcspDataHandler.processReceived((RcspDataHandler) target, (ReceivedDataInfo) info);
                break;
        }
    }
}
