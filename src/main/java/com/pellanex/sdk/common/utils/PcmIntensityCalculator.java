package com.pellanex.sdk.common.utils;

/**
 * The loudness of 16-bit little-endian PCM: the RMS of each 20 ms segment (320 samples at 16 kHz)
 * of each channel, scaled to 0..1.
 */
public final class PcmIntensityCalculator {
    private static final int SEGMENT_SAMPLES = 320;
    private final int length;
    private final PcmIntensityCallback callback;

    public PcmIntensityCalculator(int length, PcmIntensityCallback callback) {
        this.length = length;
        this.callback = callback;
    }

    public void processMonoPcm(byte[] pcm) {
        process(pcm, 1);
    }

    public void processStereoPcm(byte[] pcm) {
        process(pcm, 2);
    }

    private void process(byte[] pcm, int channels) {
        if (pcm == null || pcm.length < 2 * channels) {
            callback.onError("PCM data too short");
            return;
        }
        int frames = Math.min(length, pcm.length) / (2 * channels);
        int segments = (frames + SEGMENT_SAMPLES - 1) / SEGMENT_SAMPLES;
        float[][] intensity = new float[channels][segments];
        for (int ch = 0; ch < channels; ch++) {
            for (int seg = 0; seg < segments; seg++) {
                int from = seg * SEGMENT_SAMPLES;
                int to = Math.min(frames, from + SEGMENT_SAMPLES);
                double sum = 0;
                for (int f = from; f < to; f++) {
                    int at = (f * channels + ch) * 2;
                    short sample = (short) ((pcm[at] & 0xFF) | (pcm[at + 1] << 8));
                    sum += (double) sample * sample;
                }
                intensity[ch][seg] = (float) (Math.sqrt(sum / (to - from)) / 32768.0);
            }
        }
        callback.onPcmIntensity(0, intensity);
    }
}
