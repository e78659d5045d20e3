/*
 * Mutable Opus codec settings whose defaults are 16 kHz mono 16-bit audio, 320-sample frames and
 * 80 encoded bytes per frame, plus values derived from them. Each setter returns this so calls can
 * be chained. The copy constructor copies every field, or keeps the defaults when given null.
 */
package com.pellanex.sdk.core.opus;

public class OpusCodecConfig {

    public static final int APPLICATION_VOIP = 2048;
    public static final int APPLICATION_AUDIO = 2049;
    public static final int APPLICATION_RESTRICTED_LOWDELAY = 2051;
    private int sampleRate = 16000;
    private int channels = 1;
    private int bitDepth = 16;
    private int application = APPLICATION_RESTRICTED_LOWDELAY;
    private int frameSamples = 320;
    private int encodedBytesPerFrame = 80;

    public OpusCodecConfig() {
    }

    public OpusCodecConfig(OpusCodecConfig other) {
        if (other == null) {
            return;
        }
        this.sampleRate = other.sampleRate;
        this.channels = other.channels;
        this.bitDepth = other.bitDepth;
        this.application = other.application;
        this.frameSamples = other.frameSamples;
        this.encodedBytesPerFrame = other.encodedBytesPerFrame;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public OpusCodecConfig setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
        return this;
    }

    public int getChannels() {
        return channels;
    }

    public OpusCodecConfig setChannels(int channels) {
        this.channels = channels;
        return this;
    }

    public int getBitDepth() {
        return bitDepth;
    }

    public OpusCodecConfig setBitDepth(int bitDepth) {
        this.bitDepth = bitDepth;
        return this;
    }

    public int getApplication() {
        return application;
    }

    public OpusCodecConfig setApplication(int application) {
        this.application = application;
        return this;
    }

    public int getFrameSamples() {
        return frameSamples;
    }

    public OpusCodecConfig setFrameSamples(int samplesPerChannel) {
        this.frameSamples = samplesPerChannel;
        return this;
    }

    public int getEncodedBytesPerFrame() {
        return encodedBytesPerFrame;
    }

    public OpusCodecConfig setEncodedBytesPerFrame(int encodedBytesPerFrame) {
        this.encodedBytesPerFrame = encodedBytesPerFrame;
        return this;
    }

    /**
     * With the defaults, 320 * 1000 / 16000 = 20 ms. Integer division truncates, and a
     * non-positive sample rate returns 0 instead of dividing by zero.
     */
    public int getFrameDurationMs() {
        if (sampleRate <= 0) {
            return 0;
        }
        return (frameSamples * 1000) / sampleRate;
    }

    /**
     * With the defaults, 320 * 1 * 16 / 8 = 640 bytes; the product is formed before dividing by 8.
     */
    public int getPcmBytesPerFrame() {
        return frameSamples * channels * bitDepth / 8;
    }

    /**
     * With the defaults, 8 * 80 * 16000 / 320 = 32000 bits per second. The 8L makes the arithmetic
     * long, and frameSamples of 0 or less returns 0.
     */
    public long getBitrate() {
        if (frameSamples <= 0) {
            return 0;
        }
        return (8L * encodedBytesPerFrame * sampleRate) / frameSamples;
    }
}
