/*
 * Runnable with two jobs chosen by type. Type 0 delivers a BaseError to a callback and listener
 * through RcspDataHandler.notifyError. Any other type writes a string to a socket connection and
 * reports the outcome to a Dispatcher. The four Object fields are untyped, so what each must hold
 * depends on type, and a mismatch throws ClassCastException.
 */
package com.jieli.jl_bt_ota.tool.data_handler;

import com.jieli.jl_bt_ota.interfaces.CommandCallback;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.data.SendDataInfo;

import java.io.IOException;

import channel.MethodResult;

import transport.Connection;
import transport.Dispatcher;
import transport.ErrorResult;
import transport.SuccessResult;

public final class ErrorWriteTask implements Runnable {

    private final Object owner;
    private final Object target;
    private final Object payload;
    private final Object info;
    private final int type;

    public final static int INVOKE_TYPE_CALLBACK = 0;

    public ErrorWriteTask(Object target, Object owner, Object payload, Object info, int type) {
        this.target = target;
        this.owner = owner;
        this.payload = payload;
        this.info = info;
        this.type = type;
    }

    @Override
    public final void run() {
        switch (type) {
            case INVOKE_TYPE_CALLBACK:
                RcspDataHandler.notifyError((RcspDataHandler) target, (CommandCallback) owner, (BaseError) payload, (SendDataInfo) info);
                break;
            default:
                // any other type writes the string to the socket connection
                Connection c = (Connection) owner;
                String str = (String) payload;
                MethodResult<?> methodResult = (MethodResult) info;
                // For this branch, target must be a Dispatcher.OwnerRef, because the dispatcher is
                // read from its this$0 field.
                Dispatcher dispatcher = ((Dispatcher.OwnerRef) target).this$0;

                try {
                    // String.getBytes() encodes with the platform default charset.
                    byte[] bytes = str.getBytes();
                    Connection.SocketHolder s = c.socketHolder;
                    // A missing or closed socket holder is turned into an IOException, so it takes
                    // the same error-result path as a failed write.
                    if (s == null || s.closed) {
                        throw new IOException("not connected");
                    }

                    s.outputStream.write(bytes);
                    Dispatcher.postResult(dispatcher, new SuccessResult(1, methodResult));
                } catch (Exception e) {
                    // Catching Exception means every failure in this block, not only IOException,
                    // is posted as an ErrorResult.
                    Dispatcher.postResult(dispatcher, new ErrorResult(methodResult, e, 2));
                }
                break;
        }
    }
}
