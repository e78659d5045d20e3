/*
 * Forwards an outgoing BLE packet to the Flutter event sink as a map of device, raw bytes and
 * sessionId. When LogSettings.ready is true, it first writes a debug log line.
 */
package app.speech

import android.util.Log

import com.pellanex.sdk.core.device.bt.BluetoothDeviceBean

import io.flutter.plugin.common.EventChannel
import functions.Function3
import crash.report.LogSettings

class BleSendFunction(
    private val plugin: StarburstBleAuthPlugin,
    private val sink: EventChannel.EventSink,
) : Function3<BluetoothDeviceBean?, ByteArray, String?, Unit> {
    override fun invoke(device: BluetoothDeviceBean?, packet: ByteArray, peerId: String?) {
        if (LogSettings.ready) {
            Log.d("StarburstBleAuthPlugin", "send_to_ble emit device=${device?.deviceId} size=${packet.size}")
        }
        val activeSink = plugin.sendToBleSink
        // The packet is emitted only while the plugin's current sendToBleSink is still the very
        // sink this function was built with. Once that sink is replaced or cleared to null,
        // packets from this older instance are silently dropped.
        if (activeSink === sink) {
            activeSink?.success(
                mapOf(
                    "device" to BleBridge.deviceToMap(device),
                    "data" to packet,
                    "sessionId" to peerId,
                )
            )
        }
    }
}
