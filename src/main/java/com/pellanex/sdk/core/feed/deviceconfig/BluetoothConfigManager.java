/*
 * Decodes a Bluetooth configuration frame into one shared DeviceConfig. parseDevConfig splits the
 * bytes with BluetoothFrameParser, then sends each item's value to the FieldProcessorRegistry
 * handler for its type, which writes into the config. The config is updated in place, so fields a
 * frame omits keep their earlier or default values.
 */
package com.pellanex.sdk.core.feed.deviceconfig;

import com.pellanex.sdk.core.asr.PrefixLogger;
import com.pellanex.sdk.utils.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class BluetoothConfigManager {
    private static final String TAG = "lishunBluetoothConfigParser";

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * constructed instance.
     */
    private static volatile BluetoothConfigManager instance;

    private final DeviceConfig mConfig;

    private BluetoothConfigManager() {
        this.mConfig = new DeviceConfig();
    }

    public static BluetoothConfigManager getInstance() {
        if (instance == null) {
            synchronized (BluetoothConfigManager.class) {
                if (instance == null) {
                    instance = new BluetoothConfigManager();
                }
            }
        }
        return instance;
    }

    private void parseField(int configType, int length, byte[] value) throws IOException {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(value));
        LogUtils.debug(TAG, "size = " + dis.available());
        // Values built by BluetoothFrameParser always hold exactly length bytes, so this only
        // trips for a shorter array passed in some other way.
        if (dis.available() < length) {
            throw new IOException("Incomplete data for type: 0x" + Integer.toHexString(configType));
        }
        processField(configType, length, dis);
    }

    /**
     * Catches every exception for each item, so one bad field is logged and skipped while later
     * items in the frame still apply.
     */
    private void parseSingleConfig(int configType, int length, byte[] value) {
        try {
            parseField(configType, length, value);
        } catch (Exception e) {
            LogUtils.debug(TAG, "解析配置类型 0x" + Integer.toHexString(configType) + " 失败" + e);
        }
    }

    private void processField(int configType, int length, DataInputStream dis) throws IOException {
        FieldProcessorRegistry.FieldProcessor processor =
                FieldProcessorRegistry.getProcessor(configType);

        PrefixLogger.logWithIndex("processField",configType,TAG);
        if (processor != null) {
            processor.process(mConfig, dis, length);
        } else {
            // Unknown type codes are discarded; each item has its own stream, so this cannot shift
            // the items around it.
            dis.skipBytes(length);
        }
    }

    public DeviceConfig getConfig() {
        return mConfig;
    }


    /**
     * Malformed framing throws from parse before any item is applied, which leaves the config
     * untouched.
     */
    public void parseDevConfig(byte[] arr) throws IOException {
        BluetoothFrame frame = new BluetoothFrameParser().parse(arr);
        LogUtils.debug(TAG, "解析配置项数量: " + frame.configCount);
        for (BluetoothFrame.ConfigItem item : frame.getConfigItems()) {
            parseSingleConfig(item.type, item.length, item.value);
        }
        mConfig.printConfig();
    }

}
