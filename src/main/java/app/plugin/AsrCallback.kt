package app.plugin

import android.app.AlertDialog
import app.flow.share.EventSource
import app.flow.share.FlowCallback
import app.flow.share.FlowEvent
import app.flow.share.ForwardingCollector
import bridge.BleAuthPlugin
import com.lzf.easyfloat.data.FloatConfig
import com.pellanex.sdk.api.ISplitRequestCallback
import com.pellanex.sdk.req.AsrSse
import dialog.DialogHost
import state.StateModel

/**
 * plugin and eventPrefix are cast per method, so an instance serves only the methods matching how
 * it was built.
 */
class AsrCallback(val plugin: Any, val eventPrefix: Any) :
    ISplitRequestCallback, FlowCallback {
    /**
     * The arguments are swapped: dialog is stored as plugin and dialogHost as eventPrefix.
     */
    constructor(dialogHost: DialogHost, dialog: AlertDialog) : this(dialog, dialogHost)

    fun register(created: Boolean) {
        if (created) {
            // floatTag!! throws when the tag is null. An existing entry with the same tag is
            // overwritten.
            FloatManager.floatViews[(plugin as FloatConfig).floatTag!!] = eventPrefix as FloatView
        }
    }

    override suspend fun collect(collector: FlowEvent) {
        val ref = kotlin.jvm.internal.v_2()
        (plugin as EventSource).collect(ForwardingCollector(ref, collector, eventPrefix as StateModel.Callback))
    }

    override fun onResult(sse: AsrSse?) {
        val event = "${eventPrefix as String}.result"
        // A null sse still sends the result event, with an empty map.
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
        (plugin as BleAuthPlugin).sendEvent(event, data = data)
    }

    override fun onError(error: String?) {
        (plugin as BleAuthPlugin).sendEvent("${eventPrefix as String}.error", message = error ?: "")
    }

    override fun onError(code: Int, error: String?) {
        (plugin as BleAuthPlugin).sendEvent("${eventPrefix as String}.error", code = code, message = error ?: "")
    }

    override fun onClose() {
        (plugin as BleAuthPlugin).sendEvent("${eventPrefix as String}.close")
    }
}
