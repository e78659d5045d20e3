package app.device

import android.graphics.Typeface
import android.media.MediaFormat
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.SpecialEffectsController
import app.audio.AudioPipeTask
import app.audio.Encoder
import app.bluetooth.Dispatcher
import app.capture.RecordTask
import app.channel.EventStream
import app.channel.MethodChannel
import app.channel.MethodResult
import app.fonts.FontResources
import app.logging.KeyBuilder
import app.pcm.PcmSource
import app.pcm.RecordState
import app.recorder.RecorderSession
import app.recorder.SpeechRecorder
import app.recorder.SpeechRecorderHost
import app.recording.RecorderOutput
import app.secure.SecurePlugin
import app.speech.StarburstBleAuthPlugin
import app.stream.ByteStreamHandler
import app.transfer.Chunk
import app.transfer.ChunkSender
import com.jieli.jl_bt_ota.thread.ReadFileThread
import com.pellanex.sdk.core.feed.a2dp.DefaultA2dpManager
import kotlin.jvm.internal.Ref
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs one of several posted tasks, selected by [kind], on [target] with [argument].
 */
class DispatchRunnable(
    val kind: Int,
    val target: Any?,
    val argument: Any?
) : Runnable {
    /**
     * Each kind unpacks target and argument to a fixed pair of types, so a mismatched pair fails
     * with a ClassCastException on the posting thread's looper.
     */
    override fun run() {
        when (kind) {
            17 -> (target as MethodResult).error(
                "a2dp_devices_error",
                (argument as Exception).message,
                Dispatcher.describe(argument as Exception)
            )
            16 -> (target as Dispatcher.Holder).sink
                ?.success(argument as ByteArray?)
            // Runs the whole recording on this thread and returns only when isRecording() turns
            // false or a step throws.
            15 -> (target as RecordTask).apply {
                val started = argument as CountDownLatch
                var pcmSource: PcmSource? = null
                var encoder: Encoder? = null
                try {
                    // The factory supplies both the encoder and the format the PCM source must be
                    // built with.
                    val pair = encoderFactory()
                        .create(sessionId, this)
                    val format: MediaFormat = pair.second

                    pcmSource = PcmSource(
                        sessionId = sessionId,
                        format = format
                    )
                    // If starting the recorder throws, encoder is still null, so release() gets
                    // only the source.
                    pcmSource.recorder.startRecording()

                    // The encoder is only handed to release() once the recorder has started
                    encoder = pair.first
                    encoder.start()
                    source = pcmSource
                    // recording is set before semaphore.release(), so a thread waiting on the
                    // semaphore already sees the started state.
                    recording.set(true)
                    paused.set(false)
                    semaphore.release()

                    output.listener.onStateChanged(RecordState.RECORD)
                    started.countDown()

                    // A paused loop blocks in semaphore.acquire() until a release, then continues
                    // to recheck isRecording() before reading again.
                    while (isRecording()) {
                        if (pauseRequest != null && paused.get()) {
                            output.listener.onStateChanged(RecordState.PAUSE)
                            semaphore.acquire()

                            continue
                        }

                        val chunk = pcmSource.read()
                        // Empty reads are skipped so the encoder never gets a zero-length chunk.
                        if (chunk.isEmpty()) continue

                        encoder.encode(chunk)
                    }
                } catch (ex: Exception) {
                    // Errors go to the output listener instead of propagating, so this runnable
                    // never throws from here.
                    output.emitError(ex)
                } finally {
                    // Counting down again after a success is harmless, and on failure it keeps the
                    // caller waiting on the latch from blocking forever.
                    started.countDown()
                    // The source is cleared before release so no other reader reaches a released
                    // recorder.
                    source = null
                    release(pcmSource, encoder)
                }
            }
            14 -> (target as AudioPipeTask).apply {
                semaphore = argument as Semaphore
                // Draining happens only when pendingCount is zero or more; a negative count leaves
                // queued data in place.
                if (pendingCount >= 0) drain()
            }
            13 -> {
                val bindingId = argument as String
                val channel = target as MethodChannel
                // A failed callback is only logged, so attaching still completes.
                try {
                    channel.invokeMethod("onPluginAttached", bindingId, null)
                    Log.d(
                        TAG,
                        "JPushPlugin sent onPluginAttached callback with bindingId: $bindingId"
                    )
                } catch (e: Exception) {
                    KeyBuilder.logError(
                        e = e,
                        prefix = StringBuilder("JPushPlugin failed to send onPluginAttached callback: "),
                        tag = TAG
                    )
                }
            }
            12 -> (target as SecurePlugin.EventHolder).sink.success(argument)
            11 -> (target as ChunkSender)
                .send(argument as Chunk)
            10 -> ReadFileThread.b(target as ReadFileThread, argument as ByteArray)
            9 -> (target as SpecialEffectsController).let { operations ->
                val operation = argument as SpecialEffectsController.FragmentStateManagerOperation
                // The state is applied only while the operation is still pending. The view must be
                // non-null, or `!!` throws.
                if (operations.pendingOperations.contains(operation)) operation.finalState
                    .applyState(operation.fragment.view!!, operations.container)
            }
            8 -> {
                val task = argument as Runnable
                val executor = target as AppCompatDelegate.SerialExecutor
                // scheduleNext() runs in finally, so a task that throws does not stall the serial
                // queue.
                try {
                    task.run()
                } finally {
                    executor.scheduleNext()
                }
            }
            7 -> (target as SpeechRecorder).apply {
                val session = argument as RecorderSession
                // onStart runs before the session is stored, and listeners are told only after it
                // is stored.
                session.onStart.run()
                this.session = session
                onSessionChanged.run()
            }
            6 -> (target as SpeechRecorderHost).onRecorded(argument as RecorderOutput)
            5 -> (target as StarburstBleAuthPlugin).apply {
                val next = (argument as StarburstBleAuthPlugin.TtsSpeakerType)
                // Playback is cancelled only on a real change of speaker type. Setting the same
                // type again leaves playback running.
                if (ttsSpeakerType != next) routedSpeechTtsPlayer.cancelPlayback()
                ttsSpeakerType = next
            }
            4 -> DefaultA2dpManager.runPlayStartTask(
                target as DefaultA2dpManager,
                (argument as String)
            )
            3 -> (target as FontResources.TypefaceResult).onTypefaceLoaded(argument as Typeface)
            // compareAndSet lets only the first caller answer, so the result gets at most one
            // success(false).
            2 -> (target as AtomicBoolean)
                .compareAndSet(false, true)
                .let { if (it) (argument as MethodResult).success(false) }
            1 -> (target as UsbHidPlugin).apply {
                eventSink?.success(argument as List<*>?)
            }
            // Every sink collected in the shared reference gets the same map.
            0 -> ((target as Ref.ObjectRef<*>).element as List<EventStream.EventSink>)
                .forEach { it.success(argument as Map<*, *>?) }
            else -> (target as ByteStreamHandler).eventSink?.success(argument as ByteArray?)
        }
    }

    private companion object {
        const val TAG = "| JPUSH | Flutter | Android | "
    }
}
