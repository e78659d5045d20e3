package com.pellanex.sdk.core.feed.tts;

import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.device.bt.ConnectedDeviceManager;
import com.pellanex.sdk.utils.LogUtils;

import java.io.ByteArrayOutputStream;

/**
 * Sends voice chat reply audio (16 kHz 16-bit PCM) to earbuds that have no A2DP link, over the
 * voice chat command (74): data type 0x16, a 2-byte little-endian sequence number, a last-chunk
 * flag and up to CHUNK_BYTES of PCM.
 */
public final class TtsBtDataManager {
    private static final String TAG = "TtsBtDataManager";
    public static final int CMD_VOICE_CHAT = 74;
    public static final int DATA_TYPE_TTS_PCM = 0x16;
    public static final int CHUNK_BYTES = 320;
    private static volatile TtsBtDataManager sInstance;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private int sequence;

    private TtsBtDataManager() {
    }

    public static TtsBtDataManager getInstance() {
        if (sInstance == null) {
            synchronized (TtsBtDataManager.class) {
                if (sInstance == null) {
                    sInstance = new TtsBtDataManager();
                }
            }
        }
        return sInstance;
    }

    /** Queues PCM and sends every whole chunk; the last call also sends the rest, flagged last. */
    public synchronized void enqueuePcmData(byte[] pcm, boolean isLast) {
        if (pcm != null) pending.write(pcm, 0, pcm.length);
        byte[] all = pending.toByteArray();
        int at = 0;
        while (all.length - at >= CHUNK_BYTES || (isLast && at < all.length)) {
            int end = Math.min(all.length, at + CHUNK_BYTES);
            boolean last = isLast && end == all.length;
            send(java.util.Arrays.copyOfRange(all, at, end), last);
            at = end;
        }
        if (isLast && all.length == 0) send(new byte[0], true);
        pending.reset();
        pending.write(all, at, all.length - at);
        if (isLast) sequence = 0;
    }

    private void send(byte[] chunk, boolean last) {
        byte[] packet = ByteTools.concatAll(new byte[]{(byte) DATA_TYPE_TTS_PCM},
                ByteTools.little_intToByte(sequence++, 2), new byte[]{(byte) (last ? 1 : 0)}, chunk);
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(
                ConnectedDeviceManager.getInstance().getMasterDevice(), CMD_VOICE_CHAT, packet);
    }

    public synchronized void resetAll() {
        LogUtils.debug(TAG, "resetAll, dropped " + pending.size() + " bytes");
        pending.reset();
        sequence = 0;
    }
}
