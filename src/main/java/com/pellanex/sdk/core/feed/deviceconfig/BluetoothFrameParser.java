/*
 * Splits a raw frame into items without interpreting their values: one data-type byte, one
 * item-count byte, then for each item a type byte, a length byte and exactly that many value
 * bytes.
 */
package com.pellanex.sdk.core.feed.deviceconfig;

import com.pellanex.sdk.business.DebugLogger;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.asr.PrefixLogger;
import com.pellanex.sdk.utils.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class BluetoothFrameParser {
    private static final String TAG = "lishunBluetoothFrameParser";

    /**
     * Example: 01 02 11 02 80 3E 12 01 02 gives dataType 1 and two items, type 0x11 with value 80
     * 3E and type 0x12 with value 02. Too few bytes end in EOFException, and bytes after the last
     * item are ignored.
     */
    public BluetoothFrame parse(byte[] data) throws IOException {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        BluetoothFrame frame = new BluetoothFrame();

        // 解析数据类型
        frame.dataType = dis.readUnsignedByte();
        LogUtils.debug(TAG, "Data Type: 0x" + Integer.toHexString(frame.dataType));
        // 解析配置项数量
        frame.configCount = dis.readUnsignedByte();
        DebugLogger.logWithValue(new StringBuilder("Config Count: "), frame.configCount, TAG);

        // 解析每个配置项
        for (int i = 0; i < frame.configCount; i++) {
            int type = dis.readUnsignedByte();

            LogUtils.debug(TAG, "Config Item Type: 0x" + Integer.toHexString(type));
            int length = dis.readUnsignedByte();
            PrefixLogger.logWithIndex("Config Item Length: ", length, TAG);

            byte[] value = new byte[length];
            dis.readFully(value);
            LogUtils.debug(TAG, "Processing -> " + ByteTools.byteArrToHex(value));

            frame.configItems.add(new BluetoothFrame.ConfigItem(type, length, value));
        }

        return frame;
    }
}
