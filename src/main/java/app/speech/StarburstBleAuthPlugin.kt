/*
 * Registers a Flutter plugin that serves one method channel and four event channels over the
 * speech SDK and the earbud link. Calls enter onMethodCall, which wraps the reply and lets handle
 * map each method name to one manager call, reading arguments through the MethodCall helpers.
 * Unknown names answer notImplemented, and thrown errors answer with an error. SDK callbacks reach
 * Dart through dispatchSdkEvent, which posts to the main thread; the event sinks are set and
 * cleared by stream handlers installed in onAttachedToEngine and removed in onDetachedFromEngine.
 * Speech audio plays through two RoutedSpeechTtsPlayer instances that share one single-thread
 * executor and pick an audio usage from ttsSpeakerType.
 */
package app.speech

import android.app.Activity
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.link.ClientApiImpl
import app.link.SdkManager
import app.plugin.AsrCallback
import app.plugin.TaskCreatedJob
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.pellanex.sdk.api.IFileDownLoadCallback
import com.pellanex.sdk.api.ISpeechProcessingCallback
import com.pellanex.sdk.api.TtsStreamVersion
import com.pellanex.sdk.business.DeviceManager
import com.pellanex.sdk.business.FileProcessingManager
import com.pellanex.sdk.core.asr.AsrBtDataManager
import com.pellanex.sdk.core.asr.AsrRes
import com.pellanex.sdk.core.network.NetworkConstants
import com.pellanex.sdk.req.LanguageType
import com.pellanex.sdk.req.QuestionSolveScene
import com.pellanex.sdk.req.TTsFormat
import com.pellanex.sdk.req.TTsType
import com.pellanex.sdk.req.VcSpeaker
import com.pellanex.sdk.req.VoiceChatStartConfig
import com.pellanex.sdk.resp.DeviceAudioFile
import com.pellanex.sdk.resp.QuestionSolveResult
import com.pellanex.sdk.utils.LogUtils
import crash.report.LogSettings
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * The bridge from the Dart side to the speech SDK. Each method on [METHOD_CHANNEL] makes one SDK
 * call through ClientApiImpl and the managers and answers once; SDK callbacks come back as events
 * `{type, code, message, data, bytes}` on [SDK_EVENTS], sign-in events on [AUTH_EVENTS], the
 * bytes the SDK sends to the earbuds as `{device, data, sessionId}` on [SEND_TO_BLE], and the SDK's
 * log lines on [LOG_CHANNEL].
 */
class StarburstBleAuthPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    /**
     * Where synthesized speech plays; streamTypeFor turns each value into the stream number that
     * prepareTrack maps to an audio usage.
     */
    enum class TtsSpeakerType { PHONE, SPEAKER, BLUETOOTH }

    /**
     * One SDK event as emitSdkEventNow queues it. As a data class holding a ByteArray, its
     * equality compares bytes by reference, not by content.
     */
    data class SdkEventPayload(
        val type: String,
        val code: Int,
        val message: String,
        val data: Map<String, Any?>?,
        val bytes: ByteArray?,
    )

    /** Plays speech-synthesis PCM on the route that [ttsSpeakerType] selects, one session at a time. */
    inner class RoutedSpeechTtsPlayer(val name: String) {
        /**
         * Session counter. Each cancelPlayback bumps it, and a token taken earlier then fails
         * isCurrentSession, which stops writeChunks.
         */
        private val session = AtomicLong()
        /**
         * The cached track together with the rate and stream it was built for; prepareTrack reuses
         * it only when both still match.
         */
        private var track: AudioTrack? = null
        private var trackRate = 0
        private var trackStream: Int? = null

        fun isCurrentSession(token: Long): Boolean = session.get() == token

        /**
         * Returns the cached track when the sample rate and stream number match. Otherwise it
         * releases that track and builds a new streaming 16-bit mono one. It shares the player's
         * monitor with releaseTrack, so a release cannot run while the track is being swapped.
         */
        @Synchronized
        fun prepareTrack(context: Context, sampleRate: Int, streamType: Int?, token: Long): AudioTrack {
            val current = track
            if (current != null && trackRate == sampleRate && trackStream == streamType) return current
            releaseTrack()
            // Stream 1 (BLUETOOTH) gives the voice-communication usage and 2 (SPEAKER) gives
            // media. null (PHONE) or any other number gives the assistant usage.
            val usage = when (streamType) {
                1 -> AudioAttributes.USAGE_VOICE_COMMUNICATION
                2 -> AudioAttributes.USAGE_MEDIA
                else -> AudioAttributes.USAGE_ASSISTANT
            }
            // The buffer is the larger of the platform minimum and sampleRate / 5 bytes. At 16000
            // Hz that is 3200 bytes, which is 1600 mono 16-bit samples, or 100 ms.
            val minBuffer = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
            return AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(usage).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(sampleRate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(maxOf(minBuffer, sampleRate / 5))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build().also {
                    // The track is cached only after build returns. If build throws, track stays
                    // null and the next call tries again.
                    track = it
                    trackRate = sampleRate
                    trackStream = streamType
                }
        }

        /**
         * Writes in slices of at most 4096 bytes and checks the session before each one, so a
         * cancel takes effect within one slice. For example, 10000 bytes go out as 4096, 4096 and
         * 1808.
         */
        fun writeChunks(audioTrack: AudioTrack, audio: ByteArray, token: Long) {
            var at = 0
            while (at < audio.size && isCurrentSession(token)) {
                val written = audioTrack.write(audio, at, minOf(4096, audio.size - at))
                // A negative error code or zero bytes written ends the loop instead of retrying
                // forever; the rest of the buffer is not played.
                if (written <= 0) break
                at += written
            }
        }

        @Synchronized
        fun releaseTrack() {
            // The field is cleared before stopping, so prepareTrack sees no track even if pause or
            // flush throw below.
            val current = track ?: return
            track = null
            // pause and flush can throw IllegalStateException on a track in the wrong state. That
            // exception is ignored so release still runs.
            try {
                current.pause()
                current.flush()
            } catch (ignored: IllegalStateException) {
            }
            current.release()
        }

        /** Queues audio for playback in the current session. */
        fun playBytes(context: Context, audio: ByteArray, sampleRate: Int, streamType: Int?) {
            // The session value is captured when the task is queued, not when it runs, and handed
            // to the task with the audio. Both players share ttsExecutor, so tasks from both run
            // one at a time in queue order.
            ttsExecutor.execute(NativePlaybackTask(this, session.get(), context, sampleRate, streamType, audio))
        }

        /** Ends the current session: queued audio is dropped and the track released. */
        fun cancelPlayback() {
            // The bump comes first so tokens from the old session stop matching at once. The
            // release is queued on the same single thread, so it runs after tasks already queued
            // before it.
            session.incrementAndGet()
            ttsExecutor.execute { releaseTrack() }
        }
    }

    /**
     * Posts work to the main thread, where Flutter expects event sinks and method results to be
     * called.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The application context, set in onAttachedToEngine before attached becomes true; playback
     * paths check attached before using it.
     */
    lateinit var context: Context
    val ttsLock = Any()
    val pluginLock = Any()
    /**
     * Volatile so that a change made on one thread is seen by code reading it on another.
     */
    @Volatile
    var attached = false
    @Volatile
    @JvmField
    var nativePlaybackEnabled = true
    @Volatile
    var ttsSpeakerType = TtsSpeakerType.PHONE
    /**
     * Encoding of the last audio-driven recognition or translation start; defaults to "pcm" when
     * the argument is missing.
     */
    @Volatile
    var recordEncoding: String? = "pcm"
    /**
     * Set by the stream handlers on listen and cleared on cancel or detach; null means no Dart
     * listener is present.
     */
    var sdkEventSink: EventChannel.EventSink? = null
    var sendToBleSink: EventChannel.EventSink? = null
    var sdkLogSink: EventChannel.EventSink? = null
    /**
     * Wrapped in a new AuthEventChannel.Sink on each listen, so its identity marks one listening
     * session; emitAuthEvent relies on this.
     */
    private var authSink: AuthEventChannel.Sink? = null
    /**
     * A single thread runs all playback work for both players, so their tasks never overlap.
     */
    private val ttsExecutor = Executors.newSingleThreadExecutor()
    val routedSpeechTtsPlayer = RoutedSpeechTtsPlayer("speechTts")
    private val voiceChatTtsPlayer = RoutedSpeechTtsPlayer("voiceChatTts")
    private var activity: Activity? = null
    /**
     * ttsEnabled is written only by setTtsEnabled. voiceChatMode is set by the phone and device
     * voice chat starts. Both are read through the getters below.
     */
    private var ttsEnabled = true
    private var voiceChatMode: String? = "phone"
    /**
     * Kept so that applyRecordFileSavePath can hand the path to the recorder again later.
     */
    private var recordFileSavePath: String? = null
    private val bridge = BleBridge.getInstance()
    private val gson = Gson()
    /**
     * Every channel created on attach, kept so detach can remove their handlers.
     */
    private val channels = ArrayList<Any>()

    fun isAttachedToActivity(): Boolean = activity != null
    fun getTtsEnabled(): Boolean = ttsEnabled
    fun getVoiceChatMode(): String? = voiceChatMode
    fun getNativePlaybackEnabled(): Boolean = nativePlaybackEnabled

    /**
     * Null, empty, or "pcm" in any case counts as PCM. "PCM" and "Pcm" match; "opus" does not.
     */
    fun isPcmEncoding(encoding: String?): Boolean = encoding.isNullOrEmpty() || encoding.equals("pcm", ignoreCase = true)

    /**
     * The same rule applies to bit width: null, empty, or "16bit" in any case. "16BIT" matches;
     * "24bit" does not.
     */
    fun isPcm16Encoding(audioBit: String?): Boolean = audioBit.isNullOrEmpty() || audioBit.equals("16bit", ignoreCase = true)

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // context and attached are set before any channel exists, so no method call can reach the
        // lateinit context before it is assigned.
        context = binding.applicationContext
        attached = true
        val messenger = binding.binaryMessenger
        channels += MethodChannel(messenger, METHOD_CHANNEL).also { it.setMethodCallHandler(this) }
        channels += EventChannel(messenger, SDK_EVENTS).also { it.setStreamHandler(sinkHandler { sdkEventSink = it }) }
        channels += EventChannel(messenger, AUTH_EVENTS).also {
            it.setStreamHandler(sinkHandler { sink -> authSink = sink?.let { s -> AuthEventChannel.Sink(s) } })
        }
        channels += EventChannel(messenger, SEND_TO_BLE).also {
            it.setStreamHandler(sinkHandler { sink ->
                sendToBleSink = sink
                // On listen, the bridge gets a send function bound to the new sink; on cancel it
                // gets null, so it holds no sink once Dart stops listening.
                bridge.setSendToBleCallback(sink?.let { s -> BleSendFunction(this, s) })
            })
        }
        channels += EventChannel(messenger, LOG_CHANNEL).also { it.setStreamHandler(sinkHandler { sdkLogSink = it }) }
        // Routes the SDK's log lines through this instance; onDetachedFromEngine removes it only
        // if it still points here.
        LogUtils.remoteLogger = PluginHolder(this)
    }

    /**
     * One StreamHandler per channel. onListen passes the new sink and onCancel passes null, so
     * each stored field follows the Dart listener.
     */
    private fun sinkHandler(onSink: (EventChannel.EventSink?) -> Unit) = object : EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) = onSink(events)
        override fun onCancel(arguments: Any?) = onSink(null)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        attached = false
        // The logger is cleared only when it belongs to this instance, so one set by another
        // plugin instance stays in place.
        if (LogUtils.remoteLogger?.plugin === this) LogUtils.remoteLogger = null
        // Handlers are removed first, so no later onListen can store a sink after the fields below
        // are cleared.
        for (channel in channels) {
            when (channel) {
                is MethodChannel -> channel.setMethodCallHandler(null)
                is EventChannel -> channel.setStreamHandler(null)
            }
        }
        channels.clear()
        sdkEventSink = null
        sendToBleSink = null
        sdkLogSink = null
        authSink = null
        // Unhooks the bridge's send callback and cancels both players, so no speech audio from
        // this engine keeps playing.
        bridge.setSendToBleCallback(null)
        routedSpeechTtsPlayer.cancelPlayback()
        voiceChatTtsPlayer.cancelPlayback()
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * activity is null between a config-change detach and the reattach, so isAttachedToActivity
     * reports false during a rotation.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    // ── Events ──────────────────────────────────────────────────────────

    fun dispatchSdkEvent(type: String, code: Int = 200, message: String = "", data: Map<String, Any?>? = null, bytes: ByteArray? = null) {
        // Builds the payload and queues it for the main thread, so callers on any thread may use
        // it; code defaults to 200.
        emitSdkEventNow(SdkEventPayload(type, code, message, data, bytes))
    }

    /** Sends an SDK event to the Dart side on the main thread. */
    fun emitSdkEventNow(payload: SdkEventPayload) {
        // Posts with no delay run in order on the main looper, so events reach Dart in the order
        // they were dispatched.
        mainHandler.post(DispatchTask2(1, this, payload))
    }

    fun emitSdkEventNow2(payload: SdkEventPayload) = emitSdkEventNow(payload)

    /** Sends a sign-in event, if [sink] is still the one the Dart side listens through. */
    fun emitAuthEvent(event: Map<String, Any?>, sink: AuthEventChannel.Sink?) {
        // The sink was captured by the caller and is compared here on the main thread. If Dart
        // cancelled or listened again in between, authSink is another object or null, and the
        // event is dropped.
        mainHandler.post { if (sink != null && sink === authSink) sink.success(event) }
    }

    /**
     * Callers read this before posting and pass it to emitAuthEvent, which checks it again.
     */
    fun currentAuthSink(): AuthEventChannel.Sink? = authSink

    fun logWarn(message: String) {
        // Goes through the SDK's LogUtils, unlike the top-level logW, which writes to Log
        // directly.
        LogUtils.warn(TAG, message)
    }

    /** A value as text for the logs: byte arrays by their size, long texts shortened. */
    fun describeValue(value: Any?, key: String?): String = when (value) {
        // A 300-character text is logged as its first 200 characters followed by "…(300)". A list
        // of 5 is logged as "[5 items]", and map entries are each formatted by MapEntryFormatter.
        null -> "null"
        is ByteArray -> "<${value.size} bytes>"
        is Map<*, *> -> value.entries.joinToString(prefix = "{", postfix = "}", transform = MapEntryFormatter(this))
        is Collection<*> -> "[${value.size} items]"
        else -> value.toString().let { if (it.length > 200) it.take(200) + "…(${it.length})" else it }
    }

    /** An SDK object as what Flutter's codec carries: maps, lists and plain values. */
    fun toChannelValue(value: Any?): Any? = value?.let { fromJson(gson.toJsonTree(it)) }

    /**
     * Walks the Gson tree built by toChannelValue: JSON null becomes null, objects become maps by
     * key, and arrays become lists, each converted recursively.
     */
    private fun fromJson(json: JsonElement): Any? = when {
        json.isJsonNull -> null
        json is JsonObject -> json.entrySet().associate { it.key to fromJson(it.value) }
        json is JsonArray -> json.map { fromJson(it) }
        // Only primitives get this far. Booleans and strings pass through. Numbers come back as
        // Double; whole values within Long range become Long, and Int when they fit. So 3.0 gives
        // 3, 5000000000.0 gives a Long, and 2.5 stays 2.5.
        json.asJsonPrimitive.isBoolean -> json.asBoolean
        json.asJsonPrimitive.isString -> json.asString
        else -> json.asNumber.toDouble().let { d ->
            if (d == Math.rint(d) && Math.abs(d) < Long.MAX_VALUE) d.toLong().let { l -> if (l == l.toInt().toLong()) l.toInt() else l } else d
        }
    }

    /**
     * The unchecked cast expects the speaker to turn into a JSON object and so into a map.
     */
    @Suppress("UNCHECKED_CAST")
    fun speakerToMap(speaker: VcSpeaker): Map<String, Any?> = toChannelValue(speaker) as Map<String, Any?>

    /**
     * A null result gives null here rather than an empty map, unlike asrResultToMap.
     */
    @Suppress("UNCHECKED_CAST")
    fun questionResultToMap(result: QuestionSolveResult?): Map<String, Any?>? = toChannelValue(result) as Map<String, Any?>?

    // ── Speech playback ─────────────────────────────────────────────────

    private fun streamTypeFor(type: TtsSpeakerType): Int? = when (type) {
        // PHONE gives null, which prepareTrack maps to the assistant usage.
        TtsSpeakerType.PHONE -> null
        TtsSpeakerType.SPEAKER -> 2
        TtsSpeakerType.BLUETOOTH -> 1
    }

    /** Plays voice chat reply audio on the phone; false when playback is off. */
    fun playNativeTts(sampleRate: Int, audio: ByteArray): Boolean {
        // Returns false without queuing when playback is off or the engine is detached; the
        // attached check also guards the lateinit context.
        if (!nativePlaybackEnabled || !attached) return false
        // The route is read at call time, so a later setTtsSpeakerType applies to the next chunk,
        // not to this one.
        voiceChatTtsPlayer.playBytes(context, audio, sampleRate, streamTypeFor(ttsSpeakerType))
        return true
    }

    /** Plays speech recognition's TTS audio on the phone. */
    fun playSpeechTtsByNative(audioBit: String, audio: ByteArray, sampleRate: Int) {
        // Queued on the same executor as the players' tasks, so it runs after audio already
        // queued. When playback is off or the engine is detached, the audio is dropped with no
        // signal.
        if (nativePlaybackEnabled && attached) ttsExecutor.execute(TtsDispatchTask(this, audioBit, audio, sampleRate))
    }

    fun syncPlayVoiceChatTts(dialogId: Int) {
        // runCatching swallows any exception from the SDK, so the caller learns nothing of a
        // failure.
        runCatching { ClientApiImpl.getVoiceChatManager().getBluetoothDeviceHandler().syncPlayTtsToDevice(dialogId) }
    }

    fun syncStopVoiceChatTts(dialogId: Int) {
        runCatching { ClientApiImpl.getVoiceChatManager().getBluetoothDeviceHandler().syncStopPlayTtsToDevice(dialogId) }
    }

    fun syncStopAllVoiceChatTts() {
        // Only stops local voice chat playback; nothing is sent to the device.
        voiceChatTtsPlayer.cancelPlayback()
    }

    fun endSpeechSession() {
        // Sent with code 200, an empty message and no data.
        dispatchSdkEvent("speech.sessionEnd")
    }

    /** Hands the record file save path chosen on the Dart side to the recorder. */
    fun applyRecordFileSavePath() {
        // Does nothing while no path is stored or the recorder is null.
        recordFileSavePath?.let { SdkManager.getInstance().recorder?.setRecordFileSavePath(it) }
    }

    /**
     * Registered in init next to the main callback. Every event except onTtsResult is ignored, and
     * onTtsResult feeds phone playback.
     */
    private val speechTtsListener = object : ISpeechProcessingCallback {
        override fun onRecognizeText(res: AsrRes?) {}
        override fun onDetectedLanguage(lang: String?, text: String?, res: AsrRes?) {}
        override fun onTranslateText(res: AsrRes?) {}
        override fun onSpeakerResult(res: AsrRes?) {}
        override fun onStereoRecognizeText(channel: Int, res: AsrRes?) {}
        override fun onStereoDetectedLanguage(channel: Int, lang: String?, text: String?, res: AsrRes?) {}
        override fun onStereoTranslateText(channel: Int, res: AsrRes?) {}
        override fun onStereoSpeakerResult(channel: Int, res: AsrRes?) {}
        override fun onVoiceRecord(data: ByteArray?) {}
        override fun onError(code: Int, error: String?) {}
        override fun onStop(path: String?) {}
        override fun onFileSaved(path: String?) {}
        override fun onClose() {}
        override fun onLastPackage() {}
        override fun onTtsResult(time: Int, data: ByteArray?, rate: Int, speaker: String?) {
            // Null or empty data is skipped. A null speaker falls back to "16bit", and a rate of
            // zero or less falls back to 16000 Hz.
            if (data != null && data.isNotEmpty()) playSpeechTtsByNative(speaker ?: "16bit", data, if (rate > 0) rate else 16_000)
        }
    }

    // ── Method calls ────────────────────────────────────────────────────

    private fun MethodCall.str(key: String): String? = argument<Any?>(key)?.toString()
    /**
     * Dart numbers can arrive as Int, Long or Double, so any Number is accepted and converted; a
     * missing key or a non-number gives the default. str uses toString, so a numeric argument
     * arrives as its text.
     */
    private fun MethodCall.int(key: String, default: Int): Int = (argument<Any?>(key) as? Number)?.toInt() ?: default
    private fun MethodCall.float(key: String, default: Float): Float = (argument<Any?>(key) as? Number)?.toFloat() ?: default
    private fun MethodCall.bool(key: String, default: Boolean): Boolean = argument<Boolean?>(key) ?: default
    /**
     * A missing byte array throws, and onMethodCall turns that into an error reply.
     */
    private fun MethodCall.bytes(key: String): ByteArray = argument<ByteArray>(key) ?: throw IllegalArgumentException("$key is required")
    /**
     * A missing key gives the default, which is AUTO unless the caller passes another.
     */
    private fun MethodCall.lang(key: String, default: LanguageType = LanguageType.AUTO): LanguageType =
        str(key)?.let { LanguageType.fromString(it) } ?: default
    /**
     * Matches the argument against each format's type value or its name in any case; no match, or
     * no argument, gives PCM.
     */
    private fun MethodCall.ttsFormat(): TTsFormat =
        str("ttsFormat")?.let { f -> TTsFormat.values().firstOrNull { it.type == f || it.name.equals(f, true) } } ?: TTsFormat.PCM
    /**
     * Uses the "device" map, or the whole argument map when there is none, and lets the bridge
     * resolve it.
     */
    private fun MethodCall.device() = bridge.resolveDevice(argument<Map<*, *>?>("device") ?: arguments as? Map<*, *>)

    /**
     * Starts from a default config and copies only the keys under "config" that are present and of
     * the expected type. A value of the wrong type is skipped without notice, and without "config"
     * the default is returned.
     */
    @Suppress("UNCHECKED_CAST")
    private fun MethodCall.startConfig(): VoiceChatStartConfig {
        val config = VoiceChatStartConfig()
        val args = argument<Map<String, Any?>?>("config") ?: return config
        (args["language"] as? String)?.let { LanguageType.fromString(it) }?.let { config.setLanguage(it) }
        (args["targetLanguage"] as? String)?.let { LanguageType.fromString(it) }?.let { config.setTargetLanguage(it) }
        (args["endWindowSize"] as? Number)?.let { config.setEndWindowSize(it.toInt()) }
        (args["location"] as? String)?.let { config.setLocation(it) }
        (args["memoryEnable"] as? Boolean)?.let { config.setMemoryEnable(it) }
        (args["musicEnable"] as? Boolean)?.let { config.setMusicEnable(it) }
        (args["enableOpenClaw"] as? Boolean)?.let { config.setEnableOpenClaw(it) }
        (args["enableImageIntent"] as? Boolean)?.let { config.setEnableImageIntent(it) }
        (args["idleTimeoutEnable"] as? Boolean)?.let { config.setIdleTimeoutEnable(it) }
        (args["idleTimeoutMillis"] as? Number)?.let { config.setIdleTimeoutMillis(it.toLong()) }
        (args["promptVars"] as? Map<String, String>)?.let { config.setPromptVars(it) }
        return config
    }

    override fun onMethodCall(call: MethodCall, rawResult: MethodChannel.Result) {
        // Each call's raw result is wrapped before anything can answer it.
        val result = OnceResult(rawResult)
        try {
            // handle returns false only when no branch matches the method name.
            if (!handle(call, result)) result.notImplemented()
        } catch (t: Throwable) {
            // Any Throwable from handle is logged and answered as error code "error", with the
            // message and the exception's text as details.
            Log.w(TAG, "${call.method} failed", t)
            result.error("error", t.message, t.toString())
        }
    }

    /**
     * Each helper asks the SDK for the manager again on every call; nothing is cached here.
     */
    private fun speech() = ClientApiImpl.getSpeechProcessingManager()
    private fun voiceChat() = ClientApiImpl.getVoiceChatManager()
    private fun questions() = ClientApiImpl.getQuestionSolveManager()
    private fun devices() = DeviceManager.getInstance()
    private fun ok(result: OnceResult, value: Any? = null) = result.success(value)

    /**
     * Returns true once a branch ran. Branches that hand result to a callback object do not answer
     * here; that object does.
     */
    private fun handle(call: MethodCall, result: OnceResult): Boolean {
        when (call.method) {
            "init" -> {
                val testMode = call.bool("testMode", false)
                // LogSettings.ready follows testMode, so the sign-in debug line in
                // emitAuthenticatedDeviceEvent is written only in test mode.
                LogSettings.ready = testMode
                SdkManager.getInstance().init(context, call.str("appId"), testMode)
                // The custom domain is set only when sent; a missing value leaves NetworkConstants
                // unchanged.
                call.str("customDomain")?.let { NetworkConstants.setCustomDomain(it) }
                ClientApiImpl.context = context
                ClientApiImpl.setConnectionCallback(ConnectionCallbackAdapter(
                    bridge.callCounter.beginCall(null, "connection"), bridge.callCounter.beginCall(null, "connection"), bridge, this))
                speech().setSpeechProcessingCallback(SpeechCallbackAdapter(this))
                speech().addSpeechProcessingListener(speechTtsListener)
                speech().getBluetoothDeviceHandler().setOpusDecoder(OpusUtilsDecoder())
                speech().getBluetoothDeviceHandler().setOpusEncoder(ConcentusOpusEncoder())
                voiceChat().setVoiceChatCallback(VoiceChatCallback(this))
                // One VoiceCloneCallbackAdapter serves both as the clone callback and as the
                // device record state listener.
                val clone = VoiceCloneCallbackAdapter(this)
                ClientApiImpl.getVoiceCloneManager().setVoiceCloneCallback(clone)
                devices().setOnDeviceRecordStateListener(clone)
                FileProcessingManager.setTaskProcessStatusListener(app.bridge.CallbackRouter(FILE_TASK_LISTENER, this))
                ok(result, true)
            }
            "connect" -> {
                // deviceType defaults to an empty string; the other arguments are passed as null
                // when missing.
                ClientApiImpl.connect(call.str("appId"), call.str("appKey"), call.str("userId"), call.str("deviceType") ?: "")
                ok(result)
            }
            "getAuthInfo" -> ClientApiImpl.getAuthInfo(AuthInfoCallback(this, result))
            "refreshAuthInfo" -> ClientApiImpl.refreshAuthInfo(AuthInfoCallback(this, result))
            "hasAuthentication" -> ok(result, ClientApiImpl.hasAuthentication())
            "getDeviceName" -> ok(result, ClientApiImpl.getDeviceName())
            "release" -> {
                ClientApiImpl.release()
                ok(result)
            }
            "disconnect" -> {
                ClientApiImpl.disconnect(call.device())
                ok(result)
            }
            // Bluetooth link
            "setBtMsgCallBack" -> {
                val tracked = bridge.callCounter.beginCall(null, "btMsg")
                devices().setBtMsgCallBack(BleMessageCallback(tracked, bridge, tracked))
                ok(result)
            }
            "initBtHandler" -> {
                val device = call.device()
                // The tracked call is stored per device under the bridge's monitor. The reply
                // comes later, from BtInitStateListener, which is given result.
                val tracked = bridge.callCounter.beginCall(device.deviceId, device.deviceId)
                synchronized(bridge) { bridge.trackedCalls[device] = tracked }
                // With no Dart listener on the sign-in channel, the NONE sink is passed instead of
                // null.
                devices().initBtHandler(device, BtInitStateListener(device, tracked.snapshot, this, authSink ?: AuthEventChannel.Sink.NONE, result))
            }
            "dispatchNotify" -> {
                // A missing uuid becomes an empty string, while data is required.
                bridge.dispatchNotify(call.str("uuid") ?: "", call.bytes("data"), call.device())
                ok(result)
            }
            "dispatchSppFrame" -> {
                bridge.dispatchSppFrame(call.device(), call.bytes("data"))
                ok(result)
            }
            "resetSdkBridge" -> {
                bridge.resetSdkBridge(call.str("deviceId"))
                ok(result)
            }
            // Speech recognition and translation
            "startAsrByAudio" -> {
                // The encoding is stored in recordEncoding before the start call. format and codec
                // default to "raw", and the Opus lengths default to 0.
                recordEncoding = call.str("encoding") ?: "pcm"
                speech().startAsrByAudio(call.bool("tts", false), call.lang("language"), call.ttsFormat(), recordEncoding,
                    call.str("format") ?: "raw", call.str("codec") ?: "raw", call.int("opusPayloadLength", 0),
                    call.int("opusHeaderLength", 0), SpeechCallbackAdapter(this))
                ok(result)
            }
            "startTranslateByAudio" -> {
                recordEncoding = call.str("encoding") ?: "pcm"
                // The source language defaults to AUTO and the target to EN_US.
                speech().startTranslateByAudio(call.lang("from"), call.lang("to", LanguageType.EN_US), call.bool("tts", false),
                    call.ttsFormat(), recordEncoding, call.str("format") ?: "raw", call.str("codec") ?: "raw",
                    call.int("opusPayloadLength", 0), call.int("opusHeaderLength", 0), SpeechCallbackAdapter(this))
                ok(result)
            }
            "stopRecoder" -> {
                speech().stopRecoder()
                ok(result)
            }
            "setLlmTranslate" -> { speech().setLlmTranslate(call.bool("enable", false)); ok(result) }
            "enableSpeakerSeparate" -> { speech().enableSpeakerSeparate(call.bool("enable", false)); ok(result) }
            "setTtsSampleRate" -> { speech().setTtsSampleRate(call.int("sampleRate", 16000)); ok(result) }
            "setTtsSpeed" -> { speech().setTtsSpeed(call.float("speed", 1f)); ok(result) }
            "setRecordFileSavePath" -> { recordFileSavePath = call.str("path"); applyRecordFileSavePath(); ok(result) }
            "setTtsSpeakerType" -> {
                // Upper-casing lets "speaker" select SPEAKER; an unknown name makes valueOf throw,
                // which becomes an error reply. The new type is posted to the main thread rather
                // than set here.
                val type = TtsSpeakerType.valueOf((call.str("type") ?: "PHONE").uppercase())
                mainHandler.post(app.device.DispatchRunnable(5, this, type))
                ok(result)
            }
            "setNativePlaybackEnabled" -> { nativePlaybackEnabled = call.bool("enabled", true); ok(result) }
            "setTtsEnabled" -> { ttsEnabled = call.bool("enabled", true); ok(result) }
            // Speech synthesis
            "textToSpeech" -> {
                // The same encoding goes to the SDK and to TextToSpeechCallback. A random UUID
                // fills a missing reqId, and the reply comes from the callback.
                val encoding = call.str("encoding") ?: "pcm"
                speech().textToSpeech(call.str("companyId") ?: "", call.str("text") ?: "", call.str("reqId") ?: newRequestId(),
                    call.float("speedRatio", 1f), call.str("voiceType") ?: "", encoding, TextToSpeechCallback(this, encoding, result))
            }
            "textToSpeechByStream" -> {
                val reqId = call.str("reqId") ?: newRequestId()
                // Only "V2", in any case, selects V2; any other value, or none, selects V1.
                val version = if (call.str("version").equals("V2", true)) TtsStreamVersion.V2 else TtsStreamVersion.V1
                speech().textToSpeechByStream(call.str("companyId") ?: "", call.str("text") ?: "", reqId,
                    call.float("speedRatio", 1f), call.str("voiceType") ?: "", call.str("encoding") ?: "pcm",
                    call.int("sampleRate", 16000), version, TextToSpeechStreamCallback(this))
                // Answers with the request id at once, so Dart holds it before
                // TextToSpeechStreamCallback reports anything.
                ok(result, reqId)
            }
            // LLM text jobs
            "summaryByTextWithSplit" -> { speech().summaryByTextWithSplit(call.str("text"), AsrCallback(this, "summary")); ok(result) }
            "translateByTextWithSplit" -> {
                // Source language defaults to AUTO and target to EN_US, as in the audio
                // translation start.
                speech().translateByTextWithSplit(call.str("text"), call.lang("from"), call.lang("to", LanguageType.EN_US), AsrCallback(this, "translate"))
                ok(result)
            }
            "extracTraveInfoByText" -> { speech().extracTraveInfoByText(call.str("text"), AsrCallback(this, "travelInfo")); ok(result) }
            "cancelSplitRequest" -> { speech().cancelSplitRequest(); ok(result) }
            // Voice chat
            "startVoiceChat" -> { voiceChatMode = "phone"; voiceChat().startVoiceChat(call.startConfig()); ok(result) }
            "interruptAndStartVoiceChat" -> { voiceChat().interruptAndStartVoiceChat(call.startConfig()); ok(result) }
            "stopVoiceChat" -> { voiceChat().stopVoiceChat(); ok(result) }
            "stop" -> { voiceChat().stop(); ok(result) }
            "interrupt" -> { voiceChat().interrupt(); ok(result) }
            "forceCloseSocket" -> { voiceChat().forceCloseSocket(); ok(result) }
            "requestByText" -> { voiceChat().requestByText(call.str("text"), call.bool("abort", false), call.startConfig()); ok(result) }
            "getOpeningRemarks" -> { voiceChat().getOpeningRemarks(call.startConfig()); ok(result) }
            "synthesizeTts" -> { voiceChat().synthesizeTts(call.str("text")); ok(result) }
            "resetTextConversationContext" -> { voiceChat().resetTextConversationContext(); ok(result) }
            "setMultiTurnEnabled" -> { voiceChat().setMultiTurnEnabled(call.bool("enabled", true)); ok(result) }
            "setVoiceChatAudioFileSaveEnabled" -> { voiceChat().setVoiceChatAudioFileSaveEnabled(call.bool("enabled", false)); ok(result) }
            "audioPlayStart" -> { voiceChat().audioPlayStart(); ok(result) }
            "audioPlayEnd" -> { voiceChat().audioPlayEnd(); ok(result) }
            "setVcSpeaker" -> {
                val speaker = VcSpeaker().apply {
                    // Each field is read as text; a missing key leaves that field null.
                    id = call.str("id"); name = call.str("name"); type = call.str("type"); role = call.str("role")
                }
                voiceChat().setVcSpeaker(speaker)
                ok(result)
            }
            "getVcSpeaker" -> ok(result, voiceChat().getVcSpeaker()?.let { speakerToMap(it) })
            "getVcSpeakerList" -> ClientApiImpl.getVcSpeakerList(SpeakerListCallback(this, result))
            "prepareUploadImage" -> { voiceChat().prepareUploadImage(); ok(result) }
            "fireImageData" -> { voiceChat().fireImageData(call.bytes("image")); ok(result) }
            "recognizeImageByText" -> {
                voiceChat().recognizeImageByText(call.str("text"), call.bytes("image"), call.bool("abort", false))
                ok(result)
            }
            // Question solving
            "solve" -> {
                // When fromValue gives null for the scene argument, SOLVE_QUESTION_TEXT is used.
                val scene = QuestionSolveScene.fromValue(call.str("scene")) ?: QuestionSolveScene.SOLVE_QUESTION_TEXT
                questions().solve(call.bytes("image"), scene, call.str("prompt"), call.bool("enableStream", false), QuestionSolveCallback(this))
                // Answers at once; results arrive later through QuestionSolveCallback.
                ok(result)
            }
            "solveQuestion" -> { questions().solveQuestion(call.bytes("image"), call.str("prompt"), QuestionSolveCallback(this)); ok(result) }
            "answerQuestion" -> { questions().answerQuestion(call.bytes("image"), call.str("prompt"), QuestionSolveCallback(this)); ok(result) }
            "correctHomework" -> { questions().correctHomework(call.bytes("image"), QuestionSolveCallback(this)); ok(result) }
            "locateQuestions" -> { questions().locateQuestions(call.bytes("image"), QuestionSolveCallback(this)); ok(result) }
            "resetQuestionSession" -> { questions().resetSession(); ok(result) }
            // Voice clone
            "startVoiceClone" -> { ClientApiImpl.getVoiceCloneManager().startVoiceClone(); ok(result) }
            "stopVoiceClone" -> { ClientApiImpl.getVoiceCloneManager().stopVoiceClone(); ok(result) }
            "getVoiceCloneText" -> ok(result, ClientApiImpl.getVoiceCloneManager().getVoiceCloneText())
            // Podcast
            "startPodcast" -> { ClientApiImpl.getPodcastManager().startPodcast(call.str("content"), PodcastCallback(this)); ok(result) }
            "cancelPodcast" -> { ClientApiImpl.getPodcastManager().cancelPodcast(); ok(result) }
            // File tasks
            "createFileAsrTask" -> FileProcessingManager.createFileAsrTask(File(call.str("path") ?: ""), call.lang("language"),
                call.bool("needSummary", false), call.bool("needSpeakerDiarization", false), call.int("channelCount", 1),
                call.str("format") ?: "wav", call.str("codec") ?: "raw", FileTaskCallbackAdapter(this, result))
            "createTextSummaryTask" -> FileProcessingManager.createTextSummaryTask(call.str("text") ?: "", call.lang("language"),
                FileTaskCallbackRelay(this, result))
            "addQueryTaskId" -> { FileProcessingManager.addQueryTaskId(call.str("taskId") ?: ""); ok(result) }
            "cancelQueryTaskId" -> { FileProcessingManager.cancelQueryTaskId(call.str("taskId") ?: ""); ok(result) }
            "removeAllQueryTask" -> { FileProcessingManager.removeAllQueryTask(); ok(result) }
            // Text to image
            "startTextToImage" -> {
                // count defaults to 1, and the size to 1024 by 1024.
                ClientApiImpl.startTextToImage(call.str("description"), call.int("count", 1), call.int("width", 1024),
                    call.int("height", 1024), TextToImageCallbackAdapter(this))
                ok(result)
            }
            "queryByTaskId" -> { ClientApiImpl.queryByTaskId(call.str("taskId"), TextToImageCallbackAdapter(this)); ok(result) }
            "cancelTextToImage" -> { ClientApiImpl.cancelTextToImage(call.str("taskId")); ok(result) }
            // Device features, files and recording
            "getTcFeatureList" -> devices().getTcFeatureList(TcFeatureCallback(this, result))
            "getCurrentTcId" -> ok(result, devices().getCurrentTcId())
            "isTcFeatureEnabled" -> {
                val sub = call.str("subFeature")
                // Without subFeature, the one-argument overload is called.
                ok(result, if (sub == null) devices().isTcFeatureEnabled(call.str("feature")) else devices().isTcFeatureEnabled(call.str("feature"), sub))
            }
            "getDeviceAudioFiles" -> devices().getDeviceAudioFiles(call.int("type", 0), GetFileCallback(this, result))
            "downloadDeviceAudioFile" -> {
                // fileSize, fileType and type default to 0 and fileChannel to 1; fileId stays null
                // when it is not sent.
                val file = DeviceAudioFile(call.str("fileName"), call.int("fileSize", 0))
                file.fileType = call.int("fileType", 0)
                file.fileChannel = call.int("fileChannel", 1)
                file.fileId = call.argument<ByteArray>("fileId")
                // Status and progress become deviceFile.status and deviceFile.progress events. The
                // reply below does not wait for the download.
                AsrBtDataManager.getInstance().downLoadFile(file, object : IFileDownLoadCallback {
                    override fun onStatusChange(status: Int, filePath: String?) =
                        dispatchSdkEvent("deviceFile.status", data = mapOf("status" to status, "path" to filePath))
                    override fun onProgressChange(progress: Int) =
                        dispatchSdkEvent("deviceFile.progress", data = mapOf("progress" to progress))
                })
                ok(result)
            }
            "setBleRecordFileSaveEnabled" -> { devices().setBleRecordFileSaveEnabled(call.bool("enabled", false)); ok(result) }
            "isBleRecordFileSaveEnabled" -> ok(result, devices().isBleRecordFileSaveEnabled())
            "startDeviceRecord" -> {
                // The TTS type is fixed to STREAM here; the target language defaults to EN_US and
                // speed to 1.
                speech().getBluetoothDeviceHandler().startDeviceRecord(call.int("type", 0), call.bool("translate", false),
                    call.lang("from"), call.lang("to", LanguageType.EN_US), call.bool("tts", false), call.ttsFormat(), TTsType.STREAM,
                    call.float("speed", 1f), call.str("path"))
                ok(result)
            }
            "startDeviceRecorder" -> { speech().getBluetoothDeviceHandler().startDeviceRecorder(call.int("type", 0)); ok(result) }
            "stopDeviceRecorder" -> { speech().getBluetoothDeviceHandler().stopDeviceRecorder(call.int("type", 0)); ok(result) }
            "startA2DPTranslate" -> {
                speech().getBluetoothDeviceHandler().startA2DPTranslate(call.lang("from"), call.lang("to", LanguageType.EN_US))
                ok(result)
            }
            "stopA2DPTranslate" -> { speech().getBluetoothDeviceHandler().stopA2DPTranslate(); ok(result) }
            "setDeviceTranslateLanguage" -> {
                speech().getBluetoothDeviceHandler().setDeviceTranslateLanguage(call.lang("from"), call.lang("to", LanguageType.EN_US))
                ok(result)
            }
            "setCallChannelCount" -> { speech().getBluetoothDeviceHandler().setCallChannelCount(call.int("count", 1)); ok(result) }
            "startDeviceVoiceChat" -> {
                // Marks voice chat as device-driven; the phone start sets "phone" again.
                voiceChatMode = "device"
                voiceChat().getBluetoothDeviceHandler().startVoiceChat(call.startConfig())
                ok(result)
            }
            "stopDeviceVoiceChat" -> { voiceChat().getBluetoothDeviceHandler().stopVoiceChat(call.int("reason", 0)); ok(result) }
            "setEnableTextSync" -> { SdkManager.getInstance().setEnableTextSync(call.bool("enabled", false)); ok(result) }
            "setEmotionSyncEnabled" -> { SdkManager.getInstance().setEmotionSyncEnabled(call.bool("enabled", false)); ok(result) }
            else -> return false
        }
        // Reached only by a matched branch; the else branch returned false above.
        return true
    }

    /**
     * Random UUID text for requests that arrive without a reqId.
     */
    private fun newRequestId(): String = java.util.UUID.randomUUID().toString()

    companion object {
        const val TAG = "StarburstBleAuthPlugin"
        // These channel names must match the ones the Dart side opens; any other name leaves that
        // channel without a counterpart.
        const val METHOD_CHANNEL = "com.rose.starburst_ble_auth/methods"
        const val SDK_EVENTS = "com.rose.starburst_ble_auth/sdk_events"
        const val AUTH_EVENTS = "com.rose.starburst_ble_auth/auth_events"
        const val SEND_TO_BLE = "com.rose.starburst_ble_auth/send_to_ble"
        const val LOG_CHANNEL = "com.rose.starburst_ble_auth/sdk_log"
        /** CallbackRouter's kind that turns file task progress into fileTask.* events. */
        const val FILE_TASK_LISTENER = 1
    }
}
