package app.speech

import android.util.Log
import android.view.View
import android.view.ViewGroup

import androidx.emoji2.text.EmojiCompatInitializer

import app.device.ActionRunnable
import bluetooth.Dispatcher
import channel.EventChannel
import channel.MethodResult
import com.pellanex.sdk.req.VcSpeaker
import update.UpdateChecker

import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.ThreadPoolExecutor

/**
 * One Runnable that serves several posted jobs. kind selects how target, payload and extra are
 * cast, so callers must pass the matching types.
 */
class DispatchTask(
    private val target: Any?,
    private val payload: Any?,
    private val extra: Any?,
    private val kind: Int,
) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            // Kind 0: target is the result, payload the speaker list, extra the plugin. A null
            // list yields an empty list.
            0 -> {
                val speakers = payload as List<VcSpeaker>?
                val mapped = speakers?.map { speaker -> (extra as StarburstBleAuthPlugin).speakerToMap(speaker) }
                    ?: emptyList()
                (target as OnceResult).success(mapped)
            }
            // Kind 1 ends the view transition first, then runs the follow-up on extra.
            1 -> (target as ViewGroup).endViewTransition(payload as View).also { (extra as androidx.fragment.app.b_2.a_2).c.a.c(extra) }
            2 -> {
                // Kind 2 loads emoji metadata with the given executor. Any failure is reported to
                // the loader callback and the executor is shut down.
                val loader = target as EmojiCompatInitializer.b_2
                val loaderCallback = payload as androidx.emoji2.text.c_2.h_2
                val executor = extra as ThreadPoolExecutor
                try {
                    val config = androidx.emoji2.text.a_2.a(loader.a)
                        ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
                    val metadataLoader = config.a as androidx.emoji2.text.e_2.b_2
                    // The executor is set under the loader's own lock object.
                    synchronized(metadataLoader.d) {
                        metadataLoader.f = executor
                    }
                    config.a.a(androidx.emoji2.text.d_2(loaderCallback, executor))
                } catch (e: Throwable) {
                    loaderCallback.a(e)
                    executor.shutdown()
                }
            }
            // Kind 3 queries only if the pending action is still the one posted. This drops stale
            // or replaced requests.
            3 -> if ((target as UpdateChecker).pendingAction === payload as ActionRunnable?) {
                target.pendingAction = null
                target.queryMandatoryUpdate(extra as MethodResult)
            }
            else -> {
                // Other kinds emit a device snapshot only while the posting sink is still the
                // active one.
                val activeSink = (target as Dispatcher).sink
                val sink = payload as EventChannel.Stream.Sink?
                if (activeSink === sink) {
                    val snapshot = extra as ArrayList<Map<String, Any?>>
                    for (device in snapshot) {
                        // Each device map is copied, so adding keys leaves the snapshot entries
                        // unchanged.
                        val event = HashMap(device)
                        event["action"] = "connect"
                        // States are sent as strings: "2" for the new state, "0" for the previous
                        // one.
                        event["state"] = 2.toString()
                        event["previousState"] = 0.toString()
                        sink!!.success(event)
                    }
                    Log.d("BluetoothListener", "Emitted Bluetooth audio snapshot: " + snapshot.size)
                }
            }
        }
    }
}
