/*
 * Holds one parsed frame: a data-type byte, the declared item count and the type-length-value
 * items in wire order, as filled by BluetoothFrameParser.
 */
package com.pellanex.sdk.core.feed.deviceconfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BluetoothFrame {
    public int dataType;
    public int configCount;
    public List<ConfigItem> configItems = new ArrayList<>();

    public static class ConfigItem {
        public int type;
        public int length;
        public byte[] value;

        public ConfigItem(int type, int length, byte[] value) {
            this.type = type;
            this.length = length;
            this.value = value;
        }
    }

    /**
     * Read-only view of the live list, not a copy.
     */
    public List<ConfigItem> getConfigItems() {
        return Collections.unmodifiableList(configItems);
    }
}
