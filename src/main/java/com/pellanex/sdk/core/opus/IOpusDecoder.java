package com.pellanex.sdk.core.opus;

/**
 * Interface for Opus decoder implementations.
 */
public interface IOpusDecoder {

    /**
     * Decodes a single chunk of Opus data.
     *
     * @param config     The decoder configuration.
     * @param index      The session index.
     * @param requestId  The request/chunk ID.
     * @param encodedData The Opus data to decode.
     */
    void decode(BaseOpusDecoder.DecoderConfig config, int index, int requestId, byte[] encodedData);
}
