/*
 * Turns each podcast session callback from the SDK into a named event passed to dispatchSdkEvent.
 * Callbacks without data send only the event name. The others attach fields such as index, speaker
 * or sessionId in the data map, a code and message for errors, or raw bytes for audio.
 */
package app.speech

import com.pellanex.sdk.api.IPodcastCallback

class PodcastCallback(private val plugin: StarburstBleAuthPlugin) : IPodcastCallback {
    override fun onOpen() {
        plugin.dispatchSdkEvent("podcast.open")
    }

    override fun onSessionStarted(sessionId: String?) {
        plugin.dispatchSdkEvent("podcast.sessionStarted", data = mapOf("sessionId" to sessionId))
    }

    override fun onRoundStart(index: Int, speaker: String?, text: String?) {
        plugin.dispatchSdkEvent(
            "podcast.roundStart",
            data = mapOf("index" to index, "speaker" to speaker, "text" to text),
        )
    }

    override fun onRoundEnd(index: Int, isLastRound: Boolean) {
        plugin.dispatchSdkEvent("podcast.roundEnd", data = mapOf("index" to index, "isLast" to isLastRound))
    }

    /**
     * The audio goes through the separate bytes argument, not inside the data map. Only the round
     * index travels in data.
     */
    override fun onRoundAudioData(index: Int, audioData: ByteArray?) {
        plugin.dispatchSdkEvent(
            "podcast.roundAudioData",
            data = mapOf("index" to index),
            bytes = audioData,
        )
    }

    /**
     * The meta string is sent as the event message, with null turned into an empty string. The
     * audio URL goes in data.
     */
    override fun onPodcastEnd(audioUrl: String?, meta: String?) {
        plugin.dispatchSdkEvent("podcast.end", message = meta ?: "", data = mapOf("audioUrl" to audioUrl))
    }

    override fun onSessionFinished() {
        plugin.dispatchSdkEvent("podcast.sessionFinished")
    }

    /**
     * A null error message becomes an empty string, so the message is never null.
     */
    override fun onError(errCode: Int, errMsg: String?) {
        plugin.dispatchSdkEvent("podcast.error", code = errCode, message = errMsg ?: "")
    }

    override fun onClosed() {
        plugin.dispatchSdkEvent("podcast.closed")
    }
}
