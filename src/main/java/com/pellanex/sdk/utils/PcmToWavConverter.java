/*
 * Copies a raw PCM file into a new file that starts with a 44-byte WAV header. The header's format
 * fields always describe 16 kHz, mono, 16-bit audio, whatever the input holds. Multi-byte fields
 * are written little-endian, lowest byte first.
 */
package com.pellanex.sdk.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
  * PCM转WAVE格式
 */
public final class PcmToWavConverter {

    /**
     * Sets the copy chunk size. It must be positive, because a read into an empty buffer returns 0
     * and never signals end of file.
     */
    public int bufferSize;

    public final void convertPcmToWav(String inFilename, String outFilename) {
        FileInputStream in = null;
        FileOutputStream out = null;
        byte[] data = new byte[this.bufferSize];
        int RECORDING_RATE = 16000;
        // 量化位数，作为一个数据样本使用的二进制数据位宽
        short BITS_PER_SAMPLE = 16;
        // 声道数
        short NUM_CHANNELS = 1;
        // 每秒录音的数据量：声道数*（量化位数/ 8）* 采样频率
        int BYTE_RATE = RECORDING_RATE * NUM_CHANNELS * (BITS_PER_SAMPLE / 8);

        try {
            in = new FileInputStream(inFilename);
            out = new FileOutputStream(outFilename);
            long totalAudioLen = in.getChannel().size();
            // The first size field counts everything after its own 8 bytes: the 36 remaining
            // header bytes plus the audio. Example: 1,000,000 audio bytes give 1,000,036, stored
            // below as 100, 66, 15, 0.
            long totalDataLen = totalAudioLen + (long) 36;
            byte[] header = new byte[44];
            header[0] = (byte) 82;
            header[1] = (byte) 73;
            header[2] = (byte) 70;
            header[3] = (byte) 70;

            header[4] = (byte) ((int) (totalDataLen & 255L));
            header[5] = (byte) ((int) (totalDataLen >> 8 & 255L));
            header[6] = (byte) ((int) (totalDataLen >> 16 & 255L));
            header[7] = (byte) ((int) (totalDataLen >> 24 & 255L));

            header[8] = (byte) 87;
            header[9] = (byte) 65;
            header[10] = (byte) 86;
            header[11] = (byte) 69;
            header[12] = (byte) 102;
            header[13] = (byte) 109;
            header[14] = (byte) 116;
            header[15] = (byte) 32;

            header[16] = (byte) 16;
            header[17] = (byte) 0;
            header[18] = (byte) 0;
            header[19] = (byte) 0;

            header[20] = (byte) 1;
            header[21] = (byte) 0;

            header[22] = (byte) (byte) NUM_CHANNELS;    // 声道数 单声道为1，双声道为2
            header[23] = (byte) 0;

            // 16000 is 0x3E80, so these four bytes are 128 (held as -128), 62, 0, 0.
            header[24] = (byte) ((int) ((long) RECORDING_RATE & 255L));
            header[25] = (byte) ((int) ((long) RECORDING_RATE >> 8 & 255L));
            header[26] = (byte) ((int) ((long) RECORDING_RATE >> 16 & 255L));
            header[27] = (byte) ((int) ((long) RECORDING_RATE >> 24 & 255L));

            header[28] = (byte) ((int) ((long) BYTE_RATE & 255L));
            header[29] = (byte) ((int) ((long) BYTE_RATE >> 8 & 255L));
            header[30] = (byte) ((int) ((long) BYTE_RATE >> 16 & 255L));
            header[31] = (byte) ((int) ((long) BYTE_RATE >> 24 & 255L));

            // Bytes per sample frame: 1 × 16 / 8 = 2.
            header[32] = (byte) (NUM_CHANNELS * BITS_PER_SAMPLE / 8);
            header[33] = (byte) 0;

            header[34] = (byte) BITS_PER_SAMPLE; // 量化位数
            header[35] = (byte) 0;
            header[36] = (byte) 100;
            header[37] = (byte) 97;
            header[38] = (byte) 116;
            header[39] = (byte) 97;

            // Only the low 32 bits of each length are stored, so inputs of 4 GiB or more get
            // wrapped sizes.
            header[40] = (byte) ((int) (totalAudioLen & 255L));
            header[41] = (byte) ((int) (totalAudioLen >> 8 & 255L));
            header[42] = (byte) ((int) (totalAudioLen >> 16 & 255L));
            header[43] = (byte) ((int) (totalAudioLen >> 24 & 255L));
            out.write(header, 0, 44);

            int readLen;
            // The audio bytes follow the header unchanged.
            while ((readLen = in.read(data)) != -1) {
                out.write(data, 0, readLen);
            }

            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}
