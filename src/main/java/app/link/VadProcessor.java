/*
 * Wraps the native StarburstVad for callers of IVadProcessor. Construction, process and reset all
 * require successful SDK authentication, and process and reset also reject a closed processor.
 * process turns one 960-byte PCM16LE frame into 480 samples and runs the native detector. It then
 * maps the native state through a small state machine that reports PREFETCH at most once per
 * utterance, after speech has been seen. close releases the native detector once.
 */
package app.link;

import com.bytedance.starburst.vad.StarburstVad;
import com.pellanex.sdk.api.IVadProcessor;
import com.pellanex.sdk.api.VadConfig;
import com.pellanex.sdk.api.VadState;
import com.pellanex.sdk.core.auth.AuthApiImpl;

/**
 * 不持有 Context/Service，仅作为 native VAD 的封装。
 */
public final class VadProcessor implements IVadProcessor {

    public final StarburstVad vad;
    public final VadTrackingState trackState = new VadTrackingState();
    /**
     * One reused 480-sample buffer, so a single processor must not run process on two threads at
     * once.
     */
    public final short[] pcmBuffer = new short[480];
    public boolean closed;

    public VadProcessor(VadConfig config) {
        if (!AuthApiImpl.isAuthSuccess()) {
            throw new IllegalStateException("SDK authentication is required before using VAD");
        }
        VadConfig configCopy = new VadConfig(config);
        StarburstVad.Config nativeConfig = new StarburstVad.Config(
                configCopy.silenceThreshold,
                configCopy.energyThreshold,
                configCopy.minSpeechMs,
                configCopy.silenceDetectMs,
                configCopy.resetSilenceMs,
                configCopy.endSilenceMs,
                configCopy.longSpeechEndSilenceMs
        );
        vad = new StarburstVad(nativeConfig);
    }

    @Override
    public final void close() {
        // A repeated close returns here, so vad.close runs only once.
        if (closed) return;
        closed = true;
        vad.close();
    }

    /**
     * 处理原始 PCM16LE 帧（480 samples, 30ms @ 16kHz mono）
     */
    @Override
    public final VadState process(byte[] pcmData, int offset, int length) {
        if (closed) throw new IllegalStateException("VAD processor is closed");
        if (!AuthApiImpl.isAuthSuccess()) {
            throw new IllegalStateException("SDK authentication is required before using VAD");
        }
        // offset > pcmData.length - length avoids overflowing offset + length. For example, offset
        // 100 on a 1000-byte array fails because 100 > 40.
        if (pcmData == null || offset < 0 || length != pcmBuffer.length * 2 || offset > pcmData.length - length) {
            throw new IllegalArgumentException("VAD requires one complete 30 ms PCM16LE frame (960 bytes)");
        }

        // 1. 转 short[]
        for (int i = 0; i < pcmBuffer.length; i++) {
            // The low byte is masked to 0..255 and the high byte keeps its sign. For example,
            // bytes 0x34, 0xFE give -512 | 52 = -460.
            int lo = pcmData[offset + i * 2] & 0xFF;
            int hi = pcmData[offset + i * 2 + 1];
            pcmBuffer[i] = (short) ((hi << 8) | lo);
        }

        // 2. 处理
        StarburstVad.Result result = vad.process(pcmBuffer);

        // 3. 映射结果
        boolean isSpeech = result.state == 1;
        boolean isEnd = result.state == 2;
        boolean prefetchNow = result.trailingSilence;

        // 4. 状态机
        if (isEnd) {
            trackState.prefetchSent = false;
            trackState.speechStarted = false;
            return VadState.END;
        }

        if (isSpeech) {
            trackState.speechStarted = true;
        }

        // 先检查预对齐条件（优先级更高）
        if (trackState.speechStarted && prefetchNow && !trackState.prefetchSent) {
            trackState.prefetchSent = true;
            return VadState.PREFETCH;
        }

        if (isSpeech) {
            return VadState.SPEECH;
        }

        return VadState.SILENCE;
    }

    @Override
    public final void reset() {
        if (closed) throw new IllegalStateException("VAD processor is closed");
        if (!AuthApiImpl.isAuthSuccess()) {
            throw new IllegalStateException("SDK authentication is required before using VAD");
        }
        // Clears the native state and the tracking flags, so the next frame starts a fresh
        // utterance.
        vad.reset();
        trackState.prefetchSent = false;
        trackState.speechStarted = false;
    }
}
