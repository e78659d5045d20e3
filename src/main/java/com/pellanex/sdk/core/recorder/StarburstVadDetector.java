/*
 * Adapts an IVadProcessor from the SDK config store to VadDetector and maps its per-frame states
 * to VadEvent values. The constructor copies its thresholds into a VadConfig. accept needs
 * complete frames of FRAME_BYTES, and reset and close pass straight to the processor.
 */
package com.pellanex.sdk.core.recorder;

import app.link.SdkManager;

import com.pellanex.sdk.api.IVadProcessor;
import com.pellanex.sdk.api.VadConfig;
import com.pellanex.sdk.api.VadState;

final class StarburstVadDetector implements VadDetector {
    /**
     * Every frame given to accept must be exactly this many bytes.
     */
    static final int FRAME_BYTES = 960;
    private final IVadProcessor processor;

    public StarburstVadDetector(int silenceTheshold,
                                int stableSpeechRms,
                                int minSpeechMs,
                                int silenceDetectMs,
                                int mildInterruptMs,
                                int semanticTailMs,
                                int longUtteranceTailMs) {
        // Several parameter names differ from their config fields: stableSpeechRms sets the energy
        // threshold, mildInterruptMs the reset silence, semanticTailMs the end silence, and
        // longUtteranceTailMs the long-speech end silence.
        processor = SdkManager.getInstance().getConfigStore().createVadProcessor(
                new VadConfig()
                        .setSilenceThreshold(silenceTheshold)
                        .setEnergyThreshold(stableSpeechRms)
                        .setMinSpeechMs(minSpeechMs)
                        .setSilenceDetectMs(silenceDetectMs)
                        .setResetSilenceMs(mildInterruptMs)
                        .setEndSilenceMs(semanticTailMs)
                        .setLongSpeechEndSilenceMs(longUtteranceTailMs)
        );
    }

    @Override
    public VadEvent accept(byte[] pcm, int size) {
        // Partial frames are rejected, not buffered, so callers must split PCM into exact frames;
        // processing always starts at offset 0.
        if (size != FRAME_BYTES || pcm.length < size) {
            throw new IllegalArgumentException("Starburst VAD requires a complete 30 ms PCM frame");
        }
        VadState state = processor.process(pcm, 0, size);
        // Any other state, null included, maps to NONE.
        if (state == VadState.SPEECH) {
            return VadEvent.SPEECH_START;
        }
        if (state == VadState.PREFETCH) {
            return VadEvent.PREFETCH;
        }
        if (state == VadState.END) {
            return VadEvent.SPEECH_END;
        }
        return VadEvent.NONE;
    }

    @Override
    public void reset() {
        processor.reset();
    }

    @Override
    public void close() {
        processor.close();
    }
}
