/*
 * Base for Opus decoders that handles what follows decoding. Subclasses implement decode, pass the
 * PCM to onDecodedPCMData and report the outcome through fireDecoderSuccess or fireDecoderError.
 * onDecodedPCMData computes intensity values with a new PcmIntensityCalculator on each call and
 * forwards them to the PcmDataListener; for two-channel PCM it also forwards the raw bytes. Both
 * listeners are optional, each notification is skipped while its listener is null, and
 * clearListeners drops both. beginSession and endSession do nothing here.
 */
package com.pellanex.sdk.core.opus;

import strings.KeyBuilder;

import com.pellanex.sdk.business.DebugLogger;
import com.pellanex.sdk.common.utils.PcmIntensityCalculator;
import com.pellanex.sdk.common.utils.PcmIntensityCallback;

public abstract class BaseOpusDecoder implements IOpusDecoder {
    private static final String TAG = "BaseOpusDecoder";

    /**
     * 32767 + 1 gives 32768.0f, the magnitude of the most negative 16-bit sample.
     */
    private static final float MAX_16_BIT_VALUE = Short.MAX_VALUE + 1.0f;

    private DecoderStateListener decoderStateListener;
    private PcmDataListener pcmDataListener;
    public interface PcmDataListener {
        void onStereoData(int index, int requestId, byte[] pcmData);
        void onIntensityData(int mono, float[][] stereo);
    }
    public interface DecoderStateListener {
        void onDecoderSucceeded(int index, int requestId);
        void onDecoderError(int index, int requestId, int errorCode, String description);
    }
    /**
     * Mutable settings passed into decode. The defaults describe 16 kHz, 2-channel, 16-bit audio
     * with 320 samples and 80 encoded bytes per frame.
     */
    public static class DecoderConfig {
        public int sampleRate ;
        public int numChannels ;
        public int encodedFrameLength ;
        public int originalSamplesPerFrame ;
        public int bitDepth ;
        public int totalDataLength;

        public DecoderConfig() {
            this.sampleRate = 16000;
            this.numChannels = 2;
            this.encodedFrameLength = 80;
            this.originalSamplesPerFrame = 320;
            this.bitDepth = 16;
            this.totalDataLength = -1;
        }
    }
    public void setPCMDataListener(PcmDataListener listener) {
        this.pcmDataListener = listener;
    }
    public void setDecoderStateListener(DecoderStateListener listener) {
        this.decoderStateListener = listener;
    }
    // 清除所有监听器
    public void clearListeners() {
        this.pcmDataListener = null;
        this.decoderStateListener = null;
    }
    @Override
    public abstract void decode(DecoderConfig config,int index, int requestId, byte[] In);
    /**
     * Empty hooks keyed by session index that subclasses can override.
     */
    public void beginSession(DecoderConfig config,int index){}
    public void endSession(int index){};
    public void onDecodedPCMData(int numChannels,int index, int requestId, byte[] pcmData) {
        // The log shows a length of 0 for null pcmData, but both channel branches below read
        // pcmData.length, so they need non-null data.
        DebugLogger.log(KeyBuilder.build(numChannels, index, "onDecodedPCMData channelCount=", ", requestId=", ", index=").append(requestId).append(", pcmdata.length="), pcmData != null ? pcmData.length : 0, TAG);

        // Mono PCM yields only intensity data, and stereo PCM yields intensity data followed by
        // the raw bytes through onStereoData. Any other channel count notifies nothing.
        if (numChannels == 1) {
            PcmIntensityCalculator  calculator=  new PcmIntensityCalculator(pcmData.length, new PcmIntensityCallback() {
                @Override
                public void onPcmIntensity(int index, float[][] stereoIntensity) {
                    if (pcmDataListener != null) {
                        pcmDataListener.onIntensityData(index,stereoIntensity);
                    }
                }
                @Override
                public void onError(String error) {
                }
            }) ;
            calculator.processMonoPcm(pcmData);
        }else if(numChannels == 2){
            PcmIntensityCalculator  calculator=  new PcmIntensityCalculator(pcmData.length, new PcmIntensityCallback() {
                @Override
                public void onPcmIntensity(int index, float[][] stereoIntensity) {
                    if (pcmDataListener != null) {
                        pcmDataListener.onIntensityData(index,stereoIntensity);
                    }
                }
                @Override
                public void onError(String error) {
                }
            });
            calculator.processStereoPcm(pcmData);
            if (pcmDataListener != null) {
                pcmDataListener.onStereoData(index, requestId, pcmData);
            }
        }

    }
    public void fireDecoderError(int index, int requestId, int errorCode,String description) {
        if (decoderStateListener != null) {
            decoderStateListener.onDecoderError(index,requestId, errorCode,description);
        }
    }
    public void fireDecoderSuccess(int index,int requestId) {
        if (decoderStateListener != null) {
            decoderStateListener.onDecoderSucceeded(index,requestId);
        }
    }
}
