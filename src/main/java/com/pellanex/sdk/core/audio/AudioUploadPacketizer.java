/*
 * Accumulates incoming audio bytes and slices them into equal packets, sized by either a raw PCM
 * formula or an opus frame-count formula. Callers set the size with configure, feed chunks to
 * offer to receive complete packets, and call drain to flush an aligned leftover. Size, alignment
 * and cache change only under the instance lock, and reconfiguring discards buffered bytes.
 */
package com.pellanex.sdk.core.audio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Buffers audio data and splits it into fixed-size upload packets.
 */
public final class AudioUploadPacketizer {

    public static final int DEFAULT_PACKET_DURATION_MS = 240;
    public static final int DEFAULT_SAMPLE_RATE = 16_000;
    public static final int DEFAULT_CHANNELS = 1;
    public static final int DEFAULT_BIT_DEPTH = 16;

    private static final int BASE_FRAME_SIZE = 3_840;

    /**
     * Raw default: 16000×1×16/8 = 32000 bytes per second, ×240/1000 = 7680.
     */
    private int packetSizeBytes = calculatePacketSizeBytes("raw", 0, 0);
    private int frameAlignmentBytes = 2;
    private byte[] cache = new byte[0];

    /**
     * Returns 0 for non-positive durations, otherwise at least 1; raw 240 ms gives 3840 samples ×2
     * bytes = 7680, while opus 240 ms at frame size 960 gives 4 frames times channels.
     */
    public static int calculateBytesForDuration(String opusType,
                                                int opusChannels,
                                                int opusFrameSize,
                                                int durationMs) {
        if (durationMs <= 0) {
            return 0;
        }
        if (isOpus(opusType) && opusChannels > 0 && opusFrameSize > 0) {
            long frames = Math.max(1L, (long) durationMs * DEFAULT_SAMPLE_RATE / 1000L / opusFrameSize);
            return saturatedPositiveInt(frames * opusChannels);
        }
        return saturatedPositiveInt((long) durationMs * DEFAULT_SAMPLE_RATE / 1000L
                * DEFAULT_CHANNELS * DEFAULT_BIT_DEPTH / 8L);
    }

    public static int calculatePacketSizeBytes(String opusType, int opusChannels, int opusFrameSize) {
        if (isOpus(opusType) && opusChannels > 0 && opusFrameSize > 0) {
            // Frame size 960 with 2 channels gives max(1, 3840/960) = 4 frames ×2 = 8.
            long frames = Math.max(1L, BASE_FRAME_SIZE / (long) opusFrameSize);
            return saturatedPositiveInt(frames * opusChannels);
        }
        return saturatedPositiveInt((long) DEFAULT_SAMPLE_RATE
                * DEFAULT_CHANNELS * DEFAULT_BIT_DEPTH / 8L * DEFAULT_PACKET_DURATION_MS / 1000L);
    }

    private static boolean isOpus(String opusType) {
        return "opus".equalsIgnoreCase(opusType);
    }

    /**
     * Clamps into 1..Integer.MAX_VALUE, so zero becomes 1 and large products cannot wrap negative.
     */
    private static int saturatedPositiveInt(long value) {
        return (int) Math.max(1L, Math.min((long) Integer.MAX_VALUE, value));
    }

    public synchronized void configure(String opusType, int opusChannels, int opusFrameSize) {
        int newSize = calculatePacketSizeBytes(opusType, opusChannels, opusFrameSize);
        // Opus aligns to the channel count; raw aligns to one 16-bit mono sample, 2 bytes.
        int newAlignment = isOpus(opusType) && opusChannels > 0 ? opusChannels : DEFAULT_CHANNELS * DEFAULT_BIT_DEPTH / 8;
        configurePacketSize(newSize, newAlignment);
    }

    /**
     * Values below 1 become 1 so offer's division and drain's modulo never see zero; the cache is
     * cleared since it was filled under the old size.
     */
    public synchronized void configurePacketSize(int packetSizeBytes, int frameAlignmentBytes) {
        this.packetSizeBytes = Math.max(1, packetSizeBytes);
        this.frameAlignmentBytes = Math.max(1, frameAlignmentBytes);
        this.cache = new byte[0];
    }

    public synchronized void reset() {
        this.cache = new byte[0];
    }

    public synchronized List<byte[]> offer(byte[] pcmData) {
        // Null or empty input leaves the cache untouched.
        if (pcmData == null || pcmData.length == 0) {
            return Collections.emptyList();
        }

        // E.g. 1000 cached plus 10000 new at 7680 per packet yields one packet and keeps 3320
        // bytes.
        byte[] merged = Arrays.copyOf(cache, cache.length + pcmData.length);
        System.arraycopy(pcmData, 0, merged, cache.length, pcmData.length);
        cache = merged;

        int packetCount = cache.length / packetSizeBytes;
        if (packetCount == 0) {
            return Collections.emptyList();
        }

        List<byte[]> packets = new ArrayList<>(packetCount);
        int offset = 0;
        for (int i = 0; i < packetCount; i++) {
            packets.add(Arrays.copyOfRange(cache, offset, offset + packetSizeBytes));
            offset += packetSizeBytes;
        }
        cache = Arrays.copyOfRange(cache, offset, cache.length);
        return packets;
    }

    public synchronized int getPacketSizeBytes() {
        return packetSizeBytes;
    }

    /**
     * Flushes any buffered remainder that is aligned to the currently configured audio frame size.
     */
    public synchronized byte[] drain() {
        // E.g. 3321 bytes with alignment 2 returns 3320; the trailing byte is dropped along with
        // the cache.
        int alignedLength = cache.length - (cache.length % frameAlignmentBytes);
        byte[] remainder = alignedLength > 0
                ? Arrays.copyOfRange(cache, 0, alignedLength)
                : new byte[0];
        cache = new byte[0];
        return remainder;
    }
}
