/*
 * When run, plays synthesized speech natively: it picks an output stream from the plugin's TTS
 * speaker type and hands PCM16 audio to the routed player. For any other encoding it cancels
 * current playback and logs a warning. Any exception is caught and logged, never rethrown.
 */
package app.speech

class TtsDispatchTask(
    private val plugin: StarburstBleAuthPlugin,
    private val audioBit: String,
    private val audio: ByteArray,
    private val sampleRate: Int,
) : Runnable {
    override fun run() {
        runCatching {
            // PHONE passes no stream type (null), while SPEAKER and BLUETOOTH pass 2 and 1 to the
            // player.
            val stream = when (plugin.ttsSpeakerType) {
                TtsSpeakerType.PHONE -> null
                TtsSpeakerType.SPEAKER -> 2
                TtsSpeakerType.BLUETOOTH -> 1
            }
            if (plugin.isPcm16Encoding(audioBit)) {
                plugin.routedSpeechTtsPlayer.playBytes(
                    context = plugin.context,
                    audio = audio,
                    sampleRate = sampleRate,
                    streamType = stream,
                )
            } else {
                plugin.routedSpeechTtsPlayer.cancelPlayback()
                plugin.logWarn(
                    "speech TTS native playback skipped: only PCM16 is supported " +
                        "(format=${plugin.recordEncoding}, audioBit=$audioBit)",
                )
            }
        }.onFailure { error ->
            plugin.logWarn("playSpeechTtsByNative failed: ${error.message}")
        }
    }
}
