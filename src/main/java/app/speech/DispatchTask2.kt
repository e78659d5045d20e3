/*
 * A single Runnable type that carries several kinds of deferred work posted to a handler, chosen
 * by the integer kind. Each branch casts target and argument to the types that kind expects, so a
 * mismatched pair throws ClassCastException when the task runs. Kinds other than 0, 1, 3, 4 and 7
 * do nothing.
 */
package app.speech

import android.util.Log
import com.jieli.jl_bt_ota.model.base.BaseError
import com.jieli.jl_bt_ota.thread.ReadFileThread
import com.pellanex.sdk.api.IRealtimeVideoCallCallback
import com.pellanex.sdk.business.RealtimeVideoCallManager
import io.flutter.plugin.common.MethodChannel

class DispatchTask2 : Runnable {
    val kind: Int
    val target: Any
    val argument: Any

    constructor(kind:Int, target:Any, argument:Any){
        this.kind = kind
        this.target  = target
        this.argument = argument
    }

    override fun run() {
        when(kind){
            // The snapshot is checked when the task runs, not when it is posted, so work queued
            // before the check stops passing is skipped.
            0-> {
                val tracked = target as CallCounter.TrackedCall
                if ((tracked.snapshot)()) {
                    (argument as Function0<*>).invoke()
                }
            }
            1-> {
                  target as StarburstBleAuthPlugin
                  // Without an event sink the event is dropped rather than queued.
                  val eventSink = target.sdkEventSink ?: return
                  argument as  StarburstBleAuthPlugin.SdkEventPayload
                  // Sends the payload fields to the Flutter side as a map keyed by field name.
                  eventSink.success(
                         mapOf(
                           "type" to argument.type,
                           "code" to argument.code,
                           "message" to argument.message,
                           "data" to argument.data,
                           "bytes" to argument.bytes
                        )
                    )
            }
            3-> {
                ReadFileThread.a(
                    target as ReadFileThread,
                    argument as BaseError
                )
            }
            4-> {
                RealtimeVideoCallManager.deliverErrorWithoutSession(
                    target as IRealtimeVideoCallCallback,
                    argument as String
                )
            }
            // Replies to the Flutter method call with the list as its success value.
            7->{
                target as MethodChannel.Result
                argument as ArrayList<*>
                target.success(argument)
            }
        }
    }
}
