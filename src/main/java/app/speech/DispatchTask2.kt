package app.speech

import android.os.Build
import android.util.Log
import com.hihonor.push.sdk.BaseExtensionService
import com.jieli.jl_bt_ota.model.base.BaseError
import com.jieli.jl_bt_ota.thread.ReadFileThread
import com.pellanex.sdk.api.IRealtimeVideoCallCallback
import com.pellanex.sdk.business.RealtimeVideoCallManager
import bluetooth.Dispatcher
import events.ResultHolder

/**
 * Runs one deferred action chosen by kind. The target and argument are cast to the types that kind
 * expects, so a mismatched pair throws ClassCastException only when run() executes, not when the
 * task is built.
 */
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
            0-> {
                // The wrapped function runs only if the tracked call's snapshot returns true at
                // run time. A call queued earlier can therefore be skipped when it finally runs.
                val tracked = target as CallCounter.TrackedCall
                if ((tracked.snapshot)()) {
                    (argument as Function0<*>).invoke()
                }
            }
            1-> {
                  target as StarburstBleAuthPlugin
                  // With no event sink attached, the payload is dropped silently rather than
                  // buffered.
                  val eventSink = target.sdkEventSink ?: return
                  argument as  StarburstBleAuthPlugin.SdkEventPayload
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
            2-> {
                target as androidx.fragment.app.b_2
                 argument as androidx.fragment.app.A_2.c_2
                target.a(argument)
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
            5->{
                com.hihonor.push.sdk.c_2.b(
                    target as com.hihonor.push.sdk.c_2,
                    argument as BaseExtensionService
                )
            }
            6->{
                target as Dispatcher
                val devices = ArrayList<Any?>()

                // Each profile is queried in its own try block, so a failure on one profile is
                // logged and the others are still collected. The list may be partial.
                try {
                    target.addProfileDevices(devices,target.getA2dpProfile(), "A2DP")
                } catch (error: Exception) {
                    Log.w("FlutterBluePlugin", "Cannot snapshot A2DP devices: ${error.message}")
                }

                try {
                    target.addProfileDevices(devices,target.getHeadsetProfile(), "HEADSET")
                } catch (error: Exception) {
                    Log.w("FlutterBluePlugin", "Cannot snapshot HEADSET devices: ${error.message}")
                }

                // LE Audio is queried only on Android 12 (API 31, S) and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        target.getLeAudioProfile()?.let {
                            target.addProfileDevices(devices,it, "LE_AUDIO")
                        }
                    } catch (error: Exception) {
                        Log.w("FlutterBluePlugin", "Cannot snapshot LE Audio devices: ${error.message}")
                    }
                }

                val targetActivity = target.activity
                // Without an attached activity the collected list is discarded, and nothing is
                // posted back for this request.
                if (targetActivity == null) {
                    Log.w("FlutterBluePlugin", "Skip Bluetooth audio snapshot: activity not attached")
                } else {
                    // The device list is handed to the UI thread as a kind-4 DispatchTask together
                    // with the original argument.
                    targetActivity.runOnUiThread(DispatchTask(target, argument as m7.d_2.b_2.a_2, devices,4))
                }
            }
            7->{
                target as m7.k_2
                argument as ArrayList<*>
                target.success(argument)
            }
            else->{
                // Every kind not listed above reports the argument as an error with code "-1". If
                // the holder has no sink, nothing is reported.
                target as ResultHolder
                val sink = target.sink
                if (sink != null) {
                    argument as Exception
                    sink.b("-1", argument.message, argument)
                }
            }
        }
    }
}
