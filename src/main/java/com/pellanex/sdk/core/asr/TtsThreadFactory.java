package com.pellanex.sdk.core.asr;

import java.util.concurrent.ThreadFactory;

/**
 * Leaves thread creation, such as naming and daemon status, to CallTranslationTtsSender.createDaemonThread.
 */
public final class TtsThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable runnable) {
        return CallTranslationTtsSender.createDaemonThread(runnable);
    }
}
