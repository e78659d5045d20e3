package com.pellanex.sdk.core.feed.deviceconfig;

import java.io.DataInputStream;
import java.io.IOException;

/** Routes a field to one of the registry's processors, chosen by kind. */
public final class FieldDispatchOne implements FieldProcessorRegistry.FieldProcessor {

    public final int kind;

    /**
     * The kind is fixed at construction; instances with different kinds are the only way to reach
     * different processors through this one class.
     */
    public FieldDispatchOne(int kind) {
        this.kind = kind;
    }

    @Override
    public final void process(DeviceConfig config, DataInputStream dis, int size) throws IOException {
        // Kind 9 and every other value outside 0 to 8 fall to the default branch, so an unknown
        // kind applies the wallpaper max store count rather than failing.
        switch (kind) {
            case 0 -> FieldProcessorRegistry.applyTextEncoding(config, dis, size);
            case 1 -> FieldProcessorRegistry.applyWallpaperPreviewWidth(config, dis, size);
            case 2 -> FieldProcessorRegistry.applyAiImageNeedPreview(config, dis, size);
            case 3 -> FieldProcessorRegistry.applyAiImageOriginalHeight(config, dis, size);
            case 4 -> FieldProcessorRegistry.applyAiImagePreviewHeight(config, dis, size);
            case 5 -> FieldProcessorRegistry.applyRecordEncoding(config, dis, size);
            case 6 -> FieldProcessorRegistry.applyRecordPcmFrameSize(config, dis, size);
            case 7 -> FieldProcessorRegistry.applyPlayChannels(config, dis, size);
            case 8 -> FieldProcessorRegistry.applyPlayA2dpSupport(config, dis, size);
            default -> FieldProcessorRegistry.applyWallpaperMaxStoreCount(config, dis, size);
        }
    }
}
