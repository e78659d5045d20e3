package com.pellanex.sdk.api;

/**
 * VAD (Voice Activity Detection) configuration class
 * Configuration parameters for local speech endpoint detection
 */
public class VadConfig {
    /**
     * Silence threshold
     */
    public int silenceThreshold = 0x3F;
    
    /**
     * Energy threshold
     */
    public int energyThreshold = 10000;
    
    /**
     * Minimum duration for speech start decision in milliseconds
     */
    public int minSpeechMs = 240;
    
    /**
     * Duration for silence detection in milliseconds
     */
    public int silenceDetectMs = 500;
    
    /**
     * Silence reset threshold time in milliseconds
     */
    public int resetSilenceMs = 900;
    
    /**
     * End point silence threshold time in milliseconds
     */
    public int endSilenceMs = 900;
    
    /**
     * End point silence threshold time applied to long speech, in milliseconds
     */
    public int longSpeechEndSilenceMs = 900;

    /**
     * Defaults are the field initializers; setters return this so calls can be chained.
     */
    public VadConfig() {}

    /**
     * Setters accept any int, including zero or negatives, with no range check.
     */
    public VadConfig setEndSilenceMs(int endSilenceMs) {
        this.endSilenceMs = endSilenceMs;return this;
    }

    public VadConfig setEnergyThreshold(int energyThreshold) {
        this.energyThreshold = energyThreshold;return this;
    }

    public VadConfig setLongSpeechEndSilenceMs(int longSpeechEndSilenceMs) {
        this.longSpeechEndSilenceMs = longSpeechEndSilenceMs;return this;
    }

    public VadConfig setMinSpeechMs(int minSpeechMs) {
        this.minSpeechMs = minSpeechMs;return this;
    }

    public VadConfig setResetSilenceMs(int resetSilenceMs) {
        this.resetSilenceMs = resetSilenceMs;return this;
    }

    public VadConfig setSilenceDetectMs(int silenceDetectMs) {
        this.silenceDetectMs = silenceDetectMs;return this;
    }

    /**
     * Default is 0x3F, which is 63 decimal.
     */
    public VadConfig setSilenceThreshold(int silenceThreshold) {
        this.silenceThreshold = silenceThreshold;return this;
    }
    
    /**
     * Copy constructor
     */
    public VadConfig(VadConfig config) {
        // A null source leaves every field at its default, same as the no-arg constructor.
        if (config == null) {
            return;
        }
        // All seven fields are ints, so the copy shares nothing with the source; any new field
        // must be added here too.
        this.silenceThreshold = config.silenceThreshold;
        this.energyThreshold = config.energyThreshold;
        this.minSpeechMs = config.minSpeechMs;
        this.silenceDetectMs = config.silenceDetectMs;
        this.resetSilenceMs = config.resetSilenceMs;
        this.endSilenceMs = config.endSilenceMs;
        this.longSpeechEndSilenceMs = config.longSpeechEndSilenceMs;
    }

}
