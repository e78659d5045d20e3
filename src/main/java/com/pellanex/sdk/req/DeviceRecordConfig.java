/*
 * Configuration for a device recording session, built with chainable setters that each return
 * this. ChannelConfig holds a source and target language for one channel, and PacketPolicy holds a
 * packet size and send interval that default to 240 bytes every 60 ms. The copy constructors copy
 * nested objects deeply. Within a live object, only audioStorageConfig is also copied on set and
 * on get; channels, packet policies and the Opus config are stored and returned by reference.
 * language and targetLanguage are never null, because the field defaults, the copy constructor and
 * both setters fall back to ZH_CN and EN_US.
 */
package com.pellanex.sdk.req;

import androidx.annotation.Nullable;

import com.pellanex.sdk.api.AudioSessionStorageConfig;
import com.pellanex.sdk.core.opus.OpusCodecConfig;

/**
 * 设备录音请求配置模型。
 */
public class DeviceRecordConfig {

    /**
     * Both languages may be null, and no default is applied at this level.
     */
    public static class ChannelConfig {
        private LanguageType fromLanguage;
        private LanguageType toLanguage;

        public ChannelConfig() {
        }

        /**
         * A null source leaves both languages null, the same as the no-arg constructor.
         */
        public ChannelConfig(@Nullable ChannelConfig source) {
            if (source == null) {
                return;
            }
            this.fromLanguage = source.fromLanguage;
            this.toLanguage = source.toLanguage;
        }

        public ChannelConfig(LanguageType fromLanguage, LanguageType toLanguage) {
            this.fromLanguage = fromLanguage;
            this.toLanguage = toLanguage;
        }

        public LanguageType getFromLanguage() {
            return fromLanguage;
        }

        public LanguageType getToLanguage() {
            return toLanguage;
        }

        /**
         * Setters return this, so a channel can be built in one chained expression.
         */
        public ChannelConfig setFromLanguage(LanguageType fromLanguage) {
            this.fromLanguage = fromLanguage;
            return this;
        }

        public ChannelConfig setToLanguage(LanguageType toLanguage) {
            this.toLanguage = toLanguage;
            return this;
        }
    }

    /**
     * No checks are made, so zero or negative sizes and intervals are kept as given.
     */
    public static class PacketPolicy {
        private int packetSizeBytes = 240;
        private int intervalMs = 60;

        public PacketPolicy() {
        }

        /**
         * A null source keeps the 240-byte, 60 ms defaults.
         */
        public PacketPolicy(PacketPolicy source) {
            if (source == null) {
                return;
            }
            this.packetSizeBytes = source.packetSizeBytes;
            this.intervalMs = source.intervalMs;
        }

        public PacketPolicy(int packetSizeBytes, int intervalMs) {
            this.packetSizeBytes = packetSizeBytes;
            this.intervalMs = intervalMs;
        }

        public int getPacketSizeBytes() {
            return packetSizeBytes;
        }

        public int getIntervalMs() {
            return intervalMs;
        }

        public PacketPolicy setPacketSizeBytes(int packetSizeBytes) {
            this.packetSizeBytes = packetSizeBytes;
            return this;
        }

        public PacketPolicy setIntervalMs(int intervalMs) {
            this.intervalMs = intervalMs;
            return this;
        }

    }

    /**
     * Defaults to 1; only the int constructor gives type 4 special handling.
     */
    private int type = 1;
    private boolean translate;
    private boolean ttsEnabled;
    private TTsFormat ttsFormat = TTsFormat.PCM;
    private TTsType ttsType = TTsType.STREAM;
    private String ttsSpeaker;
    private float ttsSpeed = 1.0f;
    /**
     * Defaults to true, unlike translate and ttsEnabled, which start false.
     */
    private boolean continueTtsAfterStop = true;
    private String rawSavePath;

    private LanguageType language = LanguageType.ZH_CN;
    private LanguageType targetLanguage = LanguageType.EN_US;
    private ChannelConfig leftChannel;
    private ChannelConfig rightChannel;
    /**
     * Starts as a fresh instance; setOpusCodecConfig and the copy constructor can leave it null.
     */
    private OpusCodecConfig opusCodecConfig = new OpusCodecConfig();
    /**
     * Each config gets its own policy instances, so two configs never share a default policy.
     */
    private @Nullable PacketPolicy recordUploadPolicy = new PacketPolicy();
    private @Nullable PacketPolicy ttsDownlinkPolicy = new PacketPolicy();
    private @Nullable AudioSessionStorageConfig audioStorageConfig;

    public DeviceRecordConfig() {
    }

    /**
     * Only type 4 turns on translate and TTS, and only here; setType does not touch those flags.
     */
    public DeviceRecordConfig(int type) {
        this.type = type;
        // 类型 4 默认开启翻译和 TTS
        if (type == 4) {
            this.translate = true;
            this.ttsEnabled = true;
        }
    }

    /**
     * A null source yields the same state as the no-arg constructor. Nested configs and policies
     * are copied, so later changes to the source don't show through; enum and string fields are
     * assigned directly.
     */
    public DeviceRecordConfig(@Nullable DeviceRecordConfig source) {
        if (source == null) {
            return;
        }
        this.type = source.type;
        this.translate = source.translate;
        this.ttsEnabled = source.ttsEnabled;
        this.ttsFormat = source.ttsFormat;
        this.ttsType = source.ttsType;
        this.ttsSpeaker = source.ttsSpeaker;
        this.ttsSpeed = source.ttsSpeed;
        this.continueTtsAfterStop = source.continueTtsAfterStop;
        this.rawSavePath = source.rawSavePath;
        // A null language in the source is replaced with the defaults, keeping both language
        // fields non-null.
        this.language = source.language != null ? source.language : LanguageType.ZH_CN;
        this.targetLanguage = source.targetLanguage != null ? source.targetLanguage : LanguageType.EN_US;
        // A null channel stays null instead of becoming an empty ChannelConfig.
        this.leftChannel = source.leftChannel == null ? null : new ChannelConfig(source.leftChannel);
        this.rightChannel = source.rightChannel == null ? null : new ChannelConfig(source.rightChannel);
        this.opusCodecConfig = source.opusCodecConfig == null
                ? null
                : new OpusCodecConfig(source.opusCodecConfig);
        this.recordUploadPolicy = source.recordUploadPolicy == null
                ? null
                : new PacketPolicy(source.recordUploadPolicy);
        this.ttsDownlinkPolicy = source.ttsDownlinkPolicy == null
                ? null
                : new PacketPolicy(source.ttsDownlinkPolicy);
        this.audioStorageConfig = source.audioStorageConfig != null
                ? new AudioSessionStorageConfig(source.audioStorageConfig)
                : null;
    }

    @Nullable
    public AudioSessionStorageConfig getAudioStorageConfig() {
        // Returns a copy, so callers can't change the stored storage config; by contrast,
        // getRecordUploadPolicy().setIntervalMs(20) changes this config directly.
        return audioStorageConfig == null ? null : new AudioSessionStorageConfig(audioStorageConfig);
    }

    public LanguageType getLanguage() {
        return language;
    }

    @Nullable
    public ChannelConfig getLeftChannel() {
        return leftChannel;
    }

    public OpusCodecConfig getOpusCodecConfig() {
        return opusCodecConfig;
    }

    @Nullable
    public String getRawSavePath() {
        return rawSavePath;
    }

    @Nullable
    public PacketPolicy getRecordUploadPolicy() {
        return recordUploadPolicy;
    }

    @Nullable
    public ChannelConfig getRightChannel() {
        return rightChannel;
    }

    public LanguageType getTargetLanguage() {
        return targetLanguage;
    }

    @Nullable
    public PacketPolicy getTtsDownlinkPolicy() {
        return ttsDownlinkPolicy;
    }

    public TTsFormat getTtsFormat() {
        return ttsFormat;
    }

    @Nullable
    public String getTtsSpeaker() {
        return ttsSpeaker;
    }

    public float getTtsSpeed() {
        return ttsSpeed;
    }

    public TTsType getTtsType() {
        return ttsType;
    }

    public int getType() {
        return type;
    }

    public boolean isContinueTtsAfterStop() {
        return continueTtsAfterStop;
    }

    public boolean isTranslate() {
        return translate;
    }

    public boolean isTtsEnabled() {
        return ttsEnabled;
    }

    public DeviceRecordConfig setAudioStorageConfig(@Nullable AudioSessionStorageConfig audioStorageConfig) {
        // Stores a copy, so later changes to the argument don't affect this config.
        this.audioStorageConfig = audioStorageConfig == null ? null : new AudioSessionStorageConfig(audioStorageConfig);
        return this;
    }

    public DeviceRecordConfig setContinueTtsAfterStop(boolean continueTtsAfterStop) {
        this.continueTtsAfterStop = continueTtsAfterStop;
        return this;
    }

    /**
     * Null falls back to ZH_CN.
     */
    public DeviceRecordConfig setLanguage(LanguageType language) {
        this.language = language != null ? language : LanguageType.ZH_CN;
        return this;
    }

    /**
     * Stores the reference, so later changes to the passed ChannelConfig show through here.
     */
    public DeviceRecordConfig setLeftChannel(@Nullable ChannelConfig leftChannel) {
        this.leftChannel = leftChannel;
        return this;
    }

    /**
     * Accepts null, even though the getter is not marked nullable.
     */
    public DeviceRecordConfig setOpusCodecConfig(OpusCodecConfig opusCodecConfig) {
        this.opusCodecConfig = opusCodecConfig;
        return this;
    }

    public DeviceRecordConfig setRawSavePath(@Nullable String rawSavePath) {
        this.rawSavePath = rawSavePath;
        return this;
    }

    /**
     * Passing null removes the policy; the default is not restored.
     */
    public DeviceRecordConfig setRecordUploadPolicy(@Nullable PacketPolicy recordUploadPolicy) {
        this.recordUploadPolicy = recordUploadPolicy;
        return this;
    }

    public DeviceRecordConfig setRightChannel(@Nullable ChannelConfig rightChannel) {
        this.rightChannel = rightChannel;
        return this;
    }

    /**
     * Null falls back to EN_US.
     */
    public DeviceRecordConfig setTargetLanguage(LanguageType targetLanguage) {
        this.targetLanguage = targetLanguage != null ? targetLanguage : LanguageType.EN_US;
        return this;
    }

    public DeviceRecordConfig setTranslate(boolean translate) {
        this.translate = translate;
        return this;
    }

    public DeviceRecordConfig setTtsDownlinkPolicy(@Nullable PacketPolicy ttsDownlinkPolicy) {
        this.ttsDownlinkPolicy = ttsDownlinkPolicy;
        return this;
    }

    public DeviceRecordConfig setTtsEnabled(boolean ttsEnabled) {
        this.ttsEnabled = ttsEnabled;
        return this;
    }

    public DeviceRecordConfig setTtsFormat(TTsFormat ttsFormat) {
        this.ttsFormat = ttsFormat;
        return this;
    }

    public DeviceRecordConfig setTtsSpeaker(@Nullable String ttsSpeaker) {
        this.ttsSpeaker = ttsSpeaker;
        return this;
    }

    /**
     * No range check; the value is kept as given.
     */
    public DeviceRecordConfig setTtsSpeed(float ttsSpeed) {
        this.ttsSpeed = ttsSpeed;
        return this;
    }

    public DeviceRecordConfig setTtsType(TTsType ttsType) {
        this.ttsType = ttsType;
        return this;
    }

    /**
     * Unlike the int constructor, this does not change translate or ttsEnabled.
     */
    public DeviceRecordConfig setType(int type) {
        this.type = type;
        return this;
    }
}
