/*
 * Forwards a device-config field to another processor held by FieldProcessorRegistry. The kind set
 * at construction picks one of ten registry keys. On every call, process looks that processor up
 * and passes it the same config, stream and size, so all reading and config changes happen in the
 * target.
 */
package com.pellanex.sdk.core.feed.deviceconfig;

import java.io.DataInputStream;
import java.io.IOException;

/** Routes a field to one of the registry's processors, chosen by kind. */
public final class FieldDispatchOne implements FieldProcessorRegistry.FieldProcessor {

    /**
     * Fixed at construction, so an instance always forwards to the same key.
     */
    public final int kind;

    public FieldDispatchOne(int kind) {
        this.kind = kind;
    }

    @Override
    public final void process(DeviceConfig config, DataInputStream dis, int size) throws IOException {
        switch (kind) {
            case 0 -> FieldProcessorRegistry.getProcessor(0x00).process(config, dis, size); // TextEncoding
            case 1 -> FieldProcessorRegistry.getProcessor(0x35).process(config, dis, size); // WallpaperPreviewWidth
            case 2 -> FieldProcessorRegistry.getProcessor(0x41).process(config, dis, size); // AiImageNeedPreview
            case 3 -> FieldProcessorRegistry.getProcessor(0x44).process(config, dis, size); // AiImageOriginalHeight
            case 4 -> FieldProcessorRegistry.getProcessor(0x46).process(config, dis, size); // AiImagePreviewHeight
            case 5 -> FieldProcessorRegistry.getProcessor(0x10).process(config, dis, size); // RecordEncoding
            case 6 -> FieldProcessorRegistry.getProcessor(0x13).process(config, dis, size); // RecordPcmFrameSize
            case 7 -> FieldProcessorRegistry.getProcessor(0x22).process(config, dis, size); // PlayChannels
            case 8 -> FieldProcessorRegistry.getProcessor(0x25).process(config, dis, size); // PlayA2dpSupport
            // Every kind outside 0–8, negatives included, lands here; for example kind 9 and kind
            // -1 both go to key 0x32.
            default -> FieldProcessorRegistry.getProcessor(0x32).process(config, dis, size); // WallpaperMaxStoreCount
        }
    }
}
