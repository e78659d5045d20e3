package com.pellanex.sdk.core.feed.deviceconfig;

import java.io.DataInputStream;
import java.io.IOException;

/** Routes a field to one of the registry's processors, chosen by kind. */
public final class FieldDispatchThree implements FieldProcessorRegistry.FieldProcessor {

    public final int kind;

    /**
     * Kind numbers here map to a different processor set than in the sibling dispatch classes, so
     * equal kinds do not mean equal fields.
     */
    public FieldDispatchThree(int kind) {
        this.kind = kind;
    }

    @Override
    public final void process(DeviceConfig config, DataInputStream dis, int size) throws IOException {
        // Only kinds 0 to 7 are listed; 8 and every other value, including negatives, apply
        // wallpaper need-preview.
        switch (kind) {
            case 0 -> FieldProcessorRegistry.applyNewsCount(config, dis, size);
            case 1 -> FieldProcessorRegistry.applyAiImageEncoding(config, dis, size);
            case 2 -> FieldProcessorRegistry.applyAiImageOriginalWidth(config, dis, size);
            case 3 -> FieldProcessorRegistry.applyPlaySampleRate(config, dis, size);
            case 4 -> FieldProcessorRegistry.applyTextSyncLowLatency(config, dis, size);
            case 5 -> FieldProcessorRegistry.applyRecordChannels(config, dis, size);
            case 6 -> FieldProcessorRegistry.applyPlayEncoding(config, dis, size);
            case 7 -> FieldProcessorRegistry.applyPlayOpusFrameSize(config, dis, size);
            default -> FieldProcessorRegistry.applyWallpaperNeedPreview(config, dis, size);
        }
    }
}
