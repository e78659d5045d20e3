/*
 * Returns the SDK's text-to-speech result to a OnceResult. When the text counts as PCM encoded, it
 * also tries to play the audio on the native side.
 */
package app.speech

import android.util.Base64
import android.util.Log

import com.pellanex.sdk.api.ITextToSpeechCallback

import crash.report.LogSettings
import org.json.JSONObject

class TextToSpeechCallback(
    private val plugin: StarburstBleAuthPlugin,
    private val text: String,
    private val callback: OnceResult,
) : ITextToSpeechCallback {
    override fun onResult(result: String?) {
        // Playback is attempted only for PCM-encoded text and a non-blank result.
        if (plugin.isPcmEncoding(text) && !result.isNullOrBlank()) {
            // Any parse or decode failure is logged when logging is ready and then swallowed, so
            // the raw result is still returned below.
            runCatching {
                val dataPayload = JSONObject(result)
                // The audio is read from "resp.data" first, then from the top-level "data".
                val base64Audio = dataPayload.optJSONObject("resp")?.optString("data")?.takeIf { it.isNotBlank() }
                    ?: dataPayload.optString("data").takeIf { it.isNotBlank() }
                if (!base64Audio.isNullOrBlank()) {
                    // Base64.DEFAULT decodes standard Base64 and ignores line breaks.
                    val audio = Base64.decode(base64Audio, Base64.DEFAULT)
                    if (audio.isNotEmpty()) {
                        // Holding ttsLock keeps the attached and nativePlaybackEnabled check and
                        // the playback call together as one step.
                        synchronized(plugin.ttsLock) {
                            if (plugin.attached && plugin.nativePlaybackEnabled) {
                                // The sample rate passed is always 16000, whatever the payload
                                // says.
                                plugin.playNativeTts(sampleRate = 16_000, audio = audio)
                            }
                        }
                    }
                }
            }.onFailure { error ->
                if (LogSettings.ready) {
                    Log.w("StarburstBleAuthPlugin", "parse textToSpeech data failed: ${error.message}")
                }
            }
        }
        // The reply is the unmodified result string, including when it is null or playback was
        // skipped.
        plugin.mainHandler.post { callback.success(result) }
    }

    override fun onError(errCode: Int, errMsg: String?) {
        plugin.mainHandler.post { callback.error(errCode, errMsg) }
    }
}
