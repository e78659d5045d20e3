/*
 * Converts a device's audio-file list into plain maps and, when run, sends them with the remaining
 * capacity as one success reply with code 200 through the supplied result.
 */
package app.speech

import com.pellanex.sdk.resp.DeviceAudioFile

class AudioFileListTask(
    private val result: OnceResult,
    private val remainingCapacity: Int,
    private val files: ArrayList<DeviceAudioFile>?,
    private val plugin: StarburstBleAuthPlugin,
) : Runnable {
    override fun run() {
        // A null list gives an empty audioFiles list, so the key is never missing from the reply.
        val audioFiles = files?.map { file ->
            mapOf(
                "fileChannel" to file.fileChannel,
                "fileType" to file.fileType,
                "fileId" to file.fileId,
                "fileName" to file.fileName,
                "fileSize" to file.fileSize,
            )
        } ?: emptyList()
        result.success(
            mapOf(
                "code" to 200,
                "message" to "ok",
                "remainingCapacity" to remainingCapacity,
                "audioFiles" to audioFiles,
            ),
        )
    }
}
