/*
 * Base for Opus encoders that gives empty defaults for the IOpusEncoder methods and routes results
 * to two optional listeners. OpusDataListener receives encoded data and OpusFileListener receives
 * whole-file results. Subclasses call the notify methods, and each one does nothing while its
 * listener is null. createSession throws unless a subclass overrides it to return an
 * EncoderSession, which encodes PCM chunk by chunk and has release for cleanup.
 */
package com.pellanex.sdk.core.opus;

public abstract class BaseOpusEncoder implements IOpusEncoder {

    private OpusDataListener opusDataListener;
    private OpusFileListener opusFileListener;

    public interface EncoderSession {
        byte[] encode(byte[] pcmData);

        /**
         * reset does nothing by default, while encode and release have no default and must be
         * implemented.
         */
        default void reset() {
        }

        void release();
    }

    @Override
    public void encode(String path, byte[] samples) {
        // 默认实现为空方法
    }

    @Override
    public void encodeFile(String inRawPcmPath, String outRawOpusPath, String appKey) {
        // 默认实现为空方法
    }

    /**
     * Callers get UnsupportedOperationException unless the concrete encoder overrides this.
     */
    public EncoderSession createSession(OpusCodecConfig config) {
        throw new UnsupportedOperationException("Encoder sessions are not implemented");
    }

    public void notifyOpusDataSuccess(String path, byte[] data) {
        if (opusDataListener != null) {
            opusDataListener.onOpusDataSuccess(path, data);
        }
    }

    public void notifyOpusDataError(String path, int code, String msg) {
        if (opusDataListener != null) {
            opusDataListener.onOpusDataError(path, code, msg);
        }
    }

    public void notifyOpusFileSuccess(String inRawPcmPath, String outRawOpusPath) {
        if (opusFileListener != null) {
            opusFileListener.onOpusFileSuccess(inRawPcmPath, outRawOpusPath);
        }
    }

    public void notifyOpusFileError(String inRawPcmPath, int code, String msg) {
        if (opusFileListener != null) {
            opusFileListener.onOpusFileError(inRawPcmPath, code, msg);
        }
    }

    public void setOpusDataListener(OpusDataListener opusDataListener) {
        this.opusDataListener = opusDataListener;
    }

    public void setOpusFileListener(OpusFileListener opusFileListener) {
        this.opusFileListener = opusFileListener;
    }

    public void clearListeners() {
        this.opusDataListener = null;
        this.opusFileListener = null;
    }

    public interface OpusDataListener {
        void onOpusDataSuccess(String path, byte[] encodedData);

        void onOpusDataError(String path, int code, String desc);
    }

    public interface OpusFileListener {
        void onOpusFileSuccess(String inRawPcmPath, String outRawOpusPath);

        void onOpusFileError(String inRawPcmPath, int code, String desc);
    }
}
