package com.pellanex.sdk.api;

/**
 * VAD处理器接口
 */
public interface IVadProcessor extends AutoCloseable {



    /**
     * VAD建议的每帧采样数
     */
    int FRAME_SAMPLES = 480;

    /**
     * VAD建议的每帧字节数
     */
    int FRAME_BYTES = FRAME_SAMPLES * 2;

    /**
     * 处理一个语音单元，返回语音状态分类
     * @see #FRAME_SAMPLES
     * @param data PCM 字节数据
     * @return 语音状态，VadState 枚举
     */
    default VadState process(byte[] data){
        // A null array is passed on with length 0 rather than throwing here. With the 16-bit
        // samples implied by FRAME_BYTES, one frame is 480 × 2 = 960 bytes.
        return this.process(data,0,data == null ? 0: data.length);
    }

    /**
     * 处理一个语音单元，返回语音状态分类
     * @see #FRAME_SAMPLES
     * @param data PCM 字节数据
     * @param start PCM 字节数据开始数组位置
     * @param length PCM 字节数据长度
     * @return 语音状态，VadState 枚举
     */
    VadState process(byte[] data, int start, int length);

    /**
     * 重置 VAD 内部状态（如开始新一轮识别）
     */
    void reset();

    /**
     * 释放 VAD 资源
     */
    @Override
    void close();
}
