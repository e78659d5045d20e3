/*
 * Turns speech-processing SDK callbacks into named events through dispatchSdkEvent, most of them
 * carrying the ASR result converted by asrResultToMap. The stereo variants reuse the mono event
 * names and add a channel entry, so listeners can tell channels apart only by that field. The
 * close, stop and file-saved callbacks end the plugin's speech session after they dispatch. The
 * error and stop callbacks call applyRecordFileSavePath before they dispatch.
 */
package app.speech

import com.pellanex.sdk.api.ISpeechProcessingCallback
import com.pellanex.sdk.core.asr.AsrRes

class SpeechCallbackAdapter(
    private val plugin: StarburstBleAuthPlugin,
) : ISpeechProcessingCallback {
    override fun onClose() {
        dispatchSdkEvent(plugin = plugin, inEvent = "speech.close")
        plugin.endSpeechSession()
    }

    override fun onRecognizeText(res: AsrRes?) {
        dispatchSdkEvent(plugin = plugin, inEvent = "speech.recognizeText", data = asrResultToMap(plugin, res))
    }

    override fun onDetectedLanguage(lang: String?, text: String?, res: AsrRes?) {
        // The result map is copied into a mutable map so that language and text can be added; if
        // the ASR map already holds either key, the new value replaces it.
        dispatchSdkEvent(
            plugin = plugin,
            inEvent = "speech.detectedLanguage",
            data = asrResultToMap(plugin, res).toMutableMap().apply {
                put("language", lang)
                put("text", text)
            },
        )
    }

    override fun onTranslateText(res: AsrRes?) {
        dispatchSdkEvent(plugin = plugin, inEvent = "speech.translateText", data = asrResultToMap(plugin, res))
    }

    override fun onSpeakerResult(res: AsrRes?) {
        dispatchSdkEvent(plugin = plugin, inEvent = "speech.speakerResult", data = asrResultToMap(plugin, res))
    }

    /**
     * Uses the same event name as onRecognizeText; only the added channel entry marks the event as
     * stereo.
     */
    override fun onStereoRecognizeText(channel: Int, res: AsrRes?) {
        dispatchSdkEvent(
            plugin = plugin,
            inEvent = "speech.recognizeText",
            data = asrResultToMap(plugin, res).toMutableMap().apply { put("channel", channel) },
        )
    }

    override fun onStereoDetectedLanguage(channel: Int, lang: String?, text: String?, res: AsrRes?) {
        dispatchSdkEvent(
            plugin = plugin,
            inEvent = "speech.detectedLanguage",
            data = asrResultToMap(plugin, res).toMutableMap().apply {
                put("channel", channel)
                put("language", lang)
                put("text", text)
            },
        )
    }

    override fun onStereoTranslateText(channel: Int, res: AsrRes?) {
        dispatchSdkEvent(
            plugin = plugin,
            inEvent = "speech.translateText",
            data = asrResultToMap(plugin, res).toMutableMap().apply { put("channel", channel) },
        )
    }

    override fun onStereoSpeakerResult(channel: Int, res: AsrRes?) {
        dispatchSdkEvent(
            plugin = plugin,
            inEvent = "speech.speakerResult",
            data = asrResultToMap(plugin, res).toMutableMap().apply { put("channel", channel) },
        )
    }

    /**
     * The raw audio bytes are sent as the payload, not inside the data map.
     */
    override fun onVoiceRecord(data: ByteArray?) {
        dispatchSdkEvent(plugin = plugin, inEvent = "speech.voiceRecord", inPayloadBytes = data)
    }

    override fun onError(code: Int, error: String?) {
        plugin.applyRecordFileSavePath()
        // A null error text is sent as an empty string.
        dispatchSdkEvent(plugin = plugin, inEvent = "speech.error", inCode = code, inMessage = error ?: "")
    }

    override fun onStop(path: String?) {
        plugin.applyRecordFileSavePath()
        // A stop is reported as the speech.fileSaved event with the saved path, the same way
        // onFileSaved reports it.
        dispatchSdkEvent(plugin = plugin, inEvent = "speech.fileSaved", data = mapOf("path" to path))
        plugin.endSpeechSession()
    }

    override fun onFileSaved(path: String?) {
        dispatchSdkEvent(plugin = plugin, inEvent = "speech.fileSaved", data = mapOf("path" to path))
        plugin.endSpeechSession()
    }

    override fun onLastPackage() {
        dispatchSdkEvent(plugin = plugin, inEvent = "speech.lastPackage")
    }

    /**
     * The time argument is sent as definiteIndex and speaker as audioBit, and the audio bytes go
     * as the payload.
     */
    override fun onTtsResult(time: Int, data: ByteArray?, rate: Int, speaker: String?) {
        dispatchSdkEvent(
            plugin = plugin,
            inEvent = "speech.ttsResult",
            data = mapOf("definiteIndex" to time, "sampleRate" to rate, "audioBit" to speaker),
            inPayloadBytes = data,
        )
    }
}
