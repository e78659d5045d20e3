/*
 * Sends the given message type and payload unencrypted, through the supplied BleMsgManager, to
 * whichever device ConnectedDeviceManager currently reports as master.
 */
package com.pellanex.sdk.core.asr;

import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.device.bt.ConnectedDeviceManager;

public final class BleMsgSender {
    public static void sendRawMessage(BleMsgManager self, int msgType, byte[] data) {
        self.sendRequestMsgNoEncryption(
                ConnectedDeviceManager.getInstance().getMasterDevice(),
                msgType,
                data
        );
    }
}
