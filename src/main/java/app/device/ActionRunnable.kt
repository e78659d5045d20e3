/*
 * Runs one of four tasks chosen by kind: converting a PCM file to WAV, sending a log line to a
 * plugin sink, reading a USB endpoint in a loop, or cancelling an OTA timeout and then querying
 * for a mandatory update. source, first and second change type with kind and are cast where used,
 * so a mismatch throws ClassCastException.
 */
package app.device

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import app.speech.StarburstBleAuthPlugin
import com.pellanex.sdk.api.AudioScene
import com.pellanex.sdk.core.recorder.StarburstAudioRecorder
import java.io.File
import java.util.ArrayList
import kotlin.jvm.internal.Ref
import ota.flutter.OtaPlugin

class ActionRunnable(
    val source: Any?,
    val first: Any?,
    val second: Any?,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            2 -> StarburstAudioRecorder.convertPcmToWav(
                pcmFile = (source as File),
                targetScene = first as AudioScene,
                targetChannels = (second as ArrayList<*>)
            )
            // Joins the two strings with one space; when the sink is null the line is dropped.
            1 -> (source as StarburstBleAuthPlugin).sdkLogSink
                ?.success("${first as String} ${second as String}")
            0 -> {
                var maxPacketSize = (source as UsbEndpoint).maxPacketSize
                // Floors the buffer at 64 bytes; an endpoint reporting 8 still reads into a
                // 64-byte buffer.
                if (maxPacketSize < 64) maxPacketSize = 64
                val buffer = ByteArray(maxPacketSize)

                while ((first as UsbHidPlugin).reading.get()) {
                    val bytesRead = (second as UsbDeviceConnection)
                        .bulkTransfer(source, buffer, maxPacketSize, 100)

                    // Zero or negative results, such as a timed-out transfer, post nothing and the
                    // loop tries again.
                    if (bytesRead > 0) {
                        // copyOf makes a new array, so the next transfer into buffer cannot change
                        // data already posted.
                        val data = buffer.copyOf(bytesRead).asList()
                        first.mainHandler
                            .post(DispatchRunnable(1, (first), data))
                    }
                }
            }
            else -> {
                val instance = (source as OtaPlugin)
                // The timeout runnable is a lateinit captured by the caller
                val timeout = (first as Ref.ObjectRef<*>).element
                    ?: throw UninitializedPropertyAccessException(
                        "lateinit property timeout has not been initialized"
                    )
                // Removed first so the pending timeout cannot also run for this request.
                instance.mainHandler.removeCallbacks(timeout as Runnable)
                instance.queryMandatoryUpdate(second as MethodResult)
            }
        }
    }
}
