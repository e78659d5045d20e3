/*
 * Encodes TTS PCM for one or two channels into Opus and sends it to the device as fixed-size
 * packets over BLE on a fixed schedule. enqueuePcm cuts PCM into encoder frames, and encodeFrame
 * appends each encoded frame to a per-channel Opus buffer. The buffer is split into packets on the
 * channel's queue, and a daemon scheduled executor polls one packet per channel per tick and sends
 * it with a three-byte header. flushPcm, or a change of translate index, pads the partial frame
 * with zeros and queues the short last packet. One lock guards all state; start must come before
 * any audio is accepted, and after an encoding failure everything is ignored until the next start.
 */
package com.pellanex.sdk.core.asr;

import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.opus.BaseOpusEncoder;
import com.pellanex.sdk.core.opus.OpusCodecConfig;
import com.pellanex.sdk.req.DeviceRecordConfig;
import com.pellanex.sdk.utils.LogUtils;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class CallTranslationTtsSender {

    private static final String TAG = "CallTranslationTts";
    /**
     * Channel constants double as the channel index accepted by enqueuePcm and flushPcm and as the
     * channel byte in the header.
     */
    private static final int DATA_TYPE_APP_TO_DEVICE_AUDIO = 0x19;
    private static final int CODEC_OPUS_RAW = 1;
    private static final int CHANNEL_LEFT = 1;
    private static final int CHANNEL_RIGHT = 2;

    private final Object lock = new Object();
    private final BaseOpusEncoder encoder;
    private final OpusCodecConfig codecConfig;
    private final DeviceRecordConfig.PacketPolicy packetPolicy;
    private final int channelCount;
    private final ErrorListener errorListener;

    private ScheduledExecutorService sendExecutor;
    private boolean active;
    /**
     * Set only by failLocked, cleared only by start; while set, enqueue, flush and send all return
     * early.
     */
    private boolean failed;
    private ChannelState leftState;
    private ChannelState rightState;

    public CallTranslationTtsSender(BaseOpusEncoder encoder, OpusCodecConfig codecConfig,
                                    DeviceRecordConfig.PacketPolicy packetPolicy, int channelCount,
                                    ErrorListener errorListener) {
        this.encoder = encoder;
        // Builds a new OpusCodecConfig from the argument instead of keeping the caller's
        // reference, and start builds another one for each session.
        this.codecConfig = new OpusCodecConfig(codecConfig);
        this.packetPolicy = packetPolicy;
        this.channelCount = channelCount;
        this.errorListener = errorListener;
    }

    public boolean start() {
        synchronized (lock) {
            // Releases sessions and the executor from any earlier run, so calling start twice does
            // not leak them.
            stopLocked();
            try {
                leftState = new ChannelState(encoder.createSession(new OpusCodecConfig(codecConfig)));
                // A right channel is created only when channelCount is exactly 2; with any other
                // count only channel 1 is usable, and enqueuePcm reports 2003 for channel 2.
                if (channelCount == 2) {
                    rightState = new ChannelState(encoder.createSession(new OpusCodecConfig(codecConfig)));
                }
                if (leftState.session == null || (channelCount == 2 && rightState.session == null)) {
                    throw new IllegalStateException("createSession returned null");
                }
            } catch (Throwable throwable) {
                // Releases whichever session was created before the failure, then reports 2002 and
                // leaves the sender inactive.
                stopLocked();
                reportError(2002, "Failed to create Opus encoder session: " + throwable.getMessage());
                return false;
            }

            active = true;
            failed = false;
            sendExecutor = Executors.newSingleThreadScheduledExecutor(CallTranslationTtsSender::createDaemonThread);
            // The first send happens one interval after start, and each later send one interval
            // after the previous one.
            sendExecutor.scheduleAtFixedRate(
                    this::sendAvailablePackets,
                    packetPolicy.getIntervalMs(),
                    packetPolicy.getIntervalMs(),
                    TimeUnit.MILLISECONDS);
            return true;
        }
    }

    public void enqueuePcm(int channelIndex, int translateIndex, byte[] pcm) {
        // Null or empty PCM is ignored silently, before the lock is taken.
        if (pcm == null || pcm.length == 0) {
            return;
        }
        synchronized (lock) {
            if (!active || failed) {
                return;
            }
            ChannelState state = resolveState(channelIndex);
            if (state == null) {
                reportError(2003, "Unsupported TTS channel: " + channelIndex);
                return;
            }

            // When a new non-negative translate index differs from the stored one, the old
            // segment's partial frame and short packet are flushed first, so two segments never
            // share a packet.
            if (translateIndex >= 0 && state.translateIndex >= 0 && translateIndex != state.translateIndex) {
                encodePaddedRemainder(state);
                queueOpusRemainder(state);
            }
            // A negative index keeps the previous segment's index.
            if (translateIndex >= 0) {
                state.translateIndex = translateIndex;
            }

            state.pcmCache = append(state.pcmCache, pcm);
            int pcmFrameBytes = codecConfig.getPcmBytesPerFrame();
            // For example, with 640-byte frames a 1500-byte cache encodes two frames and keeps 220
            // bytes; the active and failed checks stop the loop as soon as an encode fails.
            while (state.pcmCache.length >= pcmFrameBytes && active && !failed) {
                byte[] frame = Arrays.copyOfRange(state.pcmCache, 0, pcmFrameBytes);
                state.pcmCache = Arrays.copyOfRange(state.pcmCache, pcmFrameBytes, state.pcmCache.length);
                encodeFrame(state, frame);
            }
        }
    }

    /**
     * Unlike enqueuePcm, an unknown channel is ignored here without reporting an error.
     */
    public void flushPcm(int channelIndex) {
        synchronized (lock) {
            if (!active || failed) {
                return;
            }
            ChannelState state = resolveState(channelIndex);
            if (state == null) {
                return;
            }
            encodePaddedRemainder(state);
            queueOpusRemainder(state);
        }
    }

    public void stop() {
        synchronized (lock) {
            stopLocked();
        }
    }

    /**
     * Queued packets are dropped together with the channel states, and failed is left as it was
     * for start to reset.
     */
    private void stopLocked() {
        active = false;
        if (sendExecutor != null) {
            sendExecutor.shutdownNow();
            sendExecutor = null;
        }
        release(leftState);
        release(rightState);
        leftState = null;
        rightState = null;
    }

    private void encodePaddedRemainder(ChannelState state) {
        if (state.pcmCache.length == 0) {
            return;
        }
        // The new array is zero-filled, so a 200-byte remainder with 640-byte frames becomes 200
        // bytes of audio followed by 440 zero bytes.
        byte[] paddedFrame = new byte[codecConfig.getPcmBytesPerFrame()];
        System.arraycopy(state.pcmCache, 0, paddedFrame, 0, state.pcmCache.length);
        state.pcmCache = new byte[0];
        encodeFrame(state, paddedFrame);
    }

    /**
     * Queues full packets first, then whatever Opus bytes remain as one shorter packet.
     */
    private void queueOpusRemainder(ChannelState state) {
        queueFullPackets(state);
        if (state.opusCache.length > 0) {
            state.packetQueue.offer(state.opusCache);
            state.opusCache = new byte[0];
        }
    }

    private void encodeFrame(ChannelState state, byte[] pcmFrame) {
        try {
            byte[] encoded = state.session.encode(pcmFrame);
            int expectedLength = codecConfig.getEncodedBytesPerFrame();
            // Each encoded frame must have exactly the configured length; any other length, or
            // null, marks the sender failed with 2004.
            if (encoded == null || encoded.length != expectedLength) {
                failLocked(2004, "Unexpected Opus frame length, expected "
                        + expectedLength + " but was " + (encoded == null ? 0 : encoded.length));
                return;
            }
            state.opusCache = append(state.opusCache, encoded);
            queueFullPackets(state);
        } catch (Throwable throwable) {
            failLocked(2005, "Opus encoding failed: " + throwable.getMessage());
        }
    }

    private void queueFullPackets(ChannelState state) {
        int packetSize = packetPolicy.getPacketSizeBytes();
        // For example, with 80-byte packets a 200-byte cache yields two packets and keeps 40
        // bytes.
        while (state.opusCache.length >= packetSize) {
            state.packetQueue.offer(Arrays.copyOfRange(state.opusCache, 0, packetSize));
            state.opusCache = Arrays.copyOfRange(state.opusCache, packetSize, state.opusCache.length);
        }
    }

    /**
     * Each tick sends at most one packet per channel, left before right.
     */
    private void sendAvailablePackets() {
        synchronized (lock) {
            if (!active || failed) {
                return;
            }
            sendChannelPacket(CHANNEL_LEFT, leftState);
            if (channelCount == 2) {
                sendChannelPacket(CHANNEL_RIGHT, rightState);
            }
        }
    }

    private void sendChannelPacket(int channelIndex, ChannelState state) {
        if (state == null || state.packetQueue.isEmpty()) {
            return;
        }
        byte[] opusPayload = state.packetQueue.poll();
        // 3-byte header: data type, channel, codec; followed by the Opus packet
        byte[] payload = new byte[3 + opusPayload.length];
        payload[0] = (byte) DATA_TYPE_APP_TO_DEVICE_AUDIO;
        payload[1] = (byte) channelIndex;
        payload[2] = (byte) CODEC_OPUS_RAW;
        System.arraycopy(opusPayload, 0, payload, 3, opusPayload.length);
        // The BLE message is sent while the lock is held, so enqueue and flush wait until it
        // returns.
        BleMsgSender.sendRawMessage(BleMsgManager.getInstance(), 72, payload);
    }

    /**
     * The executor keeps running after a failure, but every tick returns early until stop or
     * start.
     */
    private void failLocked(int errorCode, String errorMessage) {
        failed = true;
        reportError(errorCode, errorMessage);
    }

    private void reportError(int errorCode, String errorMessage) {
        LogUtils.debug(TAG, errorMessage);
        if (errorListener != null) {
            errorListener.onError(errorCode, errorMessage);
        }
    }

    /**
     * Release errors are swallowed so that stopLocked can still clear both channels and the
     * executor.
     */
    private static void release(ChannelState state) {
        if (state == null || state.session == null) {
            return;
        }
        try {
            state.session.release();
        } catch (Throwable ignored) {
        }
    }

    private ChannelState resolveState(int channelIndex) {
        if (channelIndex == CHANNEL_LEFT) {
            return leftState;
        }
        if (channelIndex == CHANNEL_RIGHT) {
            return rightState;
        }
        return null;
    }

    /**
     * Always returns a new array; neither input is modified.
     */
    private static byte[] append(byte[] current, byte[] appended) {
        byte[] merged = Arrays.copyOf(current, current.length + appended.length);
        System.arraycopy(appended, 0, merged, current.length, appended.length);
        return merged;
    }

    public interface ErrorListener {
        void onError(int code, String msg);
    }

    /**
     * Holds one channel's encoder session, its partial PCM frame, its partial Opus bytes and its
     * packets waiting to be sent; translateIndex is -1 until a non-negative index arrives.
     */
    public static final class ChannelState {
        final BaseOpusEncoder.EncoderSession session;
        byte[] pcmCache = new byte[0];
        byte[] opusCache = new byte[0];
        final Queue<byte[]> packetQueue = new ArrayDeque<>();
        int translateIndex = -1;

        public ChannelState(BaseOpusEncoder.EncoderSession session) {
            this.session = session;
        }
    }

    static java.lang.Thread createDaemonThread(Runnable runnable) {
        java.lang.Thread thread = new java.lang.Thread(runnable, "CallTranslationTtsSender");
        // A daemon thread does not keep the JVM running on its own.
        thread.setDaemon(true);
        return thread;
    }
}
