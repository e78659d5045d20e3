package com.pellanex.sdk.core.asr;

import java.util.concurrent.ThreadFactory;

/**
 * Leaves thread creation, such as naming and daemon status, to CallTranslationTtsSender.newThread.
 */
public final class TtsThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable runnable) {
        // 调用 CallTranslationTtsSender.newThread 方法
        return CallTranslationTtsSender.newThread(runnable);
    }
}
