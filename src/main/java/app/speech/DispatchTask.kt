/*
 * Runs a deferred step selected by kind, casting the untyped target, payload and extra to what
 * that kind expects.
 */
package app.speech

import android.util.Log


import app.device.ActionRunnable
import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import com.pellanex.sdk.req.VcSpeaker
import ota.flutter.OtaPlugin

import java.util.ArrayList

class DispatchTask(
    private val target: Any?,
    private val payload: Any?,
    private val extra: Any?,
    private val kind: Int,
) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Only kinds 0 and 3 have branches; any other value makes run a no-op.
        when (kind) {
            0 -> {
                // A null speaker list is answered with an empty list rather than null.
                val speakers = payload as List<VcSpeaker>?
                val mapped = speakers?.map { speaker -> (extra as StarburstBleAuthPlugin).speakerToMap(speaker) }
                    ?: emptyList()
                (target as OnceResult).success(mapped)
            }
            // The reconnect continues only if the pending runnable is still this same one. It is
            // cleared before the update query starts.
            3 -> if ((target as OtaPlugin).pendingReconnect === payload as ActionRunnable?) {
                target.pendingReconnect = null
                target.queryMandatoryUpdate(extra as MethodResult)
            }
        }
    }
}
