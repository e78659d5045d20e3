/*
 * Top-level helpers that forward to a StarburstBleAuthPlugin instance, so code outside the class
 * can send SDK events, turn SDK results into channel maps and write log lines under the plugin's
 * tag. The typealiases let callers name the plugin's nested types without the outer class.
 * emitAuthenticatedDeviceEvent checks both tracked calls first, then passes a map with type, code,
 * message and device to the plugin's sign-in event path.
 */
package app.speech

import android.util.Log
import com.pellanex.sdk.core.asr.AsrRes
import com.pellanex.sdk.core.device.bt.BluetoothDeviceBean
import com.pellanex.sdk.req.VcSpeaker
import com.pellanex.sdk.resp.QuestionSolveResult
import crash.report.LogSettings

typealias SdkEventPayload = StarburstBleAuthPlugin.SdkEventPayload
typealias TtsSpeakerType = StarburstBleAuthPlugin.TtsSpeakerType

fun dispatchSdkEvent(
    plugin: StarburstBleAuthPlugin,
    inEvent: String,
    inCode: Int = 200,
    inMessage: String = "",
    data: Map<String, Any?>? = null,
    inPayloadBytes: ByteArray? = null,
) = plugin.dispatchSdkEvent(inEvent, inCode, inMessage, data, inPayloadBytes)

/**
 * A null result gives an empty map: toChannelValue returns null for null, and the elvis operator
 * replaces it.
 */
@Suppress("UNCHECKED_CAST")
fun asrResultToMap(plugin: StarburstBleAuthPlugin, res: AsrRes?): Map<String, Any?> =
    plugin.toChannelValue(res) as Map<String, Any?>? ?: emptyMap()

fun speakerToMap(plugin: StarburstBleAuthPlugin, speaker: VcSpeaker): Map<String, Any?> = plugin.speakerToMap(speaker)

fun questionResultToMap(plugin: StarburstBleAuthPlugin, result: QuestionSolveResult?): Map<String, Any?>? =
    plugin.questionResultToMap(result)

/** A sign-in event about a device, sent while neither tracked call was reset. */
fun emitAuthenticatedDeviceEvent(
    trackedCodeAndBridge: CallCounter.TrackedCall,
    trackedCallback: CallCounter.TrackedCall,
    bridge: BleBridge,
    plugin: StarburstBleAuthPlugin,
    device: BluetoothDeviceBean?,
    inName: String,
    inState: Int,
    inMessage: String,
) {
    if (!trackedCodeAndBridge.snapshot() || !trackedCallback.snapshot()) return
    if (LogSettings.ready) logD("auth event $inName device=${device?.deviceId}")
    // The sink is read here and compared again on the main thread by emitAuthEvent, so a listener
    // that changed in between receives nothing.
    plugin.emitAuthEvent(
        mapOf("type" to inName, "code" to inState, "message" to inMessage, "device" to BleBridge.deviceToMap(device)),
        plugin.currentAuthSink(),
    )
}

fun logD(message: String) {
    Log.d(StarburstBleAuthPlugin.TAG, message)
}

fun logW(message: String) {
    Log.w(StarburstBleAuthPlugin.TAG, message)
}

fun logWarn(message: String) = logW(message)
