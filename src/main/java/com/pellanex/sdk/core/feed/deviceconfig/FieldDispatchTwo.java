/*
 * Hands a device-config field to a processor fetched from FieldProcessorRegistry, choosing one of
 * ten registry keys by the kind fixed at construction. The config, stream and size pass through
 * untouched, and any IOException from the target propagates to the caller.
 */
package com.pellanex.sdk.core.feed.deviceconfig;

import java.io.DataInputStream;
import java.io.IOException;

/** Routes a field to one of the registry's processors, chosen by kind. */
public final class FieldDispatchTwo implements FieldProcessorRegistry.FieldProcessor {

    /**
     * Set once in the constructor; the switch in process reads it on every call, with no lookup
     * cached between calls.
     */
    public final int kind;

    public FieldDispatchTwo(int kind) {
        this.kind = kind;
    }

    @Override
    public final void process(DeviceConfig config, DataInputStream dis, int size) throws IOException {
        switch (kind) {
            case 0 -> FieldProcessorRegistry.getProcessor(0x34).process(config, dis, size); // WallpaperOriginalHeight
            case 1 -> FieldProcessorRegistry.getProcessor(0x36).process(config, dis, size); // WallpaperPreviewHeight
            case 2 -> FieldProcessorRegistry.getProcessor(0x42).process(config, dis, size); // AiImageMaxStoreCount
            case 3 -> FieldProcessorRegistry.getProcessor(0x45).process(config, dis, size); // AiImagePreviewWidth
            case 4 -> FieldProcessorRegistry.getProcessor(0x02).process(config, dis, size); // JokesCount
            case 5 -> FieldProcessorRegistry.getProcessor(0x11).process(config, dis, size); // RecordSampleRate
            case 6 -> FieldProcessorRegistry.getProcessor(0x14).process(config, dis, size); // RecordOpusFrameSize
            case 7 -> FieldProcessorRegistry.getProcessor(0x23).process(config, dis, size); // PlayPcmFrameSize
            case 8 -> FieldProcessorRegistry.getProcessor(0x30).process(config, dis, size); // WallpaperEncoding
            // Catches every kind other than 0–8, so kind 9 and kind -1 both reach key 0x33.
            default -> FieldProcessorRegistry.getProcessor(0x33).process(config, dis, size); // WallpaperOriginalWidth
        }
    }
}
