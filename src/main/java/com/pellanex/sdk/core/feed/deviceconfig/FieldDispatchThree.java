/*
 * Delegates a device-config field to a processor looked up in FieldProcessorRegistry. The kind
 * given at construction selects one of nine registry keys, and process forwards the config, stream
 * and size unchanged, so the target does all reading from the stream.
 */
package com.pellanex.sdk.core.feed.deviceconfig;

import java.io.DataInputStream;
import java.io.IOException;

/** Routes a field to one of the registry's processors, chosen by kind. */
public final class FieldDispatchThree implements FieldProcessorRegistry.FieldProcessor {

    /**
     * Final, so the chosen key never changes for an instance.
     */
    public final int kind;

    public FieldDispatchThree(int kind) {
        this.kind = kind;
    }

    @Override
    public final void process(DeviceConfig config, DataInputStream dis, int size) throws IOException {
        switch (kind) {
            case 0 -> FieldProcessorRegistry.getProcessor(0x01).process(config, dis, size); // NewsCount
            case 1 -> FieldProcessorRegistry.getProcessor(0x40).process(config, dis, size); // AiImageEncoding
            case 2 -> FieldProcessorRegistry.getProcessor(0x43).process(config, dis, size); // AiImageOriginalWidth
            case 3 -> FieldProcessorRegistry.getProcessor(0x21).process(config, dis, size); // PlaySampleRate
            case 4 -> FieldProcessorRegistry.getProcessor(0x03).process(config, dis, size); // TextSyncLowLatency
            case 5 -> FieldProcessorRegistry.getProcessor(0x12).process(config, dis, size); // RecordChannels
            case 6 -> FieldProcessorRegistry.getProcessor(0x20).process(config, dis, size); // PlayEncoding
            case 7 -> FieldProcessorRegistry.getProcessor(0x24).process(config, dis, size); // PlayOpusFrameSize
            // Reached by any kind other than 0–7, so kind 8, 42 or -5 all map to key 0x31.
            default -> FieldProcessorRegistry.getProcessor(0x31).process(config, dis, size); // WallpaperNeedPreview
        }
    }
}
