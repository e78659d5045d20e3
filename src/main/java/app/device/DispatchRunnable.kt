/*
 * Carries out one posted task chosen by kind, casting target and argument to what that kind
 * expects: a plugin-attach notice over a channel, bytes for a file thread, a TTS speaker switch,
 * A2DP playback start, a once-only reply, or event sink delivery.
 */
package app.device

import android.util.Log
import io.flutter.plugin.common.EventChannel as EventStream
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import com.pellanex.sdk.utils.LogUtils as KeyBuilder
import app.speech.StarburstBleAuthPlugin
import com.jieli.jl_bt_ota.thread.ReadFileThread
import com.pellanex.sdk.core.feed.a2dp.DefaultA2dpManager
import kotlin.jvm.internal.Ref
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs one of several posted tasks, selected by [kind], on [target] with [argument].
 */
class DispatchRunnable(
    val kind: Int,
    val target: Any?,
    val argument: Any?
) : Runnable {
    override fun run() {
        when (kind) {
            13 -> {
                val bindingId = argument as String
                val channel = target as MethodChannel
                try {
                    // A null callback means no reply from the Dart side is awaited.
                    channel.invokeMethod("onPluginAttached", bindingId, null)
                    Log.d(
                        TAG,
                        "JPushPlugin sent onPluginAttached callback with bindingId: $bindingId"
                    )
                } catch (e: Exception) {
                    // The failure is logged and not rethrown, so run returns normally.
                    KeyBuilder.logError(
                        e = e,
                        prefix = StringBuilder("JPushPlugin failed to send onPluginAttached callback: "),
                        tag = TAG
                    )
                }
            }
            10 -> ReadFileThread.b(target as ReadFileThread, argument as ByteArray)
            5 -> (target as StarburstBleAuthPlugin).apply {
                val next = (argument as StarburstBleAuthPlugin.TtsSpeakerType)
                // Playback is cancelled only when the type changes; posting the same type again
                // leaves current speech playing.
                if (ttsSpeakerType != next) routedSpeechTtsPlayer.cancelPlayback()
                ttsSpeakerType = next
            }
            4 -> DefaultA2dpManager.runPlayStartTask(
                target as DefaultA2dpManager,
                (argument as String)
            )
            // Only the run that flips the flag from false to true replies with false; once the
            // flag is true, nothing more is sent.
            2 -> (target as AtomicBoolean)
                .compareAndSet(false, true)
                .let { if (it) (argument as MethodResult).success(false) }
            1 -> (target as UsbHidPlugin).apply {
                // A null eventSink drops the bytes.
                eventSink?.success(argument as List<*>?)
            }
            // The list is read from the ref when this runs, and every sink in it gets the same
            // map.
            0 -> ((target as Ref.ObjectRef<*>).element as List<EventStream.EventSink>)
                .forEach { it.success(argument as Map<*, *>?) }
        }
    }

    private companion object {
        const val TAG = "| JPUSH | Flutter | Android | "
    }
}
