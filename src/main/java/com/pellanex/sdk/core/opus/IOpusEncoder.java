/*
 * Declares frame-by-frame and whole-file Opus encoding, both of which take an app key.
 */
package com.pellanex.sdk.core.opus;

public interface IOpusEncoder {
    /**
     * 单帧编码
     */
    void encode(String appKey, byte[] pcmFrameData);

    /**
     * 文件编码
     */
    void encodeFile(String inRawPcmPath, String outRawOpusPath, String appKey);
}
