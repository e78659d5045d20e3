package app.speech

import com.pellanex.sdk.core.device.bt.BluetoothDeviceBean

/**
 * Runs on the main thread as the argument of a kind-0 DispatchTask2 and sends only if the bridge
 * still holds the same send callback instance captured when the message was queued. The tracked
 * call's label is passed along with the device and payload.
 */
class SendToBleTask (
    val bridge:BleBridge,
    val sendCallback: BleSendFunction,
    val device: BluetoothDeviceBean?,
    val payload: ByteArray,
    val trackedCall:CallCounter.TrackedCall):
    () -> Unit {
    override operator fun invoke() {
        if (bridge.sendCallback === sendCallback) {
            sendCallback.invoke(
                device,
                payload,
                trackedCall.label
            )
        }
    }
}
