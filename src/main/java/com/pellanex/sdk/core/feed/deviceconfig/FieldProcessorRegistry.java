/*
 * Maps each one-byte configuration type code to a handler that decodes the item's value and writes
 * one field of a DeviceConfig. The table is filled once in the static initializer and afterwards
 * only read through getProcessor, which returns null for codes without a handler. Type codes are
 * grouped by high nibble: 0x0_ text, 0x1_ recording, 0x2_ playback, 0x3_ wallpaper and 0x4_ AI
 * image. Handlers read single bytes or two-byte little-endian values from the item's own stream
 * and ignore the length argument; some clamp out-of-range values to defaults.
 */
package com.pellanex.sdk.core.feed.deviceconfig;

import android.util.SparseArray;

import java.io.DataInputStream;
import java.io.IOException;

class FieldProcessorRegistry {

    private static final String TAG = "lishunFieldProcessorRegistry";

    @FunctionalInterface
    public interface FieldProcessor {
        void process(DeviceConfig config, DataInputStream dis, int length)
                throws IOException;
    }

    /**
     * Keyed by type code; SparseArray avoids boxing the int keys. It is written only during class
     * initialization, so later reads see the complete table.
     */
    private static final SparseArray<FieldProcessor> PROCESSORS = new SparseArray<>();

    static {
        // 注册所有处理器
        register(0x00, FieldProcessorRegistry::parseTextEncoding);           // 文本编码
        register(0x01, FieldProcessorRegistry::parseNewsCount);              // 新闻数量
        register(0x02, FieldProcessorRegistry::parseJokesCount);             // 笑话数量
        register(0x03, FieldProcessorRegistry::parseTextSyncLowLatency);     // 是否低延迟文本同步

        register(0x10, FieldProcessorRegistry::parseRecordEncoding);         // 录音编码
        register(0x11, FieldProcessorRegistry::parseRecordSampleRate);       // 录音采样率
        register(0x12, FieldProcessorRegistry::parseRecordChannels);         // 录音声道数
        register(0x13, FieldProcessorRegistry::parseRecordPcmFrameSize);     // 录音PCM帧大小
        register(0x14, FieldProcessorRegistry::parseRecordOpusFrameSize);    // 录音Opus帧大小

        register(0x20, FieldProcessorRegistry::parsePlayEncoding);           // 播放编码
        register(0x21, FieldProcessorRegistry::parsePlaySampleRate);         // 播放采样率
        register(0x22, FieldProcessorRegistry::parsePlayChannels);           // 播放声道数
        register(0x23, FieldProcessorRegistry::parsePlayPcmFrameSize);       // 播放PCM帧大小
        register(0x24, FieldProcessorRegistry::parsePlayOpusFrameSize);      // 播放Opus帧大小
        register(0x25, FieldProcessorRegistry::parseSupportA2dp);            // 是否支持A2DP

        register(0x30, FieldProcessorRegistry::parseWallpaperEncoding);          // 壁纸编码
        register(0x31, FieldProcessorRegistry::parseWallpaperNeedPreview);       // 壁纸需要预览
        register(0x32, FieldProcessorRegistry::parseWallpaperMaxStoreCount);     // 壁纸最大数量
        register(0x33, FieldProcessorRegistry::parseWallpaperOriginalWidth);     // 壁纸原始宽度
        register(0x34, FieldProcessorRegistry::parseWallpaperOriginalHeight);    // 壁纸原始高度
        register(0x35, FieldProcessorRegistry::parseWallpaperPreviewWidth);      // 壁纸预览宽度
        register(0x36, FieldProcessorRegistry::parseWallpaperPreviewHeight);     // 壁纸预览高度

        register(0x40, FieldProcessorRegistry::parseAiImageEncoding);            // AI图片编码
        register(0x41, FieldProcessorRegistry::parseAiImageNeedPreview);         // AI图片需要预览
        register(0x42, FieldProcessorRegistry::parseAiImageMaxStoreCount);       // AI图片最大生成数量
        register(0x43, FieldProcessorRegistry::parseAiImageOriginalWidth);       // AI图片原始宽度
        register(0x44, FieldProcessorRegistry::parseAiImageOriginalHeight);      // AI图片原始高度
        register(0x45, FieldProcessorRegistry::parseAiImagePreviewWidth);        // AI图片预览宽度
        register(0x46, FieldProcessorRegistry::parseAiImagePreviewHeight);       // AI图片预览高度
    }


    /**
     * Returns null for unregistered codes such as 0x15 or 0x50, and BluetoothConfigManager then
     * skips the item.
     */
    public static FieldProcessor getProcessor(int configType) {
        return PROCESSORS.get(configType);
    }

    // 私有辅助方法
    private static void register(int type, FieldProcessor processor) {
        // put replaces any earlier entry, so registering a code twice keeps the last handler.
        PROCESSORS.put(type, processor);
    }

    private static int readByte(DataInputStream dis) throws IOException {
        // Masking turns the signed byte into 0 to 255, e.g. 0xFF reads as 255 instead of -1.
        return dis.readByte() & 0xFF;
    }

    private static int readUnsignedShortLE(DataInputStream dis) throws IOException {
        // Both bytes are masked so a high bit in either one cannot sign-extend into the result.
        int byte1 = dis.readByte() & 0xFF;
        int byte2 = dis.readByte() & 0xFF;
        // The first byte is the low half: 80 3E gives 0x3E80 = 16000. The result ranges from 0 to
        // 65535, and a one-byte value throws EOFException on the second read.
        return (byte2 << 8) | byte1;
    }


    // 文本字段处理方法
    private static void parseTextEncoding(DeviceConfig config, DataInputStream dis, int length) throws IOException {
        // One-byte code; unknown codes become UTF8 through fromValue.
        config.text.encoding = DeviceConfig.TextEncoding.fromValue(readByte(dis));
    }

    private static void parseNewsCount(DeviceConfig config, DataInputStream dis, int length) throws IOException {
        // Counts are two bytes little-endian, so a one-byte value fails with EOFException and the
        // count keeps its previous value.
        config.text.newsCount = readUnsignedShortLE(dis);
    }

    private static void parseJokesCount(DeviceConfig config, DataInputStream dis, int length) throws IOException {
        config.text.jokesCount = readUnsignedShortLE(dis);
    }

    private static void parseTextSyncLowLatency(DeviceConfig config, DataInputStream dis, int length) throws IOException {
        // Stored as the raw 0 to 65535 value, not reduced to 0 or 1.
        config.text.isTextSyncLowLatency = readUnsignedShortLE(dis);
    }

    // 录音字段处理方法
    private static void parseRecordEncoding(DeviceConfig config, DataInputStream dis, int length) throws IOException {
        // Unknown codes become PCM, so a recording codec code of 0x02 selects PCM.
        config.audioRecord.encoding = DeviceConfig.AudioEncoding.fromValue(readByte(dis));
    }

    private static void parseRecordSampleRate(DeviceConfig config, DataInputStream dis, int length) throws IOException {
        // Little-endian rate, e.g. 44 AC gives 44100; 48000 also fits in 16 bits.
        config.audioRecord.sampleRate = readUnsignedShortLE(dis);
        // 采样率小于 8000 时视为无效，改成 16000
        if (config.audioRecord.sampleRate < 8000) {
            // For example 40 1F (8000) is kept, while 00 00 or E8 03 (1000) become 16000.
            config.audioRecord.sampleRate = 16000;
        }
    }

    /**
     * If a frame declares two bytes for channels, only the first is used and the second is left
     * unread.
     */
    private static void parseRecordChannels(DeviceConfig config, DataInputStream dis, int length) throws IOException {
        // 使用1字节无符号整数
        int channelData = readByte(dis);

        // 仅允许1或2声道，否则设为1
        config.audioRecord.channels = channelData == 1 || channelData == 2
                ? channelData
                : 1;
    }

    private static void parseRecordPcmFrameSize(DeviceConfig config, DataInputStream dis, int length) throws IOException {
        config.audioRecord.pcmFrameSize = readUnsignedShortLE(dis);
    }

    private static void parseRecordOpusFrameSize(DeviceConfig config, DataInputStream dis, int length) throws IOException {
        // Frame sizes are stored as received, with no check against the defaults of 320 and 40.
        config.audioRecord.opusFrameSize = readUnsignedShortLE(dis);
    }

    // 播放字段处理方法
    private static void parsePlayEncoding(DeviceConfig config, DataInputStream dis, int length) throws IOException {
        config.audioPlay.encoding = DeviceConfig.AudioEncoding.fromValue(readByte(dis));
    }

    private static void parsePlaySampleRate(DeviceConfig config, DataInputStream dis, int length) throws IOException {
        // No lower bound here: unlike recording, 00 00 stores a sample rate of 0.
        config.audioPlay.sampleRate = readUnsignedShortLE(dis);
    }

    private static void parsePlayChannels(DeviceConfig config, DataInputStream dis, int length) throws IOException {
        // 使用1字节无符号整数
        int channelData = readByte(dis);

        // 仅允许1或2声道，否则设为1
        config.audioPlay.channels = channelData == 1 || channelData == 2
                ? channelData
                : 1;
    }

    private static void parsePlayPcmFrameSize(DeviceConfig config, DataInputStream dis, int length) throws IOException {
        config.audioPlay.pcmFrameSize = readUnsignedShortLE(dis);
    }

    private static void parsePlayOpusFrameSize(DeviceConfig config, DataInputStream dis, int length) throws IOException {
        config.audioPlay.opusFrameSize = readUnsignedShortLE(dis);
    }

    private static void parseSupportA2dp(DeviceConfig config, DataInputStream dis, int length) throws IOException {
        // Reads two bytes little-endian: 01 00 gives 1 and 00 00 gives 0, while 02 00 or 00 01
        // (256) fall back to 1.
        int supportData = readUnsignedShortLE(dis);

        // 仅允许0或1，否则设为1
        config.audioPlay.isSupportA2dp = supportData == 1 || supportData == 0
                ? supportData
                : 1;
    }

    // 壁纸字段处理方法
    private static void parseWallpaperEncoding(DeviceConfig config, DataInputStream dis, int length) throws IOException {
        // Codes 0x00 to 0x02 select JPEG, PNG or RGB565; anything else becomes JPEG.
        config.wallpaper.encoding = DeviceConfig.ImageEncoding.fromValue(readByte(dis));
    }

    private static void parseWallpaperNeedPreview(DeviceConfig config, DataInputStream dis, int length) throws IOException {
        // Any nonzero byte means true, e.g. 0x02 as well as 0x01.
        config.wallpaper.needPreview = readByte(dis) != 0;
    }

    private static void parseWallpaperMaxStoreCount(DeviceConfig config, DataInputStream dis, int length) throws IOException {
        // Count and dimension fields take raw 16-bit values with no range check, so 0 is stored as
        // is.
        config.wallpaper.maxStoreCount = readUnsignedShortLE(dis);
    }

    private static void parseWallpaperOriginalWidth(DeviceConfig config, DataInputStream dis, int length) throws IOException {
        // e.g. 40 01 gives 320, the default width.
        config.wallpaper.originalWidth = readUnsignedShortLE(dis);
    }

    private static void parseWallpaperOriginalHeight(DeviceConfig config, DataInputStream dis, int length) throws IOException {
        config.wallpaper.originalHeight = readUnsignedShortLE(dis);
    }


    /**
     * Preview sizes are set independently of the original size; nothing ties 80x60 to 320x240.
     */
    private static void parseWallpaperPreviewWidth(DeviceConfig config, DataInputStream dis, int length) throws IOException {
        config.wallpaper.previewWidth = readUnsignedShortLE(dis);
    }

    private static void parseWallpaperPreviewHeight(DeviceConfig config, DataInputStream dis, int length) throws IOException {
        config.wallpaper.previewHeight = readUnsignedShortLE(dis);
    }

    // AI图片字段处理方法

    private static void parseAiImageEncoding(DeviceConfig config, DataInputStream dis, int length) throws IOException {
        // The AI image handlers mirror the wallpaper ones field for field but write
        // config.aiImage.
        config.aiImage.encoding = DeviceConfig.ImageEncoding.fromValue(readByte(dis));
    }

    private static void parseAiImageNeedPreview(DeviceConfig config, DataInputStream dis, int length) throws IOException {
        // Nonzero means true, as for the wallpaper flag.
        config.aiImage.needPreview = readByte(dis) != 0;
    }

    private static void parseAiImageMaxStoreCount(DeviceConfig config, DataInputStream dis, int length) throws IOException {
        config.aiImage.maxStoreCount = readUnsignedShortLE(dis);
    }

    private static void parseAiImageOriginalWidth(DeviceConfig config, DataInputStream dis, int length) throws IOException {
        config.aiImage.originalWidth = readUnsignedShortLE(dis);
    }

    private static void parseAiImageOriginalHeight(DeviceConfig config, DataInputStream dis, int length) throws IOException {
        config.aiImage.originalHeight = readUnsignedShortLE(dis);
    }

    private static void parseAiImagePreviewWidth(DeviceConfig config, DataInputStream dis, int length) throws IOException {
        config.aiImage.previewWidth = readUnsignedShortLE(dis);
    }

    private static void parseAiImagePreviewHeight(DeviceConfig config, DataInputStream dis, int length) throws IOException {
        // e.g. 3C 00 gives 60, the default preview height.
        config.aiImage.previewHeight = readUnsignedShortLE(dis);
    }
}
