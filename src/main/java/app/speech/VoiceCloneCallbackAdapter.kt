/*
 * Implements both the voice-clone callback and the device-record state listener, turning each
 * callback into a voiceClone.* or deviceRecord.* event through dispatchSdkEvent. The two onError
 * overloads differ only in parameter types: the (Int, String?) one emits voiceClone.error and the
 * (Int, Int) one emits deviceRecord.error.
 */
package app.speech

import com.pellanex.sdk.api.IVoiceCloneCallback
import com.pellanex.sdk.api.OnDeviceRecordStateListener
import com.pellanex.sdk.req.VcSpeaker

class VoiceCloneCallbackAdapter(
    private val plugin: StarburstBleAuthPlugin,
) : IVoiceCloneCallback, OnDeviceRecordStateListener {
    override fun onStateChange(type: Int, state: Int) {
        dispatchSdkEvent(
            plugin = plugin,
            inEvent = "deviceRecord.stateChange",
            data = mapOf("recordType" to type, "state" to state),
        )
    }

    override fun onSuccess(speaker: VcSpeaker?) {
        // A null speaker is sent as a null entry; otherwise speakerToMap converts it to a map.
        dispatchSdkEvent(
            plugin = plugin,
            inEvent = "voiceClone.success",
            data = mapOf("speaker" to speaker?.let { speakerToMap(plugin, it) }),
        )
    }

    override fun onError(code: Int, message: String?) {
        dispatchSdkEvent(plugin = plugin, inEvent = "voiceClone.error", inCode = code, inMessage = message ?: "")
    }

    override fun onRemoteFunctionRequest(function: Int) {
        dispatchSdkEvent(
            plugin = plugin,
            inEvent = "deviceRecord.remoteFunctionRequest",
            data = mapOf("function" to function),
        )
    }

    /**
     * This event has no message text: the record type goes in data and the code goes through the
     * code parameter.
     */
    override fun onError(type: Int, code: Int) {
        dispatchSdkEvent(
            plugin = plugin,
            inEvent = "deviceRecord.error",
            inCode = code,
            data = mapOf("recordType" to type),
        )
    }
}
