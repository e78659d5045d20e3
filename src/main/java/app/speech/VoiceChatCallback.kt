/*
 * Turns voice chat callbacks into voiceChat.* events, each tagged with the current voice chat mode
 * under source. Open and error first stop all voice chat TTS. Speech chunks may also be played
 * natively under pluginLock, and silent chunks stop that dialog's playback. onSpeech and
 * onTtsSampleRate return early when TTS is disabled, so they emit no event then. Debug and warning
 * logs are written only while LogSettings.ready is true.
 */
package app.speech

import android.util.Log
import com.pellanex.sdk.api.IVoiceChatCallback
import com.pellanex.sdk.core.model.VoiceChatIntent
import com.pellanex.sdk.resp.QuestionSolveResult
import crash.report.LogSettings
import com.pellanex.sdk.utils.SilenceDetector

/**
 * 语音聊天（录音 ASR / AI 对话）SDK 回调。
 *
 * 所有回调统一经 [dispatchSdkEvent] 以 `voiceChat.*` 事件名转发，
 * 回调参数原样透传，不作字段合并/改写。`voiceChat.speech` 例外：
 * 除透传 payload 外，音频还由插件内部播放。
 */
internal class VoiceChatCallback(
    private val plugin: StarburstBleAuthPlugin
) : IVoiceChatCallback {

    /**
     * Playback is stopped before the open event is dispatched, so listeners never see the open
     * while older audio is still playing.
     */
    override fun onOpen() {
        if (LogSettings.ready) logD("voiceChat.onOpen")
        plugin.syncStopAllVoiceChatTts()
        dispatchSdkEvent(plugin,"voiceChat.open", data = mapOf("source" to plugin.getVoiceChatMode()))
    }

    /**
     * Null text is forwarded as null, not replaced with an empty string.
     */
    override fun onAsr(dialogId: Int, definite: Boolean, text: String?) {
        if (LogSettings.ready) logD("voiceChat.onAsr dialogId=$dialogId definite=$definite text=$text")
        dispatchSdkEvent(
            plugin,
            "voiceChat.asr",
            data = mapOf(
                "dialogId" to dialogId,
                "definite" to definite,
                "text" to text,
                "source" to plugin.getVoiceChatMode()
            )
        )
    }

    override fun onEmotion(dialogId: Int, emotion: String?, duration: Int, raw: String?) {
        dispatchSdkEvent(
            plugin,
            "voiceChat.emotion",
            data = mapOf(
                "dialogId" to dialogId,
                "emotion" to emotion,
                "duration" to duration,
                "rawMessage" to raw,
                "source" to plugin.getVoiceChatMode()
            )
        )
    }

    /**
     * Unlike onEmotion, this event carries no duration.
     */
    override fun onEmotionRaw(dialogId: Int, emotion: String?, raw: String?, reserved: String?) {
        dispatchSdkEvent(
            plugin,"voiceChat.emotionRaw", data = mapOf(
                "dialogId" to dialogId,
                "emotion" to emotion,
                "rawMessage" to raw,
                "requestId" to reserved, // 该参数映射 requestId
                "source" to plugin.getVoiceChatMode()
            )
        )
    }

    override fun onResponse(dialogId: Int, definite: Boolean, text: String?) {
        if (LogSettings.ready) logD("voiceChat.onResponse dialogId=$dialogId definite=$definite text=$text")
        // 原样透传 onResponse 文本回调，不从 JSON 中解析字段。
        dispatchSdkEvent(
            plugin,
            "voiceChat.response",
            data = mapOf(
                "dialogId" to dialogId,
                "definite" to definite,
                "text" to text,
                "source" to plugin.getVoiceChatMode()
            )
        )
    }

    /**
     * Each chunk is played natively when allowed, stops its dialog when silent, and is then
     * emitted with its raw bytes.
     */
    override fun onSpeech(index: Int, dialogId: Int, sampleRate: Int, audioData: ByteArray?) {
        if (LogSettings.ready) logD("voiceChat.onSpeech index=$index dialogId=$dialogId sampleRate=$sampleRate dataSize=${audioData?.size ?: 0}")
        // With TTS off at entry, the chunk is dropped entirely, event included.
        if (!plugin.getTtsEnabled()) return

        // A null chunk counts as not silent, so it neither plays nor stops playback, yet its event
        // is still emitted with null bytes.
        val isSilent = audioData?.let {
            SilenceDetector.isSilent(it)
        } ?: false

        // Only non-silent, non-empty audio reaches playback.
        if (!isSilent && audioData != null && audioData.isNotEmpty()) {
            // A non-positive rate such as 0 or -1 falls back to 16000, so playNativeTts(16000,
            // data) is called, while the event still reports the original sampleRate.
            val playRate = if (sampleRate > 0) sampleRate else 16000
            // The TTS flag is read again inside the lock, so a change between the entry check and
            // playback takes effect for this chunk.
            synchronized(plugin.pluginLock) {
                // The checks short-circuit: playNativeTts runs only when attached with TTS and
                // native playback enabled, and syncPlayVoiceChatTts runs only if playNativeTts
                // returns true.
                if (plugin.isAttachedToActivity() &&
                    plugin.getTtsEnabled() &&
                    plugin.getNativePlaybackEnabled() &&
                    plugin.playNativeTts(playRate, audioData)
                ) {
                    plugin.syncPlayVoiceChatTts(dialogId)
                }
            }
        }

        // The silence stop runs outside pluginLock and regardless of whether anything was playing.
        if (isSilent) {
            // 静音数据：同步停止 dialogId 对应播放。
            plugin.syncStopVoiceChatTts(dialogId)
        }
        // Every chunk that passed the entry check is emitted, whether played, silent or null; the
        // audio goes in inPayloadBytes, not in data.
        dispatchSdkEvent(
            plugin,
            "voiceChat.speech",
            data = mapOf(
                "index" to index,
                "dialogId" to dialogId,
                "sampleRate" to sampleRate,
                "source" to plugin.getVoiceChatMode()
            ),
            inPayloadBytes = audioData
        )
    }

    /**
     * A null intent yields a null intent entry. A null intents list stays null rather than
     * becoming empty, and input_token and output_token are renamed to inputToken and outputToken.
     */
    override fun onIntent(intent: VoiceChatIntent?, dialogId: Int, raw: String?) {
        val intentMap = intent?.let {
            mapOf(
                "intent" to it.intent,
                "query" to it.query,
                "requestId" to it.requestId,
                "value" to it.value,
                "skill" to it.skill,
                "intents" to it.intents?.map { item ->
                    mapOf(
                        "intent" to item.intent,
                        "value" to item.value,
                        "skill" to item.skill,
                        "span" to item.span,
                        "order" to item.order
                    )
                },
                "inputToken" to it.input_token,
                "outputToken" to it.output_token
            )
        }
        // The mapped intent is built before logging so the log shows the same structure that is
        // dispatched.
        if (LogSettings.ready) logD("voiceChat.onIntent dialogId=$dialogId rawMessage=$raw intent=$intentMap")
        dispatchSdkEvent(plugin,"voiceChat.intent", data = mapOf(
            "dialogId" to dialogId,
            "rawMessage" to raw,
            "intent" to intentMap,
            "source" to plugin.getVoiceChatMode()
        ))
    }

    /**
     * Code and message are sent through inCode and inMessage, not data. A null message becomes an
     * empty string, so inMessage is never null.
     */
    override fun onError(code: Int, message: String?) {
        if (LogSettings.ready) logW("voiceChat.onError code=$code msg=$message")
        // 错误时停止全部播放。
        plugin.syncStopAllVoiceChatTts()
        dispatchSdkEvent(
            plugin,
            "voiceChat.error",
            inCode = code,
            inMessage = message ?: "",
            data = mapOf("source" to plugin.getVoiceChatMode())
        )
    }

    /**
     * A null result is still passed to questionResultToMap, which decides its mapped form.
     */
    override fun onImageChatResponse(dialogId: Int, result: QuestionSolveResult?) {
        dispatchSdkEvent(
            plugin,
            "voiceChat.imageResponse",
            data = mapOf(
                "dialogId" to dialogId,
                "result" to questionResultToMap(plugin,result),
                "source" to plugin.getVoiceChatMode()
            )
        )
    }

    /**
     * State strings are forwarded unchanged, with no check against known states.
     */
    override fun onStateChange(state: String?) {
        if (LogSettings.ready) logD("voiceChat.onStateChange state=$state")
        dispatchSdkEvent(
            plugin,
            "voiceChat.stateChange",
            data = mapOf(
                "state" to state,
                "source" to plugin.getVoiceChatMode()
            )
        )
    }

    /**
     * Only the path is reported, and a null path is forwarded as null.
     */
    override fun onAudioFileSave(filePath: String?) {
        if (LogSettings.ready) logD("voiceChat.onAudioFileSave path=$filePath")
        dispatchSdkEvent(
            plugin,
            "voiceChat.audioFileSave",
            data = mapOf(
                "path" to filePath,
                "source" to plugin.getVoiceChatMode()
            )
        )
    }

    /**
     * Like onSpeech, this is dropped when TTS is disabled. Unlike onSpeech, it does no playback
     * and a non-positive rate is not replaced with 16000.
     */
    override fun onTtsSampleRate(dialogId: Int, sampleRate: Int) {
        if (LogSettings.ready) logD("voiceChat.onTtsSampleRate dialogId=$dialogId sampleRate=$sampleRate")
        if (!plugin.getTtsEnabled()) return
        // 原样透传 TTS 采样率。
        dispatchSdkEvent(
            plugin,
            "voiceChat.ttsSampleRate",
            data = mapOf(
                "dialogId" to dialogId,
                "sampleRate" to sampleRate,
                "source" to plugin.getVoiceChatMode()
            )
        )
    }

}
