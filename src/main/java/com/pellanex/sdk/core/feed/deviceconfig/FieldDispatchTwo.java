package com.pellanex.sdk.core.feed.deviceconfig;

import java.io.DataInputStream;
import java.io.IOException;

/** Routes a field to one of the registry's processors, chosen by kind. */
public final class FieldDispatchTwo implements FieldProcessorRegistry.FieldProcessor {

    public final int kind;

    /**
     * Each kind picks one fixed processor for the lifetime of the instance; the numbering differs
     * from the other dispatch classes.
     */
    public FieldDispatchTwo(int kind) {
        this.kind = kind;
    }

    @Override
    public final void process(DeviceConfig config, DataInputStream dis, int size) throws IOException {
        // Kind 9 and any value outside 0 to 8 reach the default branch, so an unexpected kind
        // writes the wallpaper original width instead of raising an error.
        switch (kind) {
            case 0 -> FieldProcessorRegistry.applyWallpaperOriginalHeight(config, dis, size);
            case 1 -> FieldProcessorRegistry.applyWallpaperPreviewHeight(config, dis, size);
            case 2 -> FieldProcessorRegistry.applyAiImageMaxStoreCount(config, dis, size);
            case 3 -> FieldProcessorRegistry.applyAiImagePreviewWidth(config, dis, size);
            case 4 -> FieldProcessorRegistry.applyJokesCount(config, dis, size);
            case 5 -> FieldProcessorRegistry.applyRecordSampleRate(config, dis, size);
            case 6 -> FieldProcessorRegistry.applyRecordOpusFrameSize(config, dis, size);
            case 7 -> FieldProcessorRegistry.applyPlayPcmFrameSize(config, dis, size);
            case 8 -> FieldProcessorRegistry.applyWallpaperEncoding(config, dis, size);
            default -> FieldProcessorRegistry.applyWallpaperOriginalWidth(config, dis, size);
        }
    }
}
