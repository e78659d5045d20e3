/*
 * Runs a voice-chat session on top of the shared recorder and the VoiceChatWs socket. Recording
 * starts first, and chunks are held in a short pre-VAD cache. When VAD reports speech, a dialog
 * opens and the cache is flushed, then live audio goes out through the packetizer. VAD end,
 * errors, idle timeouts and explicit stops are funneled into a main-looper Handler so teardown
 * runs serially. Audio-thread upload state is guarded by audioUploadLock, while the cache has its
 * own monitor. Pending idle and end messages carry a generation number, so bumping
 * idleTimeoutGeneration turns older ones into no-ops.
 */
package com.pellanex.sdk.business

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import app.link.SdkManager
import com.pellanex.sdk.api.AudioScene
import com.pellanex.sdk.api.ISpeakerListCallback
import com.pellanex.sdk.api.IVoiceChatCallback
import com.pellanex.sdk.api.IVoiceChatManager
import com.pellanex.sdk.core.audio.AudioUploadPacketizer
import com.pellanex.sdk.core.feature.TcFeatureManager
import com.pellanex.sdk.core.model.VoiceChatIntent
import com.pellanex.sdk.core.recorder.AudioStoragePathResolver
import com.pellanex.sdk.core.recorder.BaseAudioRecorder
import com.pellanex.sdk.core.recorder.IBaseAudioRecorder
import com.pellanex.sdk.core.recorder.StarburstAudioRecorder
import com.pellanex.sdk.core.voicechat.VoiceChatBtDataManager
import com.pellanex.sdk.core.voicechat.VoiceChatWs
import com.pellanex.sdk.req.VcSpeaker
import com.pellanex.sdk.req.VoiceChatStartConfig
import com.pellanex.sdk.utils.LogUtils
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 语音聊天管理器（单例）
 * <p>
 * - 支持语音录音和识别
 * - 支持 VAD（语音活动检测）自动停止
 * - 支持视觉对话（两阶段：先发 TEXT，再发 IMAGE + IMAGEEND）
 */
class VoiceChatManager : IVoiceChatManager {
    /**
     * Set only by the private constructor; getInstance passes context.applicationContext, so the
     * singleton never holds an Activity context.
     */
    private val appContext: Context
    /**
     * Private so that the only way to get an instance is getInstance in the companion.
     */
    private constructor(appContext: Context) {
        this.appContext = appContext
    }

    /**
     * Payload for MSG_END and MSG_IDLE_TIMEOUT. The handler drops the message when generation
     * differs from idleTimeoutGeneration at handling time, and sender is only logged.
     */
    data class IdleTimeoutMessage(
        val generation: Long,
        val sender: String?
    )
    
    // 当前对话 ID
    private var dialogId = 0
    
    
    // ASR 是否已开始
    @Volatile
    private var isAsrStarted = false
    /**
     * True between the recorder's onStarted and onStopped or onError, and cleared by
     * forceCloseSocket and release. isVoiceChatRecordingActive checks it before asking the
     * recorder itself.
     */
    @Volatile
    private var isVoiceChatRecordingStarted = false

    /**
     * Toggled by audioPlayStart and audioPlayEnd. With feature_interrupt_chat off, VAD starts are
     * ignored while it is true.
     */
    @Volatile
    private var isTtsPlaying = false

    // 对话请求类型（start / multi_start）
    private var dialogRequestType = DIALOG_REQUEST_TYPE_START

    // 是否在等待发送图片
    private var isWaitCurrentImageSend = false

    // 设备蓝牙
    private val bluetoothDeviceController: IVoiceChatManager.IBluetoothDeviceController = object : IVoiceChatManager.IBluetoothDeviceController {
        // Same as the config overload with a default VoiceChatStartConfig.
        override fun startVoiceChat() {
            startVoiceChat(VoiceChatStartConfig())
        }

        // Needs a configured speaker. The conversation is marked active before the Bluetooth
        // manager starts, and the manager receives a copy rather than the caller's config object.
        override fun startVoiceChat(config: VoiceChatStartConfig?) {
            if (!ensureVcSpeakerConfigured()) {
                LogUtils.infoForced(TAG, "voicechat.bluetooth.start blocked: speaker not set")
                return
            }
            VoiceChatWs.getInstance().setConversationActive(true)
            VoiceChatBtDataManager.getInstance().startVoiceChat(copyOrDefault(config))
        }

        // Reverse order of start: the Bluetooth side stops first, then the socket conversation is
        // marked inactive.
        override fun stopVoiceChat(reason: Int) {
            VoiceChatBtDataManager.getInstance().stopVoiceChat(reason)
            VoiceChatWs.getInstance().setConversationActive(false)
        }

        // This and the next two methods pass straight through to VoiceChatBtDataManager with no
        // local state change.
        override fun syncPlayTtsToDevice(ttsId: Int) {
            VoiceChatBtDataManager.getInstance().startPlayAudio(ttsId)
        }

        override fun syncStopPlayTtsToDevice(ttsId: Int) {
            VoiceChatBtDataManager.getInstance().stopPlayAudio(ttsId)
        }

        override fun setStopNeedInterrupt(isNeedInterrupt: Boolean) {
            VoiceChatBtDataManager.getInstance().setStopNeedInterrupt(isNeedInterrupt)
        }
    }

    // 本地回调（用于空闲超时与错误收敛）
    private val localVoiceChatCallback = object : IVoiceChatCallback {
        override fun onOpen() {
        }

        override fun onAudioFileSave(filePath: String?) {
        }

        override fun onStateChange(state: String?) {
        }

        // ASR, response and speech events only remove the pending idle message without bumping the
        // generation. The timer is re-armed by the next audio chunk while a dialog is open, or by
        // audioPlayEnd.
        override fun onAsr(seq: Int, isFinished: Boolean, text: String?) {
            cancelIdleTimeout()
        }

        override fun onIntent(intent: VoiceChatIntent?, seq: Int, message: String?) {
        }

        override fun onResponse(seq: Int, isFinished: Boolean, text: String?) {
            cancelIdleTimeout()
        }

        override fun onSpeech(seq: Int, bytes: Int, opusFrames: Int, payload: ByteArray?) {
            cancelIdleTimeout()
        }

        override fun onTtsSampleRate(seq: Int, sampleRate: Int) {
        }

        // Any other error code ends the conversation. Upload is discarded without flushing,
        // recording stops, and a single MSG_END goes through the handler's common teardown.
        override fun onError(errorCode: Int, message: String?) {
            // 6400 / 6201 不结束当前对话
            if (errorCode == 6400 || errorCode == 6201) {
                return
            }
            VoiceChatWs.getInstance().setConversationActive(false)
            discardCurrentAudioUpload()
            SdkManager.getInstance().recorder?.stopRecording()
            // Bumping first invalidates any queued idle message. The END posted below reads the
            // new value, so it passes the handler's generation check.
            advanceIdleTimeoutGeneration("voice chat error")
            // 避免重复的 END / idle 副作用，这里直接进入统一收敛入口
            mHandler.removeMessages(MSG_END)
            val msg2 = Message.obtain()
            msg2.obj = IdleTimeoutMessage(idleTimeoutGeneration, "onError")
            msg2.what = MSG_END
            mHandler.sendMessage(msg2)
        }
    }

    /**
     * Captured in onStarted. prepareNextVoiceChatRoundFromCurrentRecording refuses to start a
     * round while it or lastRecordCodec is null or empty.
     */
    @Volatile
    private var lastRecordFormat: String? = null
    @Volatile
    private var lastRecordCodec: String? = null
    /**
     * Package sizes from the last onStarted, zeroed again by release.
     */
    @Volatile
    private var lastOpusInputPackageSize = 0
    @Volatile
    private var lastOpusOutputPackageSize = 0
    /**
     * Per-session copy made by copyOrDefault. Idle-timeout scheduling, the handler and every
     * VoiceChatWs.start call read it.
     */
    @Volatile
    private var startConfig = VoiceChatStartConfig()
    /**
     * Recomputed on every start as feature_multi_turn_chat AND multiTurnOverride, with null
     * treated as true. When false, the first VAD end stops recording.
     */
    @Volatile
    private var isMultiTurnEnabled = true
    /**
     * Caller preference from setMultiTurnEnabled; null means none was given.
     */
    @Volatile
    private var multiTurnOverride: Boolean? = null
    /**
     * Refreshed from feature_interrupt_chat in prepareVoiceChatStart.
     */
    @Volatile
    private var isInterruptEnabled = true
    /**
     * Refreshed from feature_vision_chat on start and whenever an image dialog type is chosen.
     * When false, the request type falls back to "start".
     */
    @Volatile
    private var isVisionChatEnabled = true
    /**
     * Incremented by advanceIdleTimeoutGeneration on every state change. Only messages carrying an
     * IdleTimeoutMessage are checked against it; a String-sender END is never filtered.
     */
    @Volatile
    private var idleTimeoutGeneration = 0L
    /**
     * Wall-clock deadline in ms before which VAD starts are ignored; 0 means no suppression. It is
     * set by prepareNextVoiceChatRoundFromCurrentRecording and cleared when a start is accepted or
     * recording ends.
     */
    @Volatile
    private var vadStartSuppressedUntilMs = 0L
    /**
     * Starts at PRE_VAD_CACHE_BYTES_LIMIT (25600) and is replaced on each onStarted by the
     * codec-aware value for the same 800 ms.
     */
    @Volatile
    private var preVadCacheBytesLimit = PRE_VAD_CACHE_BYTES_LIMIT
    /**
     * FIFO of copied recorder chunks from before ASR starts. It is locked on its own monitor,
     * which the VAD-start path takes while already holding audioUploadLock.
     */
    private val preVadCacheBuffer = ArrayDeque<ByteArray>()
    /**
     * Regroups recorder chunks into upload packets. It is configured on each onStarted, reset when
     * a dialog opens or is discarded, and drained on a graceful stop.
     */
    private val audioUploadPacketizer = AudioUploadPacketizer()
    /**
     * Guards isAsrStarted changes, dialogId increments in dialog-opening paths and all packetizer
     * use. Each chunk is therefore either cached or uploaded to one dialog, never split across a
     * transition.
     */
    private val audioUploadLock = Any()
    /**
     * Running byte total of preVadCacheBuffer, kept in step with every add, remove and clear.
     */
    private var preVadCacheBytes = 0

    /**
     * Called for each recorder chunk. While a dialog is open the chunk is uploaded and the idle
     * timer re-armed; otherwise it goes to the cache and the timer keeps running down. So with no
     * speech, the timeout armed at recording start can end the conversation.
     */
    private val audioDataFiredListener = object : BaseAudioRecorder.AudioDataFiredListener {
        override fun onAudioDataFired(audioBytes: ByteArray) {
            val hasVoiceSession = synchronized(audioUploadLock) {
                if (isAsrStarted) {
                    uploadAudioLocked(audioBytes)
                    true
                } else {
                    cachePreVadAudio(audioBytes)
                    false
                }
            }
            // Scheduling happens after the lock is released, so Handler calls never run while
            // audioUploadLock is held.
            if (hasVoiceSession) {
                scheduleConfiguredIdleTimeout("audioData")
            }
        }
    }

    // 录音状态回调
    private val voiceChatRecorderStateListener = object : IBaseAudioRecorder.RecorderStateListener {
        // Order matters here. The generation is bumped and the old cache cleared, the format is
        // stored, and the packetizer is configured under the lock. Only then is the audio listener
        // attached, so the first chunk sees the new configuration. The idle timer is armed last
        // before the VAD listener is installed.
        override fun onStarted(format: String, codec: String, inputPackageSize: Int, outputPackageSize: Int) {
            LogUtils.infoForced(TAG, "voicechat.record start: format=$format, codec=$codec")
            LogUtils.d(TAG, "VoiceChatManager startVoiceChat onStarted")
            advanceIdleTimeoutGeneration("recording started")
            isVoiceChatRecordingStarted = true
            clearPreVadCache("recording started")
            lastRecordFormat = format
            lastRecordCodec = codec
            lastOpusInputPackageSize = inputPackageSize
            lastOpusOutputPackageSize = outputPackageSize
            synchronized(audioUploadLock) {
                audioUploadPacketizer.configure(codec, inputPackageSize, outputPackageSize)
            }
            // For example, PCM and an encoded codec give different byte counts for the same 800 ms
            // window, so the cache limit follows the active codec.
            preVadCacheBytesLimit = resolvePreVadCacheBytesLimit(codec, inputPackageSize, outputPackageSize)
            SdkManager.getInstance().recorder?.addOnAudioDataFiredListener(audioDataFiredListener)
            scheduleConfiguredIdleTimeout("recordingStarted")

            SdkManager.getInstance().recorder?.setOnVadStateChangeListener(object : BaseAudioRecorder.VadStateChangeListener {
                    // Reads dialogId under the lock only when a dialog is open, then calls
                    // prefetch outside the lock. With no open dialog it does nothing.
                    override fun onVadPrefetch() {
                        val currentDialogId = synchronized(audioUploadLock) {
                            if (isAsrStarted) dialogId else null
                        }
                        if (currentDialogId != null) {
                            LogUtils.infoForced(TAG, "voicechat.vad prefetch: dialogId=$currentDialogId")
                            VoiceChatWs.getInstance().prefetch(currentDialogId)
                        }
                    }

                    override fun onVadStateChange(isVadStarted: Boolean) {
                        LogUtils.d(
                            TAG,
                            "onVadStateChange isVadStarted -> $isVadStarted,  isAsrStarted -> $isAsrStarted, " +
                                "preVadCacheBuffer.isNotEmpty() -> ${preVadCacheBuffer.isNotEmpty()}"
                        )
                        if (isVadStarted) {
                            val nowMs = System.currentTimeMillis()
                            // Example: after interruptAndStartVoiceChat at t=1000 ms the deadline
                            // is 1500, so a start reported at 1300 is dropped along with the
                            // cached audio, and one at 1600 is accepted.
                            if (nowMs < vadStartSuppressedUntilMs) {
                                LogUtils.d(
                                    TAG,
                                    "ignore suppressed VAD start, remainMs=${vadStartSuppressedUntilMs - nowMs}"
                                )
                                clearPreVadCache("suppressed vad start")
                                return
                            }
                            // Once a start passes the window, the deadline is cleared so later
                            // starts skip the comparison's effect.
                            vadStartSuppressedUntilMs = 0L
                            if (!isInterruptEnabled && isTtsPlaying) {
                                // 功能位关闭时，在 TTS 播放期间完全忽略 VAD，避免误触 ASR
                                LogUtils.d(TAG, "VAD suppressed while TTS playing (feature_interrupt_chat=false)")
                                return
                            }
                            // 开始语音识别
                            synchronized(audioUploadLock) {
                                // Only the first VAD start of a dialog opens one; further starts
                                // while isAsrStarted is true change nothing.
                                if (!isAsrStarted) {
                                    // Clearing leftover bytes keeps the previous dialog's tail out
                                    // of the new dialog's first packet.
                                    audioUploadPacketizer.reset()
                                    // Each voice dialog gets the next id. MSG_STOP messages
                                    // carrying an older id are dropped by the handler.
                                    dialogId++
                                    VoiceChatWs.getInstance().start(
                                        dialogId,
                                        format,
                                        codec,
                                        inputPackageSize,
                                        outputPackageSize,
                                        resolveDialogRequestType(false),
                                        startConfig
                                    )
                                    // The cached audio, up to the cache limit, is uploaded right
                                    // after start and before any live chunk. The audio thread is
                                    // blocked on audioUploadLock until this finishes, so the order
                                    // holds.
                                    synchronized(preVadCacheBuffer) {
                                        while (!preVadCacheBuffer.isEmpty()) {
                                            uploadAudioLocked(preVadCacheBuffer.removeFirst())
                                        }
                                        preVadCacheBytes = 0
                                    }
                                    // Set only after the flush; chunks arriving once the lock is
                                    // released take the upload path.
                                    isAsrStarted = true
                                }
                            }
                        } else {
                            // VAD 结束，停止当前这一轮上传
                            if (isAsrStarted) {
                                // VAD end posts an immediate MSG_STOP for the current dialog. The
                                // handler decides whether to stop now or wait for an image.
                                sendStopMessage(dialogId, 0L)
                                if (!isMultiTurnEnabled) {
                                    // In single-turn mode recording ends after the first
                                    // utterance. The VAD listener is detached first so the stop
                                    // does not fire another VAD event through it. Exceptions are
                                    // swallowed.
                                    runCatching {
                                        advanceIdleTimeoutGeneration("single turn vad ended")
                                        SdkManager.getInstance().recorder?.setOnVadStateChangeListener(null)
                                        SdkManager.getInstance().recorder?.stopRecording()
                                    }
                                }
                            }
                        }
                    }
                })
        }

        // Undoes onStarted: the audio and VAD listeners are detached, suppression is cleared, and
        // the cache and VAD are reset. No dialog-end message is sent from here.
        override fun onStopped() {
            LogUtils.infoForced(TAG, "voicechat.record stop")
            advanceIdleTimeoutGeneration("recording stopped")
            isVoiceChatRecordingStarted = false
            vadStartSuppressedUntilMs = 0L
            SdkManager.getInstance().recorder?.removeOnAudioDataFiredListener(audioDataFiredListener)
            SdkManager.getInstance().recorder?.setOnVadStateChangeListener(null)
            resetVadForNextRound("recording stopped")
        }

        // Same cleanup as onStopped, then every registered callback gets error 1000 with the
        // recorder message.
        override fun onError(msg: String) {
            LogUtils.infoForced(TAG, "voicechat.record failed: msg=$msg")
            advanceIdleTimeoutGeneration("recording error")
            isVoiceChatRecordingStarted = false
            vadStartSuppressedUntilMs = 0L
            SdkManager.getInstance().recorder?.removeOnAudioDataFiredListener(audioDataFiredListener)
            SdkManager.getInstance().recorder?.setOnVadStateChangeListener(null)
            resetVadForNextRound("recording error")
            LogUtils.d(TAG, "(startVoiceChat)error start: $msg")
            notifyError(1000, "audioRecoder error： $msg")
        }

        override fun onFileSaved(rawPcmPath: String) {
            LogUtils.d(TAG, "onFileSaved: $rawPcmPath")
            // A blank path or the literal "fail" is not forwarded to the socket.
            if (!rawPcmPath.isBlank() && rawPcmPath != "fail") {
                VoiceChatWs.getInstance().notifyAudioFileSaved(rawPcmPath)
            }
        }
    }

    // 主线程 Handler
    private val mHandler: Handler by lazy {
        // Main-looper handler created on first use. STOP, END and IDLE messages are handled one at
        // a time in posting order, so these transitions never overlap each other.
        Handler(Looper.getMainLooper()) { msg ->
            when (msg.what) {
                MSG_STOP -> {
                    // obj is the boxed dialog id from sendStopMessage. A different id means a
                    // newer dialog has started, so the stop is ignored; a missing id applies to
                    // the current dialog.
                    val targetDialogId = msg.obj as? Int
                    if (targetDialogId != null && targetDialogId != dialogId) {
                        LogUtils.d(TAG, "ignore stale MSG_STOP targetDialogId=$targetDialogId, currentDialogId=$dialogId")
                        return@Handler true
                    }
                    LogUtils.d(TAG, "mHandler -> MSG_STOP dialogId=${targetDialogId ?: dialogId}, isSendingImage ->$isWaitCurrentImageSend")
                    // While an image is awaited, the stop is re-posted every 1000 ms as long as a
                    // dialog is open, until fireImageData clears the flag. If no dialog is open,
                    // the message is dropped.
                    if (!isWaitCurrentImageSend) {
                        stopCurrentAudioUpload()
                        resetVadForNextRound("dialog stopped")
                    } else if (isAsrStarted) {
                        sendStopMessage(targetDialogId ?: dialogId, 1000L)
                    }
                }

                MSG_END, MSG_IDLE_TIMEOUT -> {
                    val idleInfo = msg.obj as? IdleTimeoutMessage
                    val msgName = if (msg.what == MSG_IDLE_TIMEOUT) "MSG_IDLE_TIMEOUT" else "MSG_END"
                    // Disabled idle timeouts are dropped and the generation bumped. This applies
                    // only to MSG_IDLE_TIMEOUT; MSG_END continues.
                    if (msg.what == MSG_IDLE_TIMEOUT && !startConfig.isIdleTimeoutEnable) {
                        LogUtils.d(TAG, "ignore MSG_IDLE_TIMEOUT because idle timeout is disabled, sender=${idleInfo?.sender}")
                        advanceIdleTimeoutGeneration("idle timeout disabled")
                        return@Handler true
                    }
                    // Only IdleTimeoutMessage payloads are generation-checked. ENDs posted with a
                    // String obj (stopVoiceChat, recognizeImageByText) always reach the teardown.
                    if (idleInfo != null && idleInfo.generation != idleTimeoutGeneration) {
                        LogUtils.d(
                            TAG,
                            "ignore stale $msgName sender=${idleInfo.sender}, generation=${idleInfo.generation}, current=$idleTimeoutGeneration"
                        )
                        return@Handler true
                    }
                    val sender = idleInfo?.sender ?: msg.obj
                    LogUtils.d(TAG, "Received from Sender: $sender, what = $msgName")
                    // Full teardown: the generation is bumped, upload discarded without flushing
                    // the tail or calling the socket's stop, recording stopped, VAD reset and
                    // recorder listeners cleared. The conversation is then marked inactive and
                    // callbacks get "over" with the current dialogId.
                    advanceIdleTimeoutGeneration(msgName)
                    discardCurrentAudioUpload()
                    SdkManager.getInstance().recorder?.stopRecording()
                    resetVadForNextRound(msgName)
                    SdkManager.getInstance().recorder?.clearListeners()
                    VoiceChatWs.getInstance().setConversationActive(false)
                    notifyStateChange(dialogId, "over")
                }
            }
            // Every message, including unknown what values, is reported as handled.
            true
        }
    }

    companion object {
        private const val TAG = "VoiceChatManager"
        private const val DIALOG_REQUEST_TYPE_START = "start"
        private const val DIALOG_REQUEST_TYPE_MULTI_START = "multi_start"
        // 音频数据处理线程触发停止
        private const val MSG_STOP = 103

        // VoiceChatManager线程处理TTS
        private const val MSG_PLAY_AUDIO = 105

        // 结束当前对话
        private const val MSG_END = 104

        // 空闲超时，主动关闭当前对话
        private const val MSG_IDLE_TIMEOUT = 106

        /**
         * Length in ms of the VAD-start suppression window after interruptAndStartVoiceChat.
         */
        private const val INTERRUPT_VAD_START_SUPPRESS_MS = 500L

        // ASR 启动前缓存最近一段录音，前缀提前到 VAD 之前
        private const val PRE_VAD_CACHE_SAMPLE_RATE = 16000
        /**
         * 16000 samples/s × 16 bits / 8 = 32000 bytes per second of 16-bit mono PCM.
         */
        private const val PRE_VAD_CACHE_BYTES_PER_SECOND = PRE_VAD_CACHE_SAMPLE_RATE * 16 / 8
        private const val PRE_VAD_CACHE_MS = 800
        /**
         * 32000 × 800 / 1000 = 25600 bytes; this is used only until the first onStarted computes a
         * codec-specific limit.
         */
        private const val PRE_VAD_CACHE_BYTES_LIMIT = PRE_VAD_CACHE_BYTES_PER_SECOND * PRE_VAD_CACHE_MS / 1000
        @Volatile
        private var instance: VoiceChatManager? = null

        /**
         * Double-checked locking on the volatile instance. The context matters only on the first
         * call; later contexts are ignored.
         */
        @JvmStatic
        fun getInstance(context: Context): VoiceChatManager {
            return instance ?: synchronized(this) {
                instance ?: VoiceChatManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    /**
     * 发送消息
     */
    private fun sendStopMessage(target_dialog_id: Int, delayMs: Long) {
        // A positive delay uses sendMessageDelayed, and 0 posts at once. The Int obj is what the
        // handler's `as? Int` reads back.
        val msg = Message.obtain()
        msg.what = MSG_STOP
        msg.obj = target_dialog_id
        if (delayMs > 0L) {
            mHandler.sendMessageDelayed(msg, delayMs)
        } else {
            mHandler.sendMessage(msg)
        }
    }

    /**
     * For images, re-reads the vision feature and may permanently change dialogRequestType.
     * Otherwise it returns whatever type is currently set.
     */
    private fun resolveDialogRequestType(hasImage: Boolean): String {
        if (hasImage) {
            useImageDialogType()
        }
        return dialogRequestType
    }

    /**
     * Asks the packetizer how many bytes PRE_VAD_CACHE_MS (800 ms) takes for this codec and
     * package sizes.
     */
    private fun resolvePreVadCacheBytesLimit(
        codec: String,
        inputPackageSize: Int,
        outputPackageSize: Int
    ): Int {
        return AudioUploadPacketizer.calculateBytesForDuration(
            codec,
            inputPackageSize,
            outputPackageSize,
            PRE_VAD_CACHE_MS
        )
    }

    /**
     * Stores a copy, then drops the oldest chunks while over the limit, always keeping at least
     * one. Example: with a 25600 limit and 3200-byte chunks, the ninth chunk brings the total to
     * 28800 and one chunk is dropped, back to 25600. A single chunk larger than the limit is kept
     * alone.
     */
    private fun cachePreVadAudio(audioBytes: ByteArray) {
        synchronized(preVadCacheBuffer) {
            val copied = audioBytes.copyOf()
            preVadCacheBuffer.addLast(copied)
            preVadCacheBytes += copied.size
            while (preVadCacheBytes > preVadCacheBytesLimit && preVadCacheBuffer.size > 1) {
                val removed = preVadCacheBuffer.removeFirst()
                preVadCacheBytes -= removed.size
            }
        }
    }

    /**
     * Logs only when something was cached; the clear itself always runs.
     */
    private fun clearPreVadCache(reason: String) {
        synchronized(preVadCacheBuffer) {
            if (preVadCacheBuffer.isNotEmpty() || preVadCacheBytes > 0) {
                LogUtils.d(
                    TAG,
                    "clearPreVadCache reason=$reason, frameCount=${preVadCacheBuffer.size}, bytes=$preVadCacheBytes"
                )
            }
            preVadCacheBuffer.clear()
            preVadCacheBytes = 0
        }
    }

    /**
     * Increments the generation and removes queued idle messages. A queued MSG_END still carrying
     * the old generation is ignored when it is handled.
     */
    private fun advanceIdleTimeoutGeneration(reason: String) {
        idleTimeoutGeneration += 1L
        mHandler.removeMessages(MSG_IDLE_TIMEOUT)
        LogUtils.d(
            TAG,
            "advanceIdleTimeoutGeneration reason=$reason, generation=$idleTimeoutGeneration"
        )
    }

    /**
     * Removes the pending idle message without bumping the generation, so a later schedule behaves
     * normally.
     */
    private fun cancelIdleTimeout() {
        mHandler.removeMessages(MSG_IDLE_TIMEOUT)
    }

    /**
     * The generation is captured before posting; at most one idle message is pending because any
     * earlier one is removed first.
     */
    private fun scheduleIdleTimeout(reason: String, timeoutMs: Long) {
        val generation = idleTimeoutGeneration
        mHandler.removeMessages(MSG_IDLE_TIMEOUT)
        val msg = Message.obtain()
        msg.what = MSG_IDLE_TIMEOUT
        msg.obj = IdleTimeoutMessage(generation, reason)
        mHandler.sendMessageDelayed(msg, timeoutMs)
    }

    /**
     * When idle timeout is disabled, any pending idle message is removed instead. A non-positive
     * idleTimeoutMillis falls back to 10000 ms.
     */
    private fun scheduleConfiguredIdleTimeout(reason: String) {
        if (!startConfig.isIdleTimeoutEnable) {
            mHandler.removeMessages(MSG_IDLE_TIMEOUT)
            return
        }
        scheduleIdleTimeout(reason, startConfig.idleTimeoutMillis.takeIf { it > 0L } ?: 10000L)
    }

    /**
     * Graceful end of the current dialog. The flag is cleared, the packetizer tail sent and the
     * socket told to stop, all under the lock, so no chunk lands between the flush and the stop.
     */
    private fun stopCurrentAudioUpload() {
        synchronized(audioUploadLock) {
            isAsrStarted = false
            flushAudioUploadTailLocked()
            VoiceChatWs.getInstance().stop()
        }
    }

    /**
     * Abrupt end: buffered bytes are dropped and VoiceChatWs.stop is not called.
     */
    private fun discardCurrentAudioUpload() {
        synchronized(audioUploadLock) {
            isAsrStarted = false
            audioUploadPacketizer.reset()
        }
    }

    /**
     * Caller must hold audioUploadLock. Nothing is sent when the packetizer holds no bytes.
     */
    private fun flushAudioUploadTailLocked() {
        val tail = audioUploadPacketizer.drain()
        if (tail.isNotEmpty()) {
            VoiceChatWs.getInstance().data(tail)
        }
    }

    /**
     * Caller must hold audioUploadLock. A chunk can yield zero, one or several packets; bytes
     * short of a packet stay buffered until the next offer or drain.
     */
    private fun uploadAudioLocked(audioBytes: ByteArray) {
        audioUploadPacketizer.offer(audioBytes).forEach { packet ->
            VoiceChatWs.getInstance().data(packet)
        }
    }

    // ==================== 实现 IVoiceChatManager 接口 ====================
    override fun getVcSpeaker(): VcSpeaker? {
        // Speaker, speaker list, TTS speed and TTS sample rate are all held by VoiceChatWs; these
        // methods pass through.
        return VoiceChatWs.getInstance().getVcSpeaker()
    }

    override fun getVcSpeakerList(callback: ISpeakerListCallback?) {
        VoiceChatWs.getInstance().getSpeakerList(callback)
    }

    override fun setVcSpeaker(speaker: VcSpeaker?) {
        VoiceChatWs.getInstance().setVcSpeaker(speaker)
    }

    override fun setTtsSpeed(speedRatio: Float) {
        VoiceChatWs.getInstance().setTtsSpeed(speedRatio)
    }

    override fun setTtsSampleRate(sampleRate: Int) {
        VoiceChatWs.getInstance().setTtsSampleRate(sampleRate)
    }

    /**
     * Overrides audio file saving for the CHAT scene only.
     */
    override fun setVoiceChatAudioFileSaveEnabled(enabled: Boolean) {
        AudioStoragePathResolver.setSceneSaveEnabledOverride(AudioScene.CHAT, enabled)
        LogUtils.d(TAG, "setVoiceChatAudioFileSaveEnabled -> $enabled")
    }

    /**
     * Applies immediately and is remembered. The next prepareVoiceChatStart ANDs it with
     * feature_multi_turn_chat, so true cannot enable multi-turn when the feature is off.
     */
    override fun setMultiTurnEnabled(enabled: Boolean) {
        multiTurnOverride = enabled
        isMultiTurnEnabled = enabled
        LogUtils.d(TAG, "setMultiTurnEnabled -> $enabled")
    }

    /**
     * Blocks, notifying callbacks, when no speaker is set, when unauthenticated (-1002) or when
     * the socket reports it is started (1001). Otherwise it registers the local callback, opens
     * the socket if needed and requests the remarks with a copied config.
     */
    override fun getOpeningRemarks(startConfig: VoiceChatStartConfig?) {
        LogUtils.infoForced(TAG, "voicechat.openingRemarks request")
        if (!ensureVcSpeakerConfigured()) {
            LogUtils.infoForced(TAG, "voicechat.openingRemarks blocked: speaker not set")
            return
        }
        if (!SdkManager.getInstance().configStore.hasAuthentication()) {
            LogUtils.infoForced(TAG, "voicechat.openingRemarks blocked: not authenticated")
            notifyError(-1002, "未鉴权，请先鉴权")
            return
        }
        if (VoiceChatWs.getInstance().isStart()) {
            LogUtils.infoForced(TAG, "voicechat.openingRemarks blocked: dialog already starting")
            notifyError(1001, "VoiceChat is starting")
            return
        }

        registerLocalVoiceChatCallback()
        ensureVoiceChatWsOpen()
        VoiceChatWs.getInstance().requestOpeningRemarks(copyOrDefault(startConfig))
    }

    override fun getOpeningRemarks() {
        getOpeningRemarks(VoiceChatStartConfig())
    }

    override fun synthesizeTts(ttsContent: String?) {
        VoiceChatWs.getInstance().synthesizeTts(ttsContent)
    }

    override fun getBluetoothDeviceHandler(): IVoiceChatManager.IBluetoothDeviceController =
        this.bluetoothDeviceController

    /**
     * The local list, used by notifyStateChange and notifyError, keeps one entry per callback. On
     * the socket side an existing registration is removed before the add on the next line.
     */
    override fun setVoiceChatCallback(callback: IVoiceChatCallback) {
        // 避免重复回调叠加
        if (voiceChatCallbacks.contains(callback)) {
            VoiceChatWs.getInstance().removeVoiceChatCallback(callback)
        } else {
            voiceChatCallbacks.add(callback)
        }
        VoiceChatWs.getInstance().addVoiceChatCallback(callback)
    }

    override fun removeVoiceChatCallback(callback: IVoiceChatCallback) {
        voiceChatCallbacks.remove(callback)
        VoiceChatWs.getInstance().removeVoiceChatCallback(callback)
    }

    /**
     * Bumps the generation, which cancels the idle timer, and interrupts on the socket. Recording,
     * isAsrStarted and the packetizer are left untouched.
     */
    override fun interrupt() {
        LogUtils.d(TAG, "interrupt")
        advanceIdleTimeoutGeneration("interrupt")
        VoiceChatWs.getInstance().interrupt()
    }

    /**
     * Local teardown comes before the socket close: upload is discarded, recording stopped and VAD
     * reset. Unlike MSG_END, no "over" state is sent.
     */
    override fun forceCloseSocket() {
        LogUtils.d(TAG, "forceCloseSocket")
        advanceIdleTimeoutGeneration("force close socket")
        discardCurrentAudioUpload()
        isVoiceChatRecordingStarted = false
        vadStartSuppressedUntilMs = 0L
        VoiceChatWs.getInstance().setConversationActive(false)
        SdkManager.getInstance().recorder?.stopRecording()
        resetVadForNextRound("force close socket")
        VoiceChatWs.getInstance().forceCloseSocketByExternal()
    }

    override fun useDefaultDialogType() {
        dialogRequestType = DIALOG_REQUEST_TYPE_START
        LogUtils.d(TAG, "useDefaultDialogType -> $dialogRequestType")
    }

    /**
     * The multimodal type is used only when feature_vision_chat is allowed; otherwise it stays
     * "start".
     */
    override fun useMultiModalDialogType() {
        isVisionChatEnabled = TcFeatureManager.getInstance()
            .checkFeature("feature_vision_chat").isAllowed
        dialogRequestType = if (isVisionChatEnabled) {
            DIALOG_REQUEST_TYPE_MULTI_START
        } else {
            DIALOG_REQUEST_TYPE_START
        }
        LogUtils.d(TAG, "useMultiModalDialogType -> $dialogRequestType (visionEnabled=$isVisionChatEnabled)")
    }

    /**
     * Sets the wait flag, so a later MSG_STOP is re-posted rather than stopping the dialog before
     * fireImageData runs.
     */
    override fun prepareUploadImage() {
        LogUtils.d(TAG, "prepareUploadImage")
        useImageDialogType()
        isWaitCurrentImageSend = true
    }

    /**
     * Same choice as useMultiModalDialogType, without logging.
     */
    private fun useImageDialogType() {
        // 功能位关闭视觉时，强制使用非多模态类型
        isVisionChatEnabled = TcFeatureManager.getInstance()
            .checkFeature("feature_vision_chat").isAllowed
        dialogRequestType = if (isVisionChatEnabled) {
            DIALOG_REQUEST_TYPE_MULTI_START
        } else {
            DIALOG_REQUEST_TYPE_START
        }
    }

    /**
     * Opens an image-type dialog if none is open, sends the framed image and clears the wait flag,
     * letting the next MSG_STOP proceed.
     */
    override fun fireImageData(image: ByteArray) {
        ensureBinarySessionStarted(hasImage = true)
        val payload = prepareImageDataForUpload(image)

        LogUtils.d(TAG, "start send image data")
        VoiceChatWs.getInstance().firePayloadData(payload)
        isWaitCurrentImageSend = false
        LogUtils.d(TAG, "start send image end")
    }

    /**
     * Opens a dialog of the current type if none is open, then sends the UTF-8 text in a TEXT
     * frame.
     */
    private fun fireTextData(fixedTextContent: String) {
        ensureBinarySessionStarted()
        val payload = prepareTextDataForUpload(fixedTextContent.toByteArray(Charsets.UTF_8))
        LogUtils.d(TAG, "start send text: $fixedTextContent data")
        VoiceChatWs.getInstance().firePayloadData(payload)
        LogUtils.d(TAG, "start send text:$fixedTextContent end")
    }

    override fun resetTextConversationContext() {
        VoiceChatWs.getInstance().resetConversationContext()
    }

    override fun requestByText(text: String?, isNeedTts: Boolean) {
        requestByText(text, isNeedTts, null)
    }

    /**
     * A null config falls back to a copy of the current session's startConfig; otherwise the given
     * one is copied.
     */
    override fun requestByText(text: String?, isNeedTts: Boolean, startConfig: VoiceChatStartConfig?) {
        LogUtils.infoForced(
            TAG,
            "voicechat.text request: textLen=${text?.length ?: 0}, isNeedTts=$isNeedTts"
        )
        VoiceChatWs.getInstance().requestByText(
            text,
            isNeedTts,
            if (startConfig == null) {
                copyOrDefault(this.startConfig)
            } else {
                copyOrDefault(startConfig)
            }
        )
    }

    override fun startVoiceChat() {
        startVoiceChat(VoiceChatStartConfig())
    }

    /**
     * Flow: prepareVoiceChatStart checks and refreshes flags, the config is copied, a busy session
     * is rejected with 1001, and the generation is bumped. The local callback is registered, the
     * conversation marked active and the socket opened before recording starts. The config copy is
     * stored before the busy check, so a rejected call still replaces startConfig.
     */
    override fun startVoiceChat(startConfig: VoiceChatStartConfig?) {
        LogUtils.infoForced(TAG, "voicechat.start request")
        if (!prepareVoiceChatStart()) {
            LogUtils.infoForced(TAG, "voicechat.start blocked: prepare failed")
            return
        }

        // 保存本次对话配置
        this.startConfig = copyOrDefault(startConfig)
        if (isAsrStarted) {
            LogUtils.infoForced(TAG, "voicechat.start blocked: already starting")
            LogUtils.d(TAG, "VoiceChatWs is starting...")
            notifyError(
                1001, "VoiceChat is starting"
            )
            return
        }
        advanceIdleTimeoutGeneration("start request")

        registerLocalVoiceChatCallback()
        VoiceChatWs.getInstance().setConversationActive(true)
        
        // 确保 WebSocket 已打开
        ensureVoiceChatWsOpen()

        // 检查录音器状态
        val currentRecorder = SdkManager.getInstance().recorder
        if (currentRecorder != null) {
            currentRecorder.audioSessionStorageConfig = this.startConfig.audioStorageConfig
            // Only recording starts here. The dialog opens later, when the VAD listener installed
            // in onStarted sees speech. "conversation" is the scenario isVoiceChatRecordingActive
            // matches.
            currentRecorder.startRecording(
                voiceChatRecorderStateListener, "conversation"
            )
        }
        
    }

    /**
     * stop() ends the dialog gracefully. The END posted afterwards has a String obj, so it skips
     * the generation check and always runs the teardown and the "over" notification.
     */
    override fun stopVoiceChat() {
        LogUtils.infoForced(TAG, "voicechat.stop request")
        stop()
        LogUtils.d(TAG, "stopVoiceChat")
        VoiceChatWs.getInstance().setConversationActive(false)
        val msg = Message.obtain()
        msg.obj = "stopVoiceChat"
        msg.what = MSG_END
        mHandler.sendMessage(msg)
    }

    override fun interruptAndStartVoiceChat() {
        interruptAndStartVoiceChat(VoiceChatStartConfig())
    }

    /**
     * Falls back to a full start when no conversation recording is active. Otherwise the recorder
     * keeps running while the current dialog is interrupted and the next round is armed.
     */
    override fun interruptAndStartVoiceChat(startConfig: VoiceChatStartConfig?) {
        LogUtils.infoForced(TAG, "voicechat.interruptAndStart request")
        if (!isVoiceChatRecordingActive(SdkManager.getInstance().recorder)) {
            LogUtils.d(TAG, "interruptAndStartVoiceChat: recording not started, start recording")
            startVoiceChat(startConfig)
            return
        }

        if (!prepareVoiceChatStart()) {
            LogUtils.infoForced(TAG, "voicechat.interruptAndStart blocked: prepare failed")
            return
        }

        this.startConfig = copyOrDefault(startConfig)
        registerLocalVoiceChatCallback()
        VoiceChatWs.getInstance().setConversationActive(true)
        ensureVoiceChatWsOpen()

        // Queued STOP and END messages are removed so they cannot tear down the round being
        // started.
        mHandler.removeMessages(MSG_STOP)
        advanceIdleTimeoutGeneration("interrupt and start")
        mHandler.removeMessages(MSG_END)
        // The open dialog is dropped without flushing its tail, and the socket is interrupted
        // rather than stopped.
        synchronized(audioUploadLock) {
            if (isAsrStarted) {
                LogUtils.d(TAG, "interruptAndStartVoiceChat: interrupt current dialog")
                isAsrStarted = false
                audioUploadPacketizer.reset()
                VoiceChatWs.getInstance().interrupt()
            }
        }

        // 打断并重启后，先读取当前录音格式，再重置 VAD 等下一段语音。
        prepareNextVoiceChatRoundFromCurrentRecording()
    }

    /**
     * Graceful stop of the current dialog only: the tail is flushed, the socket stopped and VAD
     * reset. Recording continues, so the next detected speech opens a new dialog.
     */
    override fun stop() {
        LogUtils.infoForced(TAG, "voicechat.stop internal")
        LogUtils.d(TAG, "stop")
        advanceIdleTimeoutGeneration("stop")
        stopCurrentAudioUpload()
        resetVadForNextRound("voice chat stopped")
    }

    override fun recognizeImageByText(imageText: String, imageData: ByteArray) {
        recognizeImageByText(imageText, imageData, false)
    }

    /**
     * When a dialog is open and stopping is requested, stopVoiceChat runs first and clears
     * isAsrStarted synchronously. That lets ensureBinarySessionStarted open a fresh image-type
     * dialog before the TEXT then IMAGE frames are sent. A STOP for that dialog and an optional
     * END are then queued behind any earlier handler messages.
     */
    override fun recognizeImageByText(imageText: String, imageData: ByteArray, isNeedStopVoiceChat: Boolean) {
        if (isAsrStarted) {
            if (isNeedStopVoiceChat) {
                stopVoiceChat()
            }
        }
        VoiceChatWs.getInstance().setConversationActive(true)
        VoiceChatWs.getInstance().ensureInitialized()
        ensureBinarySessionStarted(hasImage = true)
        fireTextData(imageText)
        fireImageData(imageData)
        sendStopMessage(dialogId, 0L)
        if (isNeedStopVoiceChat) {
            val msg = Message.obtain()
            msg.obj = "recognizeImageByText"
            msg.what = MSG_END
            mHandler.sendMessage(msg)
        }
    }

    /**
     * Returns true only when a speaker is set, authentication exists and a recorder exists.
     * Feature flags are re-read on every call, and a disabled vision feature resets the request
     * type to "start".
     */
    private fun prepareVoiceChatStart(): Boolean {
        if (!ensureVcSpeakerConfigured()) {
            return false
        }

        isMultiTurnEnabled =
            TcFeatureManager.getInstance().checkFeature("feature_multi_turn_chat")
                .isAllowed && (multiTurnOverride ?: true)
        isInterruptEnabled =
            TcFeatureManager.getInstance().checkFeature("feature_interrupt_chat")
                .isAllowed
        isVisionChatEnabled =
            TcFeatureManager.getInstance().checkFeature("feature_vision_chat")
                .isAllowed
        if (!isVisionChatEnabled) {
            dialogRequestType = DIALOG_REQUEST_TYPE_START
        }

        // Applies only when the recorder is a StarburstAudioRecorder; any exception is ignored.
        runCatching {
            (SdkManager.getInstance().recorder as? StarburstAudioRecorder)
                ?.setPreferPcmFileCallback(false)
        }

        val configStore = SdkManager.getInstance().configStore
        if (!configStore.hasAuthentication()) {
            LogUtils.d(TAG, "prepareVoiceChatStart: 未鉴权")
            notifyError(-1002, "未鉴权，请先鉴权")
            return false
        }

        if (SdkManager.getInstance().recorder == null) {
            LogUtils.d(TAG, "prepareVoiceChatStart: AudioRecoder 为空")
            notifyError(1000, "AudioRecoder 为空，请先初始化")
            return false
        }

        return true
    }

    private fun registerLocalVoiceChatCallback() {
        // 内部状态收敛使用，确保插在外部回调前面
        VoiceChatWs.getInstance().addVoiceChatCallbackFirst(localVoiceChatCallback)
    }

    /**
     * Initialization is requested only when the socket is not already open.
     */
    private fun ensureVoiceChatWsOpen() {
        if (!VoiceChatWs.getInstance().isOpen()) {
            VoiceChatWs.getInstance().ensureInitialized()
        }
    }

    /**
     * Notifies 1005 and returns false when VoiceChatSpeakerValidator rejects the current speaker.
     */
    private fun ensureVcSpeakerConfigured(): Boolean {
        val speaker = VoiceChatWs.getInstance().getVcSpeaker()
        if (VoiceChatSpeakerValidator.isConfigured(speaker)) {
            return true
        }
        notifyError(1005, "必须先通过 setVcSpeaker 设置一个智能体")
        return false
    }

    /**
     * Needs format and codec from an earlier onStarted, otherwise it reports 1002. It resets VAD
     * and cache, then ignores VAD starts for 500 ms; for example, a call at t=2000 suppresses
     * starts until 2500.
     */
    private fun prepareNextVoiceChatRoundFromCurrentRecording() {
        val format = lastRecordFormat
        val codec = lastRecordCodec
        if (format.isNullOrEmpty() || codec.isNullOrEmpty()) {
            LogUtils.infoForced(TAG, "voicechat.round start failed: recording format not ready")
            LogUtils.d(TAG, "interruptAndStartVoiceChat: recording format not ready")
            notifyError(1002, "VoiceChat recording format is not ready")
            return
        }

        resetVadForNextRound("interrupt and start before waiting vad")
        vadStartSuppressedUntilMs = System.currentTimeMillis() + INTERRUPT_VAD_START_SUPPRESS_MS
        LogUtils.infoForced(TAG, "voicechat.round wait vad: format=$format, codec=$codec")
    }

    /**
     * Clears the pre-VAD cache, then resets the recorder's VAD. A failure is logged as a warning
     * and never thrown.
     */
    private fun resetVadForNextRound(reason: String) {
        clearPreVadCache(reason)
        runCatching {
            SdkManager.getInstance().recorder?.resetVadState()
            LogUtils.infoForced(TAG, "voicechat.vad reset: reason=$reason")
        }.onFailure {
            LogUtils.warn(TAG, "reset VAD failed: reason=$reason, msg=${it.message}")
        }
    }

    /**
     * The local flag wins. Otherwise only a BaseAudioRecorder that is recording in the
     * "conversation" scenario counts; other recorder types return false.
     */
    private fun isVoiceChatRecordingActive(recorder: IBaseAudioRecorder?): Boolean {
        if (isVoiceChatRecordingStarted) {
            return true
        }
        val baseRecorder = recorder as? BaseAudioRecorder ?: return false
        return baseRecorder.isRecording() && baseRecorder.recordingScenario == "conversation"
    }

    /**
     * Opens a dialog with "raw" format and codec and zero package sizes when none is open. The
     * flag is set before start under the lock, so audio chunks arriving afterwards are uploaded
     * rather than cached.
     */
    private fun ensureBinarySessionStarted(hasImage: Boolean = false) {
        synchronized(audioUploadLock) {
            if (!isAsrStarted) {
                isAsrStarted = true
                dialogId++
                VoiceChatWs.getInstance().start(
                    dialogId,
                    "raw",
                    "raw",
                    0,
                    0,
                    resolveDialogRequestType(hasImage),
                    startConfig
                )
            }
        }
    }

    /**
     * Frame: "TEXT", four zero bytes, then the text; for "hi" that is 4 + 4 + 2 = 10 bytes.
     */
    private fun prepareTextDataForUpload(fixedTextBytes: ByteArray): ByteArray {
        val header = "TEXT".toByteArray(Charsets.UTF_8)
        val midLen = byteArrayOf(0, 0, 0, 0)
        val step1 = header + midLen
        return step1 + fixedTextBytes
    }

    /**
     * Frame: "IMAGE", three fixed bytes, the image, then "IMAGEEND". An n-byte image gives n + 16
     * bytes.
     */
    private fun prepareImageDataForUpload(image: ByteArray): ByteArray {
        val header = "IMAGE".toByteArray(Charsets.UTF_8)
        val midData = byteArrayOf(1, 1, 0)
        val trailer = "IMAGEEND".toByteArray(Charsets.UTF_8)
        val step1 = header + midData
        val step2 = step1 + image
        return step2 + trailer
    }

    /**
     * Builds a new config from only the listed fields; a null source gives all defaults. A
     * non-positive idle timeout becomes 10000 ms and a non-positive end window becomes 900.
     */
    private fun copyOrDefault(source: VoiceChatStartConfig?): VoiceChatStartConfig {
        val base = source ?: VoiceChatStartConfig()
        return VoiceChatStartConfig()
            .setEnableImageIntent(base.isEnableImageIntent)
            .setMemoryEnable(base.isMemoryEnable)
            .setMusicEnable(base.isMusicEnable)
            .setEnableOpenClaw(base.isEnableOpenClaw)
            .setLocation(base.location)
            .setLanguage(base.language)
            .setTargetLanguage(base.targetLanguage)
            .setPromptVars(base.promptVars)
            .setAudioStorageConfig(base.audioStorageConfig)
            .setIdleTimeoutEnable(base.isIdleTimeoutEnable)
            .setIdleTimeoutMillis(base.idleTimeoutMillis.takeIf { it > 0L } ?: 10000L)
            .setEndWindowSize(base.endWindowSize.takeIf { it > 0 } ?: 900)
    }

    /**
     * The idle timer is removed when playback starts, so time spent playing TTS does not count
     * toward the timeout.
     */
    override fun audioPlayStart() {
        LogUtils.d(TAG, "audioPlayStart")
        isTtsPlaying = true
        cancelIdleTimeout()
    }

    /**
     * Playback end re-arms the idle timer with the configured timeout, or removes it when
     * disabled.
     */
    override fun audioPlayEnd() {
        LogUtils.d(TAG, "audioPlayEnd")
        isTtsPlaying = false
        scheduleConfiguredIdleTimeout("audioPlayEnd")
    }

    /**
     * Copy-on-write list, so the notify loops can iterate while callbacks are added or removed on
     * other threads.
     */
    private val voiceChatCallbacks = CopyOnWriteArrayList<IVoiceChatCallback>()

    /**
     * 通知状态变化
     */
    private fun notifyStateChange(seq: Int, state: String) {
        // Each callback is called in registration order on the caller's thread; for MSG_END that
        // is the main thread.
        for (callback in voiceChatCallbacks) {
            callback.onStateChange(seq, state)
        }
    }

    /**
     * 通知错误
     */
    private fun notifyError(errorCode: Int, message: String) {
        for (callback in voiceChatCallbacks) {
            callback.onError(errorCode, message)
        }
    }

    /**
     * Unregisters external callbacks from the socket, resets upload, dialog-type, config, format
     * and cache state, and removes every pending handler message. It then removes the local
     * callback and releases the socket. dialogId and idleTimeoutGeneration are left as they are.
     */
    fun release() {
        // 清除回调与相关状态，关闭 WebSocket
        for (cb in voiceChatCallbacks) {
            VoiceChatWs.getInstance().removeVoiceChatCallback(cb)
        }
        voiceChatCallbacks.clear()
        discardCurrentAudioUpload()
        isVoiceChatRecordingStarted = false
        VoiceChatWs.getInstance().setConversationActive(false)
        isWaitCurrentImageSend = false
        dialogRequestType = DIALOG_REQUEST_TYPE_START
        startConfig = VoiceChatStartConfig()
        lastRecordFormat = null
        lastRecordCodec = null
        lastOpusInputPackageSize = 0
        lastOpusOutputPackageSize = 0
        synchronized(preVadCacheBuffer) {
            preVadCacheBuffer.clear()
            preVadCacheBytes = 0
        }
        mHandler.removeCallbacksAndMessages(null)
        VoiceChatWs.getInstance().removeVoiceChatCallback(localVoiceChatCallback)
        VoiceChatWs.getInstance().release()
    }
}
