/*
 * Provides the SDK's Opus decoder and encoder. The decoder keeps, per session index, one native
 * mono decoder per channel, made by beginSession and freed by endSession; decode splits
 * frame-interleaved data, decodes each channel and interleaves the samples as 16-bit little-endian
 * PCM. The encoder builds a constant-bitrate encoder from an OpusCodecConfig, per streaming
 * session or for a whole PCM file.
 */
package app.speech

import com.pellanex.sdk.core.opus.BaseOpusDecoder
import com.pellanex.sdk.core.opus.BaseOpusEncoder
import com.pellanex.sdk.core.opus.OpusCodecConfig
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import vip.inode.demo.opusaudiodemo.utils.OpusUtils
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The SDK's Opus decoder, on the app's native binding [OpusUtils]. The earbuds send each 20 ms as
 * one mono Opus frame a channel (encodedFrameLength bytes each, left first); the decoded channels
 * come out interleaved as 16-bit PCM.
 */
class OpusUtilsDecoder : BaseOpusDecoder() {
    /**
     * The native binding is shared through OpusUtils.instance; only the first decoder to find it
     * empty loads the library.
     */
    private val opus = OpusUtils.instance ?: OpusUtils().also {
        System.loadLibrary("opusutils")
        OpusUtils.instance = it
    }
    private val sessions = HashMap<Int, LongArray>()

    override fun beginSession(config: DecoderConfig, index: Int) {
        // Frees the native decoders of an earlier session at the same index before replacing them.
        endSession(index)
        sessions[index] = LongArray(config.numChannels) { opus.createDecoder(config.sampleRate, 1) }
    }

    override fun endSession(index: Int) {
        sessions.remove(index)?.forEach { opus.destroyDecoder(it) }
    }

    override fun decode(config: DecoderConfig, index: Int, requestId: Int, data: ByteArray) {
        // Decoding without beginSession for this index reports error code 1 and delivers no PCM.
        val decoders = sessions[index] ?: return fireDecoderError(index, requestId, 1, "no decoder session $index")
        val channels = decoders.size
        val frameBytes = config.encodedFrameLength
        // Whole frame groups only: with 2 channels of 40-byte frames, 170 bytes give 2 groups and
        // the last 10 bytes are dropped. Each group yields originalSamplesPerFrame samples per
        // channel, 2 bytes each.
        val frames = data.size / (frameBytes * channels)
        val pcm = ByteBuffer.allocate(frames * config.originalSamplesPerFrame * channels * 2).order(ByteOrder.LITTLE_ENDIAN)
        val samples = Array(channels) { ShortArray(config.originalSamplesPerFrame) }
        for (frame in 0 until frames) {
            for (channel in 0 until channels) {
                val at = (frame * channels + channel) * frameBytes
                val decoded = opus.decode(decoders[channel], data.copyOfRange(at, at + frameBytes), samples[channel])
                // The first negative result stops decoding; PCM already decoded in this call is
                // not delivered.
                if (decoded < 0) return fireDecoderError(index, requestId, decoded, "Opus decode failed: $decoded")
            }
            for (i in 0 until config.originalSamplesPerFrame) for (channel in 0 until channels) pcm.putShort(samples[channel][i])
        }
        onDecodedPCMData(channels, index, requestId, pcm.array())
        fireDecoderSuccess(index, requestId)
    }
}

/**
 * The SDK's Opus encoder, on the Opus codec package: constant bitrate, so each frame takes exactly
 * the configured encodedBytesPerFrame.
 */
class ConcentusOpusEncoder : BaseOpusEncoder() {
    override fun createSession(config: OpusCodecConfig): EncoderSession {
        val encoder = newEncoder(config)
        return object : EncoderSession {
            override fun encode(pcmData: ByteArray): ByteArray = encodeFrame(encoder, config, pcmData)
            override fun release() {}
        }
    }

    /** Encodes a 16 kHz mono PCM file into raw Opus frames of the default configuration. */
    override fun encodeFile(inRawPcmPath: String, outRawOpusPath: String, appKey: String?) {
        try {
            val config = OpusCodecConfig()
            val encoder = newEncoder(config)
            val pcm = File(inRawPcmPath).readBytes()
            val frameBytes = config.frameSamples * 2
            File(outRawOpusPath).outputStream().use { out ->
                for (at in pcm.indices step frameBytes) {
                    // A short last chunk is padded with silence by encodeFrame, so every chunk
                    // yields one frame.
                    out.write(encodeFrame(encoder, config, pcm.copyOfRange(at, minOf(at + frameBytes, pcm.size))))
                }
            }
            notifyOpusFileSuccess(inRawPcmPath, outRawOpusPath)
        } catch (e: Exception) {
            notifyOpusFileError(inRawPcmPath, 1, e.message ?: "Opus encoding failed")
        }
    }

    private fun newEncoder(config: OpusCodecConfig) =
        OpusEncoder(config.sampleRate, config.channels, OpusApplication.OPUS_APPLICATION_RESTRICTED_LOWDELAY).apply {
            // Bitrate from frame size: 40 bytes per 320-sample frame at 16000 Hz gives
            // 40*8*16000/320 = 16000 bit/s; with VBR off each frame fills that budget.
            setBitrate(config.encodedBytesPerFrame * 8 * config.sampleRate / config.frameSamples)
            setUseVBR(false)
        }

    private fun encodeFrame(encoder: OpusEncoder, config: OpusCodecConfig, pcmData: ByteArray): ByteArray {
        val samples = ShortArray(config.frameSamples * config.channels)
        // Reads at most one frame of samples; missing ones stay zero and an odd trailing byte is
        // ignored.
        ByteBuffer.wrap(pcmData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples, 0, minOf(samples.size, pcmData.size / 2))
        val out = ByteArray(config.encodedBytesPerFrame)
        val length = encoder.encode(samples, 0, config.frameSamples, out, 0, out.size)
        return out.copyOf(length)
    }
}
