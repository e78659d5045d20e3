/*
 * Holds shared recorder settings and hands recorder events to registered listeners; subclasses
 * supply the real start and stop and call fireAudioData, the notify methods and the VAD methods as
 * audio and state change. Each PCM chunk is scaled by recordAudioGain, then passed to every audio
 * listener; state events go to every state listener, and VAD events go to the single VAD listener.
 * Listener sets are CopyOnWriteArraySet, so adding or removing listeners during a dispatch does
 * not disturb the loop in progress. The scenario overload of startRecording stores the scenario
 * before delegating to the one-argument overload.
 */
package com.pellanex.sdk.core.recorder

import com.pellanex.sdk.api.AudioSessionStorageConfig
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 录音器基类，统一管理监听器集合的增删。
 */
open class BaseAudioRecorder : IBaseAudioRecorder {

    companion object {
        // =============================================
        // 场景常量定义（翻译/AI 对话/ASR）
        // =============================================
        const val SCENARIO_TRANSLATE = "translate"        // 翻译
        const val SCENARIO_CONVERSATION = "conversation" // AI 对话
        const val SCENARIO_ASR = "asr"                   // 语音转文字
    }

    @Volatile
    open var recordingScenario: String? = null
    @Volatile
    open var recordingType: String? = null

    @Volatile
    open var isAutomaticGainControlEnabled: Boolean = false
    var isRecoderFromEarphone = false
    private val audioDataFiredListeners = CopyOnWriteArraySet<AudioDataFiredListener>()
    private val recorderStateListeners = CopyOnWriteArraySet<IBaseAudioRecorder.RecorderStateListener>()
    private var vadStateChangeListener: VadStateChangeListener? = null
    private var isForceUseSco = true

    /**
     * 录音音量倍率，用于在 onAudioDataFired 分发给业务前统一放大/缩小。
     */
    @Volatile
    open var recordAudioGain: Float = 1.0f
        set(value) {
            // Clamps every assignment, so 100 stores 50, and 0 or any negative value stores 0.1.
            field = value.coerceIn(0.1f, 50.0f)
        }

    /**
     * VAD 检测参数
     */
    @Volatile
    var vadSilenceThreshold: Int = 63
        /**
         * The setter is private, so the VAD values change only together through
         * setVadDetectionConfig.
         */
        private set

    @Volatile
    var vadEnergyThreshold: Int = 10000
        private set

    @Volatile
    var vadMinSpeechMs: Int = 240
        private set

    @Volatile
    var vadSilenceDetectMs: Int = 500
        private set

    @Volatile
    var vadResetSilenceMs: Int = 900
        private set

    @Volatile
    var vadEndSilenceMs: Int = 900
        private set

    @Volatile
    var vadLongSpeechEndSilenceMs: Int = 900
        private set

    @Volatile
    private var _audioSessionStorageConfig: AudioSessionStorageConfig? = null

    /**
     * 读写时都复制一份，避免外部修改内部持有的配置。
     */
    open var audioSessionStorageConfig: AudioSessionStorageConfig?
        get() = _audioSessionStorageConfig?.let { AudioSessionStorageConfig(it) }
        set(value) {
            _audioSessionStorageConfig = value?.let { AudioSessionStorageConfig(it) }
        }

    fun setForceUseSco(forceUseSco: Boolean) {
        isForceUseSco = forceUseSco
    }

    /**
     * Stores the seven values as given, with no range checks; each field is volatile on its own,
     * so another thread may briefly see some new values beside old ones.
     */
    fun setVadDetectionConfig(
        vadSilenceThreshold: Int,
        vadEnergyThreshold: Int,
        vadMinSpeechMs: Int,
        vadSilenceDetectMs: Int,
        vadResetSilenceMs: Int,
        vadEndSilenceMs: Int,
        vadLongSpeechEndSilenceMs: Int
    ) {
        this.vadSilenceThreshold = vadSilenceThreshold
        this.vadEnergyThreshold = vadEnergyThreshold
        this.vadMinSpeechMs = vadMinSpeechMs
        this.vadSilenceDetectMs = vadSilenceDetectMs
        this.vadResetSilenceMs = vadResetSilenceMs
        this.vadEndSilenceMs = vadEndSilenceMs
        this.vadLongSpeechEndSilenceMs = vadLongSpeechEndSilenceMs
    }

    open var voiceActivationMode: VoiceActivationMode = VoiceActivationMode.TYPE_VAD_ACTIVATED_START_END

    override fun startRecording(recorderStateListener: IBaseAudioRecorder.RecorderStateListener) {
    }

    /**
     * The scenario is set first so that the overridden one-argument startRecording can read it;
     * passing null clears an earlier scenario.
     */
    override fun startRecording(recorderStateListener: IBaseAudioRecorder.RecorderStateListener, scenario: String?) {
        recordingScenario = scenario
        startRecording(recorderStateListener)
    }

    // ==================== 文件保存能力（子类按需实现，默认关闭）====================

    open fun isRecordFileSaveEnabled(): Boolean = false

    open fun setRecordFileSaveEnabled(enabled: Boolean) {
        // 基类空实现，子类按需覆写
    }

    open fun setRecordFileSavePath(path: String?) {
        // 基类空实现，子类按需覆写
    }

    override fun stopRecording() {
    }

    open fun isRecording(): Boolean = false

    open fun resetVadState() {}

    fun addRecorderStateListener(listener: IBaseAudioRecorder.RecorderStateListener) {
        recorderStateListeners.add(listener)
    }

    fun removeRecorderStateListener(listener: IBaseAudioRecorder.RecorderStateListener) {
        recorderStateListeners.remove(listener)
    }

    fun addOnAudioDataFiredListener(listener: AudioDataFiredListener) {
        audioDataFiredListeners.add(listener)
    }

    fun removeOnAudioDataFiredListener(listener: AudioDataFiredListener) {
        audioDataFiredListeners.remove(listener)
    }

    fun setOnVadStateChangeListener(listener: VadStateChangeListener?) {
        vadStateChangeListener = listener
    }

    /**
     * Removes all audio and state listeners and the VAD listener in one call.
     */
    fun clearListeners() {
        audioDataFiredListeners.clear()
        vadStateChangeListener = null
        recorderStateListeners.clear()
    }

    fun getRecorderStateListenersSnapshot(): Set<IBaseAudioRecorder.RecorderStateListener> {
        // Returns a separate copy in registration order, so changes the caller makes to it do not
        // affect the registered listeners.
        return LinkedHashSet(recorderStateListeners)
    }

    fun shouldForceUseSco(): Boolean {
        // SCO is forced only when recording comes from the earphone and setForceUseSco has not
        // turned it off; it defaults to on.
        return isRecoderFromEarphone && isForceUseSco
    }

    /**
     * 对原始 PCM（16 位小端）应用录音音量倍率。
     */
    private fun ByteArray.applyConfiguredGain(): ByteArray {
        val recordGain = recordAudioGain
        // When the gain is within 0.0001 of 1, or there are fewer than 2 bytes, listeners get the
        // caller's own array unchanged; otherwise the caller's array is left untouched and a
        // scaled copy is used.
        if (size < 2 || abs(recordGain - 1.0f) < 0.0001f) {
            return this
        }

        val amplifiedData = copyOf()
        var byteIndex = 0
        // Steps through one 16-bit sample at a time; an odd trailing byte stays as it was.
        while (byteIndex + 1 < amplifiedData.size) {
            // The low byte is masked to 0..255, and the high byte keeps its sign, so the bytes
            // 0x00, 0x80 read as -32768.
            val sample = ((amplifiedData[byteIndex].toInt() and 0xFF) or
                    (amplifiedData[byteIndex + 1].toInt() shl 8)).toShort()
            // Rounds and then clamps to the 16-bit range: 1000 × 1.5 gives 1500, while 20000 × 2.0
            // gives 40000, which is stored as 32767.
            val amplifiedSample = (sample * recordGain).roundToInt().coerceIn(
                Short.MIN_VALUE.toInt(),
                Short.MAX_VALUE.toInt()
            )
            // Writes the sample back in little-endian order, low byte first.
            amplifiedData[byteIndex] = (amplifiedSample and 0xFF).toByte()
            amplifiedData[byteIndex + 1] = ((amplifiedSample shr 8) and 0xFF).toByte()
            byteIndex += 2
        }
        return amplifiedData
    }

    /**
     * 统一把 PCM 数据扇出给业务层。
     */
    fun fireAudioData(data: ByteArray) {
        // Gain is applied once per chunk, and the same array goes to each listener, so a listener
        // that changes it affects the listeners after it.
        val adjustedData = data.applyConfiguredGain()
        audioDataFiredListeners.forEach { listener ->
            listener.onAudioDataFired(adjustedData)
        }
    }

    fun notifyStarted() {
        recorderStateListeners.forEach { it.onStarted() }
    }

    fun notifyStarted(format: String, codec: String, sampleRate: Int, channelCount: Int) {
        recorderStateListeners.forEach { it.onStarted(format, codec, sampleRate, channelCount) }
    }

    fun notifyStopped() {
        recorderStateListeners.forEach { it.onStopped() }
    }

    fun notifyError(message: String) {
        recorderStateListeners.forEach { it.onError(message) }
    }

    fun notifyFileSaved(path: String) {
        recorderStateListeners.forEach { it.onFileSaved(path) }
    }

    fun vadStateChange(isVoiceStarted: Boolean) {
        // Does nothing when no VAD listener is set.
        vadStateChangeListener?.onVadStateChange(isVoiceStarted)
    }

    fun vadPrefetch() {
        vadStateChangeListener?.onVadPrefetch()
    }

    /**
     * 接收录音 PCM 数据的监听器。
     */
    fun interface AudioDataFiredListener {
        fun onAudioDataFired(data: ByteArray)
    }

    /**
     * VAD 状态变更监听器。
     */
    fun interface VadStateChangeListener {
        /**
         * VAD 状态变化时回调。
         */
        fun onVadStateChange(startSpeech: Boolean)

        /**
         * 语音预判回调，默认空实现。
         */
        fun onVadPrefetch() {
        }
    }
}
