package com.pellanex.sdk.core.recorder

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import app.device.ActionRunnable
import com.pellanex.sdk.api.AudioScene
import com.pellanex.sdk.utils.LogUtils
import com.pellanex.sdk.utils.PcmToWavConverter
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList

/**
 * The SDK's own recorder: 16 kHz mono 16-bit PCM from the microphone, fanned out in 30 ms frames,
 * with the Starburst VAD reporting speech start, prefetch and end, and the recording optionally
 * saved to a file (WAV, or the raw PCM when the PCM file is preferred).
 */
class StarburstAudioRecorder private constructor(private val context: Context) : BaseAudioRecorder() {

    @Volatile
    private var recording = false
    private var thread: Thread? = null
    private var recordFileSaveEnabled: Boolean? = null
    private var recordFileSavePath: String? = null
    private var preferPcmFileCallback = false

    fun setPreferPcmFileCallback(prefer: Boolean) {
        preferPcmFileCallback = prefer
    }

    override fun isRecordFileSaveEnabled(): Boolean =
        recordFileSaveEnabled ?: AudioStoragePathResolver.isAudioFileSaveEnabled(scene(), audioSessionStorageConfig)

    override fun setRecordFileSaveEnabled(enabled: Boolean) {
        recordFileSaveEnabled = enabled
    }

    override fun setRecordFileSavePath(path: String?) {
        recordFileSavePath = path
    }

    override fun isRecording(): Boolean = recording

    @SuppressLint("MissingPermission")
    override fun startRecording(recorderStateListener: IBaseAudioRecorder.RecorderStateListener) {
        addRecorderStateListener(recorderStateListener)
        if (recording) {
            LogUtils.d(TAG, "startRecording: already recording")
            return
        }
        val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val audioRecord = try {
            AudioRecord(
                MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuffer, StarburstVadDetector.FRAME_BYTES * 4)
            )
        } catch (e: RuntimeException) {
            notifyError("AudioRecord unavailable: ${e.message}")
            return
        }
        if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release()
            notifyError("AudioRecord not initialized")
            return
        }
        recording = true
        thread = Thread({ record(audioRecord) }, "StarburstAudioRecorder").also { it.start() }
    }

    override fun stopRecording() {
        recording = false
    }

    private fun scene(): AudioScene = AudioStoragePathResolver.resolveRecorderScene(recordingScenario, recordingType)

    private fun createVad(): VadDetector? {
        if (voiceActivationMode != VoiceActivationMode.TYPE_VAD_ACTIVATED_START_END) return null
        return try {
            StarburstVadDetector(
                vadSilenceThreshold, vadEnergyThreshold, vadMinSpeechMs, vadSilenceDetectMs,
                vadResetSilenceMs, vadEndSilenceMs, vadLongSpeechEndSilenceMs
            )
        } catch (t: Throwable) {
            LogUtils.warn(TAG, "VAD unavailable, recording without it", t)
            null
        }
    }

    private fun record(audioRecord: AudioRecord) {
        val scene = scene()
        val pcmFile = if (isRecordFileSaveEnabled()) {
            AudioStoragePathResolver.resolvePrimaryFile(
                scene, audioSessionStorageConfig, recordFileSavePath, "record_${System.currentTimeMillis()}.pcm"
            )
        } else null
        val vad = createVad()
        var out: FileOutputStream? = null
        try {
            out = pcmFile?.let { AudioStoragePathResolver.logWritingPath(scene, "primary", it.path); FileOutputStream(it) }
            audioRecord.startRecording()
            notifyStarted()
            val frame = ByteArray(StarburstVadDetector.FRAME_BYTES)
            var filled = 0
            while (recording) {
                val read = audioRecord.read(frame, filled, frame.size - filled)
                if (read < 0) {
                    notifyError("AudioRecord read failed: $read")
                    break
                }
                filled += read
                if (filled < frame.size) continue
                filled = 0
                val data = frame.copyOf()
                out?.write(data)
                fireAudioData(data)
                when (vad?.accept(data, data.size)) {
                    VadEvent.SPEECH_START -> vadStateChange(true)
                    VadEvent.SPEECH_END -> vadStateChange(false)
                    VadEvent.PREFETCH -> vadPrefetch()
                    else -> {}
                }
            }
        } catch (e: Exception) {
            notifyError("Recording failed: ${e.message}")
        } finally {
            recording = false
            try {
                audioRecord.stop()
            } catch (ignored: IllegalStateException) {
            }
            audioRecord.release()
            vad?.close()
            out?.close()
            notifyStopped()
        }
        if (pcmFile != null && pcmFile.length() > 0) {
            val listeners = ArrayList(getRecorderStateListenersSnapshot())
            if (preferPcmFileCallback) {
                AudioStoragePathResolver.logSavedPath(scene, "primary", pcmFile.path)
                listeners.forEach { it.onFileSaved(pcmFile.path) }
            } else {
                ActionRunnable(pcmFile, scene, listeners, 2).run()
            }
        }
    }

    companion object {
        private const val TAG = "StarburstAudioRecorder"
        const val SAMPLE_RATE = 16000

        @Volatile
        private var instance: StarburstAudioRecorder? = null

        @JvmStatic
        fun getInstance(context: Context): StarburstAudioRecorder =
            instance ?: synchronized(this) {
                instance ?: StarburstAudioRecorder(context.applicationContext ?: context).also { instance = it }
            }

        /** Turns a saved PCM recording into a WAV file beside it and tells [targetChannels] (the recorder's state listeners) its path. */
        @JvmStatic
        fun convertPcmToWav(pcmFile: File, targetScene: AudioScene, targetChannels: ArrayList<*>) {
            val wavFile = File(pcmFile.parentFile, pcmFile.nameWithoutExtension + ".wav")
            PcmToWavConverter().apply { bufferSize = 4096 }.convertPcmToWav(pcmFile.path, wavFile.path)
            pcmFile.delete()
            AudioStoragePathResolver.logSavedPath(targetScene, "primary", wavFile.path)
            targetChannels.forEach { (it as IBaseAudioRecorder.RecorderStateListener).onFileSaved(wavFile.path) }
        }
    }
}
