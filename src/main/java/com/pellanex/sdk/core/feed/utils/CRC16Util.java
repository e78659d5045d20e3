/*
 * Computes a 16-bit CRC over a byte array one byte at a time, with shifts instead of a lookup
 * table, starting from 0xFFFF unless the caller passes another start value. toLittleEndianBytes
 * splits a CRC into its low byte and then its high byte.
 */
package com.pellanex.sdk.core.feed.utils;

public class CRC16Util {

    /**
     * 以默认初始值0xFFFF计算CRC16
     *
     * @param data 需要计算CRC的数据
     * @return 计算出的CRC16校验值
     */
    public static int calculate(byte[] data) {
        return calculate(data, null);
    }

    /**
     * 计算CRC16，支持指定初始值
     *
     * @param data 需要计算CRC的数据
     * @param init 初始值（可为null）
     * @return 计算出的CRC16校验值
     */
    public static int calculate(byte[] data, Integer init) {
        int crc = 0xFFFF;
        if (init != null) {
            crc = init;
        }

        for (byte b : data) {
            int x = (b & 0xFF) ^ (crc & 0xFF);
            x = x ^ ((x << 4) & 0xFF);
            crc = (crc >>> 8) ^ ((x << 8) & 0xFFFF) ^ ((x << 3) & 0xFFFF) ^ (x >>> 4);
            // The mask keeps crc within 16 bits after each byte, even when init was wider; with
            // empty data the loop never runs, so init comes back exactly as given.
            crc &= 0xFFFF;
        }
        return crc;
    }

    /**
     * 辅助方法：将CRC值转换为小端序字节数组
     */
    public static byte[] toLittleEndianBytes(int crc) {
        return new byte[] {
                (byte)(crc & 0xFF),       // 低字节
                (byte)((crc >> 8) & 0xFF) // 高字节
        };
    }
}
