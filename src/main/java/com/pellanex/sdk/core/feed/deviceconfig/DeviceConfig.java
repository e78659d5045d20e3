/*
 * Holds the device settings decoded from Bluetooth frames, grouped into text, audio recording,
 * audio playback, wallpaper and AI image sections. Each section is a plain object with public
 * mutable fields and defaults set at construction. FieldProcessorRegistry writes single fields in
 * place, and the encoding enums map one-byte wire codes back to constants, falling back to a
 * default for unknown codes. toFormattedString renders every section for the debug log.
 */
package com.pellanex.sdk.core.feed.deviceconfig;

import com.pellanex.sdk.utils.LogUtils;

public class DeviceConfig {

    private static final String TAG = "lishunDeviceConfig";
    /**
     * Text settings start at UTF8 with zero counts, since int fields default to 0 until a frame
     * sets them.
     */
    public TextConfig text = new TextConfig();

    public static class TextConfig {
        public TextEncoding encoding = TextEncoding.UTF8;  // 编码格式
        public int newsCount;      // 新闻数量
        public int jokesCount;     // 笑话数量
        public int isTextSyncLowLatency;  // 是否低延迟文本同步
    }

    public enum TextEncoding {
        UTF8(0x00),
        GBK(0x01);

        private final int value;

        TextEncoding(int value) {
            this.value = value;
        }

        /**
         * Linear scan over the constants; any code not listed, such as 0x05, yields UTF8, so
         * callers never get null.
         */
        public static TextEncoding fromValue(int value) {
            for (TextEncoding encoding : values()) {
                if (encoding.value == value) return encoding;
            }
            return UTF8;
        }
    }

    // 音频录制配置
    public RecordConfig audioRecord = new RecordConfig();

    /**
     * Defaults describe 16000 Hz mono PCM recording; a frame carrying a field's type code replaces
     * just that field.
     */
    public static class RecordConfig {
        public AudioEncoding encoding = AudioEncoding.PCM;  // 编码格式
        public int sampleRate = 16000;                      // 采样率
        public int channels = 1;                            // 声道数
        public int pcmFrameSize = 320;                          // PCM帧大小
        public int opusFrameSize = 40;                          // opus帧大小
    }

    // 音频播放配置
    public PlayConfig audioPlay = new PlayConfig();

    /**
     * Same shape as RecordConfig plus the A2DP flag, which defaults to 1; playback and recording
     * are configured independently.
     */
    public static class PlayConfig {
        public AudioEncoding encoding = AudioEncoding.PCM; // 编码格式
        public int sampleRate = 16000;                    // 采样率
        public int channels = 1;                         // 声道数
        public int pcmFrameSize = 320;                         // PCM帧大小
        public int opusFrameSize = 40;                         // opus帧大小
        public int isSupportA2dp = 1;                         // 是否支持A2DP
    }

    public enum AudioEncoding {
        PCM(0x00),
        OPUS(0x01);

        private final int value;

        AudioEncoding(int value) {
            this.value = value;
        }

        /**
         * Unknown codes fall back to PCM, e.g. 0x07 gives PCM.
         */
        public static AudioEncoding fromValue(int value) {
            for (AudioEncoding encoding : values()) {
                if (encoding.value == value) return encoding;
            }
            return PCM;
        }
    }

    // 壁纸配置
    public ImageConfig wallpaper = new ImageConfig();

    // AI图片配置
    public ImageConfig aiImage = new ImageConfig();

    // 通用图片配置
    public static class ImageConfig {
        /**
         * Shared by wallpaper and aiImage as two separate instances, so changing one leaves the
         * other alone. Dimensions default to 320x240 with an 80x60 preview, and needPreview and
         * maxStoreCount start as false and 0.
         */
        public ImageEncoding encoding = ImageEncoding.JPEG;  // 图片编码
        public boolean needPreview;           // 是否需要预览
        public int maxStoreCount;             // 最大存储数量
        public int originalWidth = 320;   // 原始宽度
        public int originalHeight = 240;   // 原始高度
        public int previewWidth = 80;     // 预览宽度
        public int previewHeight = 60;     // 预览高度
    }

    public enum ImageEncoding {
        JPEG(0x00),
        PNG(0x01),
        RGB565(0x02);

        private final int value;

        ImageEncoding(int value) {
            this.value = value;
        }

        /**
         * Codes outside 0x00 to 0x02 fall back to JPEG.
         */
        public static ImageEncoding fromValue(int value) {
            for (ImageEncoding encoding : values()) {
                if (encoding.value == value) return encoding;
            }
            return JPEG;
        }
    }

    /**
     * The full text is built even when debug output is off, because the string is made before
     * LogUtils.debug is called.
     */
    public void printConfig() {
        LogUtils.debug(TAG, toFormattedString());
    }

    /**
     * Enums print by constant name, such as UTF8 or OPUS, and booleans print as true or false;
     * blank lines separate the sections.
     */
    public String toFormattedString() {
        StringBuilder sb = new StringBuilder();
        // 文本配置
        sb.append("=== 设备配置 ===\n");
        sb.append("[文本配置]\n");
        sb.append("编码格式: ").append(text.encoding).append("\n");
        sb.append(String.format("新闻数量: %d\n", text.newsCount));
        sb.append(String.format("笑话数量: %d\n", text.jokesCount));
        sb.append(String.format("是否低延迟文本同步: %d\n", text.isTextSyncLowLatency));
        sb.append("\n");

        // 录音配置
        sb.append("[录音配置]\n");
        sb.append("编码格式: ").append(audioRecord.encoding).append("\n");
        sb.append(String.format("采样率: %d Hz\n", audioRecord.sampleRate));
        sb.append(String.format("声道数: %d\n", audioRecord.channels));
        sb.append(String.format("PCM帧大小: %d\n", audioRecord.pcmFrameSize));
        sb.append(String.format("Opus帧大小: %d\n", audioRecord.opusFrameSize));
        sb.append("\n");

        // 播放配置
        sb.append("[音频播放配置]\n");
        sb.append("编码格式: ").append(audioPlay.encoding).append("\n");
        sb.append(String.format("采样率: %d Hz\n", audioPlay.sampleRate));
        sb.append(String.format("声道数: %d\n", audioPlay.channels));
        sb.append(String.format("PCM帧大小: %d\n", audioPlay.pcmFrameSize));
        // The doubled newline leaves a blank line before the A2DP entry inside the playback
        // section.
        sb.append(String.format("Opus帧大小: %d\n\n", audioPlay.opusFrameSize));
        sb.append(String.format("是否支持A2DP: %d\n", audioPlay.isSupportA2dp));
        sb.append("\n");

        // 壁纸配置
        sb.append("[壁纸配置]\n");
        sb.append("编码类型: ").append(wallpaper.encoding).append("\n");
        sb.append("需要预览: ").append(wallpaper.needPreview).append("\n");
        sb.append(String.format("最大存储数量: %d\n", wallpaper.maxStoreCount));
        sb.append(String.format("原始尺寸: %dx%d px\n",
                wallpaper.originalWidth, wallpaper.originalHeight));
        sb.append(String.format("预览尺寸: %dx%d px\n\n",
                wallpaper.previewWidth, wallpaper.previewHeight));

        // AI图片配置（结构与壁纸相同）
        sb.append("[AI图片配置]\n");
        sb.append("编码类型: ").append(aiImage.encoding).append("\n");
        sb.append("需要预览: ").append(aiImage.needPreview).append("\n");
        // The AI section captions maxStoreCount as a maximum generation count.
        sb.append(String.format("最大生成数量: %d\n", aiImage.maxStoreCount));
        sb.append(String.format("原始尺寸: %dx%d px\n",
                aiImage.originalWidth, aiImage.originalHeight));
        sb.append(String.format("预览尺寸: %dx%d px\n",
                aiImage.previewWidth, aiImage.previewHeight));

        return sb.toString();
    }
}
