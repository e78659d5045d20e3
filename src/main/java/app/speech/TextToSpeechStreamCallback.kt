/*
 * Relays streaming text-to-speech callbacks as "textToSpeechStream.*" events through
 * dispatchSdkEvent. Each status, chunk and completion event carries the requestId, so receivers
 * can keep parallel requests apart.
 */
package app.speech

import com.pellanex.sdk.api.ITextToSpeechStreamCallback

class TextToSpeechStreamCallback(private val plugin: StarburstBleAuthPlugin) : ITextToSpeechStreamCallback {
    /**
     * A null status message is sent as an empty string.
     */
    override fun onStatus(requestId: String, status: String, message: String?) {
        plugin.dispatchSdkEvent(
            "textToSpeechStream.status",
            message = message ?: "",
            data = mapOf("requestId" to requestId, "status" to status),
        )
    }

    /**
     * Chunk bytes travel in the bytes argument. The isLast flag tells receivers that no more audio
     * follows for this request.
     */
    override fun onAudioChunk(requestId: String, audioData: ByteArray, isLastChunk: Boolean) {
        plugin.dispatchSdkEvent(
            "textToSpeechStream.audioChunk",
            data = mapOf("requestId" to requestId, "isLast" to isLastChunk),
            bytes = audioData,
        )
    }

    override fun onCompleted(requestId: String) {
        plugin.dispatchSdkEvent("textToSpeechStream.completed", data = mapOf("requestId" to requestId))
    }

    override fun onError(errCode: Int, errMsg: String) {
        plugin.dispatchSdkEvent("textToSpeechStream.error", code = errCode, message = errMsg)
    }
}
