/*
 * Listens for the result of BLE initialisation for one device. On success or failure it first
 * emits an auth event map to the sink, then posts the matching result to the OnceResult on the
 * main handler. Before either step, readyCheck is invoked; if it returns false, only an
 * "unavailable" error is posted and no event is sent.
 */
package app.speech

import com.pellanex.sdk.core.device.bt.BluetoothDeviceBean
import com.pellanex.sdk.core.device.bt.api.IOnBtInitStateListener

class BtInitStateListener(
    private val device: BluetoothDeviceBean?,
    private val readyCheck: CallSnapshot,
    private val plugin: StarburstBleAuthPlugin,
    private val sink: AuthEventChannel.Sink,
    private val callback: OnceResult,
) : IOnBtInitStateListener {
    override fun onSuccess(callbackDevice: BluetoothDeviceBean?) {
        // A callback naming a different device instance is ignored and gets no reply. A null
        // callbackDevice is accepted, and the map then falls back to the constructor's device.
        if (callbackDevice != null && callbackDevice !== device) return
        if (!readyCheck()) {
            plugin.mainHandler.post { callback.error("unavailable", "callback unavailable", null) }
            return
        }
        plugin.emitAuthEvent(
            mapOf(
                "type" to "btInitSuccess",
                "code" to 200,
                "message" to "ok",
                "device" to BleBridge.deviceToMap(callbackDevice ?: device),
            ),
            sink,
        )
        // The event is handed to emitAuthEvent synchronously, while this reply is posted
        // afterwards.
        plugin.mainHandler.post { callback.success("ok") }
    }

    override fun onFail(callbackDevice: BluetoothDeviceBean?) {
        if (callbackDevice != null && callbackDevice !== device) return
        if (!readyCheck()) {
            plugin.mainHandler.post { callback.error("unavailable", "callback unavailable", null) }
            return
        }
        plugin.emitAuthEvent(
            mapOf(
                "type" to "btInitFailure",
                "code" to -1,
                "message" to "initBtHandler failed",
                "device" to BleBridge.deviceToMap(callbackDevice ?: device),
            ),
            sink,
        )
        // Failure emits code -1 in the event but replies with the string code "init_failed".
        plugin.mainHandler.post { callback.error("init_failed", "BLE init failed", null) }
    }
}
