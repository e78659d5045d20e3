/*
 * Serves audio to a BLE peer in numbered chunks. A request names a content id and a chunk index;
 * the matching .opus file under the downloader's base directory is read, cut into MTU-sized
 * chunks, and each requested chunk is framed and sent as a raw BLE message. When the file is
 * missing, it is downloaded as PCM and encoded to Opus, and requests that arrive meanwhile are
 * queued per content id and answered once the chunks are ready. The singleton holds one shared
 * chunk list, so only one file's chunks exist at a time, and a per-id processing mark decides
 * whether a request is queued or starts work. Static helpers build and send two small A2DP control
 * frames over the same channel.
 */
package com.pellanex.sdk.core.feed.bt;

import app.link.SdkManager;

import android.text.TextUtils;

import com.pellanex.sdk.business.BusinessLogger;
import com.pellanex.sdk.business.DebugLogger;
import com.pellanex.sdk.core.asr.BleMsgSender;
import com.pellanex.sdk.core.asr.PrefixLogger;
import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.feed.FeedManager;
import com.pellanex.sdk.core.feed.utils.OkHttpDownloader;
import com.pellanex.sdk.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class AudioSplitSender {
    private static final String TAG = "shunli";
    /**
     * Every audio packet from buildAudioPacket starts with this byte; the A2DP frames use their
     * own first bytes, 0x45 and 0x46.
     */
    private static final byte HEADER = 0x41; // 帧头
    /**
     * Subtracted from the MTU before chunk sizing, leaving room for the packet framing around each
     * chunk.
     */
    private static final int MTU_SAFE_OFFSET = 40; // MTU安全保护间隔

    private static volatile AudioSplitSender instance;
    /**
     * Read once in the constructor and never refreshed here, so chunk size follows the MTU the BLE
     * manager reported when the singleton was created.
     */
    private int currentMtu;
    /**
     * Chunks of the file prepared last; each prepareAudioData call replaces them, so a packet's
     * index and total refer to whichever content id was prepared most recently.
     */
    private List<byte[]> splits = new ArrayList<>();
    /**
     * Requests waiting on a content id, in arrival order; each list is drained whole by
     * processQueuedRequests or dropped whole by cleanupAfterFailure.
     */
    private final ConcurrentHashMap<String, LinkedList<SplitRequest>> pendingRequests =
            new ConcurrentHashMap<>();
    /**
     * Content ids whose file is being read or downloaded; while an id is present, new requests for
     * it are only queued. Only the key matters, the value is always true.
     */
    private final ConcurrentHashMap<String, Boolean> processingContentIds =
            new ConcurrentHashMap<>();

    // 分包请求封装类
    public static class SplitRequest {
        /**
         * Holds the parameters of one queued request so its packet can be built later; the content
         * id is the map key, not a field.
         */
        final byte fileType;
        final String tagId;
        final int splitIndex;

        public SplitRequest(byte fileType, String tagId, int splitIndex) {
            this.fileType = fileType;
            this.tagId = tagId;
            this.splitIndex = splitIndex;
        }
    }

    private AudioSplitSender() {
        currentMtu = BleMsgManager.getInstance().getMsgMtu();
    }

    /**
     * Double-checked locking: the volatile field makes the fully constructed instance visible to
     * threads that skip the synchronized block.
     */
    public static AudioSplitSender getInstance() {
        if (instance == null) {
            synchronized (AudioSplitSender.class) {
                if (instance == null) {
                    instance = new AudioSplitSender();
                }
            }
        }
        return instance;
    }

    /**
     * 构建音频数据包
     *
     * @param fileType      文件类型
     * @param tagId         标签ID
     * @param contentId     内容ID
     * @param totalSplits   总分包数
     * @param splitIndex    当前分包序号（从0开始）
     * @param splitData     分包数据
     */
    private byte[] buildAudioPacket(byte fileType, String tagId, String contentId,
                                    int totalSplits, int splitIndex, byte[] splitData){
        // Example: tagId "ab", contentId "c1" and a 160-byte chunk give 1+1+4+2+4+2+4+4+4+160 =
        // 186 bytes. Lengths are UTF-8 byte counts, not character counts, and every int field is
        // little-endian.
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        try {
            // 1. 帧头（1B）
            packet.write(HEADER);
            // 2. 文件类型（1B）
            packet.write(fileType);

            // 3. 标签ID长度+标签ID（4B+N）
            byte[] idBytes = tagId.getBytes(StandardCharsets.UTF_8);
            packet.write(intToBytesLittleEndian(idBytes.length));
            LogUtils.debug(TAG, "idBytes.length = " + idBytes.length);
            packet.write(idBytes);
            LogUtils.debug(TAG, "tag id = " + tagId);

            // 4. 内容ID长度+内容ID（4B+N）
            byte[] contentIdBytes = contentId.getBytes(StandardCharsets.UTF_8);
            packet.write(intToBytesLittleEndian(contentIdBytes.length));
            LogUtils.debug(TAG, "contentIdBytes.length = " + contentIdBytes.length);
            packet.write(contentIdBytes);
            LogUtils.debug(TAG, "contentId = " + contentId);

            // 5. 总分包数（4B）
            packet.write(intToBytesLittleEndian(totalSplits));
            LogUtils.debug(TAG, "totalSplits = " + totalSplits);

            // 6. 当前分包序号（4B）
            packet.write(intToBytesLittleEndian(splitIndex));
            LogUtils.debug(TAG, "splitIndex = " + splitIndex);

            // 7. 当前分包数据长度+数据（4B+M）
            packet.write(intToBytesLittleEndian(splitData.length));
            LogUtils.debug(TAG, "splitData = " + splitData);
            packet.write(splitData);

        } catch (IOException e) {
            // The bytes written before the failure are still returned, so the caller gets a
            // truncated frame rather than an exception.
            LogUtils.error(TAG, "Packet build failed", e);
        }
        return packet.toByteArray();
    }

    /**
     * Example: 300 (0x12C) becomes {0x2C, 0x01, 0x00, 0x00}; negative values keep their
     * two's-complement bytes.
     */
    private static byte[] intToBytesLittleEndian(int value) {
        return new byte[]{
                (byte) (value & 0xFF),
                (byte) ((value >> 8) & 0xFF),
                (byte) ((value >> 16) & 0xFF),
                (byte) ((value >> 24) & 0xFF)
        };
    }

    private int calculateSplitSize() {
        // The result is a multiple of 80 and never below 80. Example: MTU 247 gives 207, 207 / 80
        // = 2, so 160-byte chunks; MTU 100 gives 60, raised to 80, so 80-byte chunks.
        int effectiveMtu = Math.max(currentMtu - MTU_SAFE_OFFSET, 80);
        int maxSplitCount = effectiveMtu / 80; // 确保不超过MTU限制
        return 80 * maxSplitCount;
    }

    /**
     * Returns false when the file is missing or unreadable; the read happens before the clear, so
     * a failed read leaves the previous chunks in place.
     */
    public boolean prepareAudioData(File opusFile) {
        if (!opusFile.exists()) {
            LogUtils.error(TAG, "Opus file not found: " + opusFile.getAbsolutePath());
            return false;
        }

        try {
            byte[] audioData = readFileToBytes(opusFile);
            splits.clear();
            splitAudioData(audioData);
            return true;
        } catch (IOException e) {
            LogUtils.error(TAG, "Failed to read opus file", e);
            return false;
        }
    }

    private byte[] readFileToBytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    private void splitAudioData(byte[] audioData) {
        int splitSize = calculateSplitSize();
        PrefixLogger.logWithIndex("Calculated split size: ", splitSize, TAG);

        // Example: 500 bytes with a 160-byte size yield chunks of 160, 160, 160 and 20. An empty
        // file yields no chunks, so sendAudioPacket rejects every index.
        for (int i = 0; i < audioData.length; i += splitSize) {
            int end = Math.min(i + splitSize, audioData.length);
            splits.add(Arrays.copyOfRange(audioData, i, end));
        }
    }

    /**
     * Returns false only for an empty contentId or one whose .opus path falls outside the base
     * directory; otherwise true, whether the request was answered now, queued, or handed to a
     * download. The synchronized method plus the inner lock on processingContentIds keep the
     * check-and-mark step in one piece.
     */
    public synchronized boolean requestAudioData(byte fileType, String tagId, String contentId,
                                                 int splitIndex) {
        LogUtils.debug(TAG, "Requesting audio data for contentId: " + contentId +
                ", splitIndex: " + splitIndex);

        // 基本安全检查
        if (TextUtils.isEmpty(contentId)) {
            LogUtils.debug(TAG, "Content ID is empty");
            return false;
        }

        if (!isWithinBaseDir(contentId)) {
            LogUtils.error(TAG, "Invalid contentId: " + contentId);
            return false;
        }

        // 检查是否正在处理中
        synchronized (processingContentIds) {
            // Reached while a download for the id is in flight: the existing-file branch sets and
            // clears the mark within this same call, so only the download branch leaves it set
            // after returning.
            if (processingContentIds.containsKey(contentId)) {
                SplitRequest request = new SplitRequest(fileType, tagId, splitIndex);
                // 确保线程安全操作
                pendingRequests.computeIfAbsent(contentId, key -> new LinkedList<>())
                        .add(request);
                LogUtils.debug(TAG, "Queued request for contentId: " + contentId);
                return true;
            }

            // 检查文件存在性
            boolean fileExists = checkLocalFile(contentId);
            if (fileExists) {
                LogUtils.debug(TAG, "File exists for contentId: " + contentId +
                        ", splitIndex: " + splitIndex);

                // The mark is cleared again by processExistingFile; the request goes through the
                // queue rather than straight to sending, so it and any requests left over for the
                // id are sent in one pass.
                processingContentIds.put(contentId, true);

                // 将当前请求加入队列（确保空队列也被处理）
                pendingRequests.computeIfAbsent(contentId, key -> new LinkedList<>())
                        .add(new SplitRequest(fileType, tagId, splitIndex));

                // 立即处理所有队列请求
                processExistingFile(contentId);
            } else {
                LogUtils.debug(TAG, "File not found for contentId: " + contentId +
                        ", splitIndex: " + splitIndex);
                // The mark stays set until the download callback or cleanupAfterFailure removes
                // it, so later requests for this id join the queue.
                processingContentIds.put(contentId, true);
                // The first request is queued too, so it is answered once the file is ready.
                pendingRequests.computeIfAbsent(contentId, key -> new LinkedList<>())
                        .add(new SplitRequest(fileType, tagId, splitIndex));
                startDownloadAndConvert(contentId, fileType, tagId, splitIndex);
            }
        }
        return true;
    }

    private boolean checkLocalFile(String contentId) {
        String opusFilePath = getOpusFilePath(contentId);
        File opusFile = new File(opusFilePath);
        return opusFile.exists();
    }

    // 提取文件处理逻辑
    private void processExistingFile(String contentId) {
        // Runs inside requestAudioData's locks. If preparation fails, the queued requests are left
        // in pendingRequests, while the mark is removed either way.
        BusinessLogger.log("Processing existing file for contentId: ", contentId, TAG);
        String opusFilePath = getOpusFilePath(contentId);
        File opusFile = new File(opusFilePath);

        if (prepareAudioData(opusFile)) {
            processQueuedRequests(contentId);
        }

        synchronized (processingContentIds) {
            processingContentIds.remove(contentId);
        }
    }

    /**
     * Both paths are canonicalized, so '..' segments and symbolic links are resolved before the
     * prefix test; for example contentId "../x" resolves beside the base directory and is
     * rejected. A target equal to the base itself, or an IOException while resolving, also gives
     * false.
     */
    private boolean isWithinBaseDir(String contentId) {
        try {
            String baseDir = String.valueOf(OkHttpDownloader.getInstance(
                    SdkManager.getInstance().getContext(), null).getBaseDir());
            File base = new File(baseDir + "/").getCanonicalFile();
            File target = new File(getOpusFilePath(contentId)).getCanonicalFile();
            return !target.equals(base) && target.toPath().startsWith(base.toPath());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Example: contentId "abc" maps to <base>/abc.opus. The same mapping is used for lookup,
     * reading, encoder output, the containment check and deletion.
     */
    private String getOpusFilePath(String contentId) {
        return OkHttpDownloader.getInstance(
                SdkManager.getInstance().getContext(), null).getBaseDir() + "/" + contentId + ".opus";
    }

    private void processQueuedRequests(String contentId) {
        List<SplitRequest> requests;
        synchronized (pendingRequests) {
            // The list is taken out of the map before sending. Its requests then go out in arrival
            // order, and when nothing was queued for the id nothing is sent.
            requests = pendingRequests.remove(contentId);
        }

        if (requests != null) {
            LogUtils.debug(TAG, "Processing " + requests.size() + " queued requests for " + contentId);
            for (SplitRequest req : requests) {
                DebugLogger.logWithIndex(new StringBuilder("Sending audio packet for contentId: ")
                        .append(contentId).append(", splitIndex: "), req.splitIndex, TAG);
                sendAudioPacket(req.fileType, req.tagId, contentId, req.splitIndex);
            }
        }
    }

    private void sendAudioPacket(byte fileType, String tagId, String contentId, int splitIndex) {
        // An out-of-range index is logged and dropped with no reply to the peer. The total in each
        // packet is the chunk count of the file prepared last.
        if (splitIndex < 0 || splitIndex >= splits.size()) {
            LogUtils.error(TAG, "Invalid splitIndex: " + splitIndex);
            return;
        }

        byte[] splitData = splits.get(splitIndex);
        byte[] packetArray = buildAudioPacket(
                fileType,
                tagId,
                contentId,
                splits.size(),
                splitIndex,
                splitData
        );

        // The frame goes out as a raw message with code 75, the same code the A2DP frames below
        // use.
        BleMsgSender.sendRawMessage(
                BleMsgManager.getInstance(),
                75,
                packetArray
        );
    }

    /**
     * Only contentId and fileType shape the download: the URL comes from FeedManager, the PCM is
     * saved as contentId + ".pcm", and completion is handled in the listener below.
     */
    private void startDownloadAndConvert(String contentId, byte fileType, String tagId, int splitIndex) {
        LogUtils.debug(TAG, "Starting download for contentId: " + contentId);

        String mUrl = FeedManager.getInstance().getAudioUrl(fileType, contentId);
        // Returning here clears the processing mark and drops the requests queued for it.
        if (mUrl == null) {
            BusinessLogger.log("No URL mapping for contentId: ", contentId, TAG);
            cleanupAfterFailure(contentId);
            return;
        }

        LogUtils.debug(TAG, "URL mapping for contentId: " + contentId + " is " + mUrl);
        // 创建下载目标文件名
        String mTargetFileName = contentId + ".pcm";

        // 启动下载任务
        OkHttpDownloader.getInstance(SdkManager.getInstance().getContext(), null)
                .downloadUrgent(
                        mUrl,
                        mTargetFileName,
                        new OkHttpDownloader.DownloadListener() {
                            @Override
                            public void onStart(String fileName, File pcmFile) {
                            }

                            @Override
                            public void onProgress(String fileName, long current, long total) {
                            }

                            @Override
                            public void onSuccess(String fileName, File pcmFile) {
                                // 使用OpusEncoder将PCM转换为OPUS
                                String opusFilePath = getOpusFilePath(contentId);
                                File opusFile = new File(opusFilePath);
                                // If an .opus file already exists for the id, encoding is skipped
                                // and that file is used as it is.
                                if (!opusFile.exists()) {
                                    SdkManager.getInstance().opusEncoder.encodeFile(pcmFile.getAbsolutePath(), opusFilePath, contentId);
                                }

                                // Locks the sender because this callback runs outside
                                // requestAudioData while splits is shared. Without the lock, a
                                // concurrent request could replace the chunks between preparation
                                // and sending.
                                synchronized (AudioSplitSender.this) {
                                    if (prepareAudioData(opusFile)) {
                                        processQueuedRequests(contentId);
                                    }
                                    // 处理完成后清理状态（无论成功失败）
                                    synchronized (processingContentIds) {
                                        processingContentIds.remove(contentId);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(String fileName, File targetFile, Throwable error) {
                                // 下载失败时的日志
                                LogUtils.error(TAG, "Download failed: " + contentId);
                                // 错误后的处理逻辑
                                cleanupAfterFailure(contentId);
                            }

                            @Override
                            public void onCancel(String fileName, File targetFile) {
                            }
                        }
                );
    }

    private void cleanupAfterFailure(String contentId) {
        // Mark and queue are removed under the same lock requestAudioData takes, so a request
        // never sees the mark gone while the old queue remains. The .opus path is then deleted
        // whether or not a file exists there, and the result of the delete is ignored.
        synchronized (processingContentIds) {
            processingContentIds.remove(contentId);
            pendingRequests.remove(contentId);
        }
        File incompleteFile = new File(getOpusFilePath(contentId));
        incompleteFile.delete();
    }

// ========================================
// A2DP 控制交互消息构造与发送
// ========================================

    /**
     * 构建 A2DPStartRsp 消息（头部 0x45）
     * 格式: [帧头 1B][状态 1B][Cookie Length 4B][AudioCookie][SessionKey Length 4B][SessionKey]
     */
    public static byte[] buildA2dpStartRspPacket(byte status, String cookie, String sessionKey) {
        // Example: cookie "ab" and sessionKey "xyz" give 1+1+4+2+4+3 = 15 bytes. Single-byte
        // writes on ByteArrayOutputStream declare no IOException, so only the array writes sit in
        // try blocks. Each of those logs its failure and building continues.
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write((byte)0x45); // HEADER_A2DP_START_RSP
        packet.write(status);
        byte[] cookieBytes = cookie.getBytes(StandardCharsets.UTF_8);
        try {
            packet.write(intToBytesLittleEndian(cookieBytes.length));
        } catch (IOException e) {
            LogUtils.debug(TAG, "buildA2dpStartRspPacket failed: " + e.getMessage());
        }
        try {
            packet.write(cookieBytes);
        } catch (IOException e) {
            LogUtils.debug(TAG, "buildA2dpStartRspPacket failed: " + e.getMessage());
        }
        byte[] keyBytes = sessionKey.getBytes(StandardCharsets.UTF_8);
        try {
            packet.write(intToBytesLittleEndian(keyBytes.length));
        } catch (IOException e) {
            LogUtils.debug(TAG, "buildA2dpStartRspPacket failed: " + e.getMessage());
        }
        try {
            packet.write(keyBytes);
        } catch (IOException e) {
            LogUtils.debug(TAG, "buildA2dpStartRspPacket failed: " + e.getMessage());
        }
        return packet.toByteArray();
    }

    /**
     * 构建 A2DPStopReq 消息（头部 0x46）
     * 格式: [帧头 1B][停止原因 1B][备用字段 1B]
     */
    public static byte[] buildA2dpStopReqPacket(byte reason, byte reserved) {
        // Always three bytes; write(int) keeps only the low eight bits of each value.
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write((byte)0x46); // HEADER_A2DP_STOP_REQ
        packet.write(reason);
        packet.write(reserved);
        return packet.toByteArray();
    }

    /**
     * Uses the same raw message code 75 as the audio packets; only the first byte of the frame
     * differs by kind.
     */
    public static void sendA2dpStartRsp(byte status, String cookie, String sessionKey) {
        byte[] packet = buildA2dpStartRspPacket(status, cookie, sessionKey);
        BleMsgSender.sendRawMessage(
                BleMsgManager.getInstance(),
                75,
                packet
        );
    }

    public static void sendA2dpStopReq(byte reason, byte reserved) {
        byte[] packet = buildA2dpStopReqPacket(reason, reserved);
        BleMsgSender.sendRawMessage(
                BleMsgManager.getInstance(),
                75,
                packet
        );
    }
}
