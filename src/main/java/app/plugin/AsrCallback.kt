/*
 * Forwards streaming speech-recognition callbacks to a plugin as named events, and can also
 * register a floating view with FloatManager. Both constructor values are untyped and are cast in
 * each method. For register they must be a FloatConfig and a FloatView; for the event methods they
 * must be a BleAuthPlugin and a String, or a ClassCastException follows.
 */
package app.plugin

import app.speech.StarburstBleAuthPlugin as BleAuthPlugin
import com.lzf.easyfloat.data.FloatConfig
import com.pellanex.sdk.api.ISplitRequestCallback
import com.pellanex.sdk.req.AsrSse

class AsrCallback(val plugin: Any, val eventPrefix: Any) :
    ISplitRequestCallback {

    /**
     * Stores the view only when created is true; a null floatTag throws NullPointerException.
     */
    fun register(created: Boolean) {
        if (created) {
            FloatManager.floatViews[(plugin as FloatConfig).floatTag!!] = eventPrefix as FloatView
        }
    }

    override fun onResult(sse: AsrSse?) {
        val event = "${eventPrefix as String}.result"
        // A null sse sends an empty map; otherwise nine fields are copied. For example, prefix
        // "asr" gives the event "asr.result".
        val data: Map<String, Any?> = if (sse == null) {
            emptyMap()
        } else {
            mapOf(
                "code" to sse.code,
                "message" to sse.msg,
                "failReason" to sse.failReason,
                "requestId" to sse.requestId,
                "llmResponse" to sse.llmResponse,
                "complete" to sse.isComplete,
                "contextId" to sse.contextId,
                "inputToken" to sse.inputToken,
                "outputToken" to sse.outputToken
            )
        }
        (plugin as BleAuthPlugin).dispatchSdkEvent(event, data = data)
    }

    override fun onError(error: String?) {
        (plugin as BleAuthPlugin).dispatchSdkEvent("${eventPrefix as String}.error", message = error ?: "")
    }

    override fun onError(code: Int, error: String?) {
        (plugin as BleAuthPlugin).dispatchSdkEvent("${eventPrefix as String}.error", code = code, message = error ?: "")
    }

    override fun onClose() {
        (plugin as BleAuthPlugin).dispatchSdkEvent("${eventPrefix as String}.close")
    }
}
