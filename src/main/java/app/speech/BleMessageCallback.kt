/*
 * Implements the SDK message callback over the shared BleBridge. Installing a receiver swaps it
 * into the bridge and replays any buffered packets. Outgoing messages are copied and posted to the
 * main thread, wrapped so that the tracked call and the current send callback are checked again
 * when the task runs. Each entry point first checks this callback's tracked call and does nothing
 * when the check fails.
 */
package app.speech

import android.util.Log
import com.pellanex.sdk.core.device.bt.BluetoothDeviceBean
import com.pellanex.sdk.core.device.bt.api.IBtMsgCallback
import com.pellanex.sdk.core.device.bt.api.IBtReceiverCallback
import crash.report.LogSettings

private const val LOG_TAG = "PluginBleBridge"

class BleMessageCallback(
    val trackedCall: CallCounter.TrackedCall,
    val bridge:BleBridge,
    sourceCall: CallCounter.TrackedCall):IBtMsgCallback {

    override fun setReceivedCallBack(receiver: IBtReceiverCallback?) {
        if (LogSettings.ready) Log.i(LOG_TAG, "setReceivedCallBack callback=${if (receiver != null) "set" else "null"}")
        if (!trackedCall.snapshot()) return
        // The receiver is swapped and the queue drained under one lock, so every buffered packet
        // is replayed exactly once. Replay runs outside the lock in arrival order, so a packet
        // arriving meanwhile may reach the receiver before the replay ends. Setting null just
        // leaves later packets buffering.
        val buffered = synchronized(bridge) {
            bridge.receivedCallback = receiver
            if (receiver != null && bridge.pendingPackets.isNotEmpty()) {
                if (LogSettings.ready) Log.i(LOG_TAG, "setSdkReceiverCallback replay pending=${bridge.pendingPackets.size}")
                bridge.pendingPackets.toTypedArray().also {
                    bridge.pendingPackets.clear()
                }
            } else {
                null
            }
        }
        buffered?.forEach { packet ->
            receiver?.onReceicerData(packet.device, packet.data)
        }
    }


    override fun toSend(device: BluetoothDeviceBean?, msgData: ByteArray?) {
        if (!trackedCall.snapshot()) return
        if (msgData == null || msgData.isEmpty()) {
            if (LogSettings.ready) Log.w(LOG_TAG, "toSend ignored empty payload")
            return
        }
        // For a given device, the device's own tracked call must already be registered in the
        // bridge, or the message is silently dropped. A null device uses this callback's own
        // tracked call.
        val tracked = if (device != null) bridge.getTrackedCall(device) ?: return else trackedCall
        if (LogSettings.ready) Log.d(LOG_TAG, "toSend device=${device?.deviceId} size=${msgData.size}")
        val payload = msgData.copyOf()
        val sendCallback = bridge.sendCallback ?: return
        // The task checks the tracked call again on the main thread, and SendToBleTask checks that
        // the send callback is still the same one.
        bridge.mainHandler.post(
            DispatchTask2(0,tracked,
                SendToBleTask(bridge,
                    sendCallback,
                    device,
                    payload,
                    tracked)
            )
        )
    }


}
