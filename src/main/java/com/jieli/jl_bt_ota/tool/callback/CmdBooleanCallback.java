/*
 * Adapts a Boolean action callback to command results by using a fixed result handler. For any
 * command, including null, hasResult gives 0 and handleResult gives true, so the outcome never
 * depends on the command's content.
 */
package com.jieli.jl_bt_ota.tool.callback;

import com.jieli.jl_bt_ota.interfaces.IActionCallback;
import com.jieli.jl_bt_ota.interfaces.rcsp.IHandleResult;
import com.jieli.jl_bt_ota.model.base.CommandBase;

/**
 * 命令回调器
 */
public class CmdBooleanCallback extends CmdResultCallback<Boolean, CommandBase<?, ?>> {

    public CmdBooleanCallback(String tag, IActionCallback<Boolean> callback) {
        super(tag, callback, new IHandleResult<Boolean, CommandBase<?, ?>>() {
            @Override
            public int hasResult(CommandBase<?, ?> cmd) {
                return 0;
            }

            @Override
            public Boolean handleResult(CommandBase<?, ?> cmd) {
                return true;
            }
        });
    }
}
