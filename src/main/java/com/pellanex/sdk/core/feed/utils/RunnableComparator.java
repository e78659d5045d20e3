/*
 * Orders Runnables by handing every comparison to OkHttpDownloader.compareRunnables, so that
 * method alone defines the ordering.
 */
package com.pellanex.sdk.core.feed.utils;

import java.util.Comparator;

public final class RunnableComparator implements Comparator<Runnable> {

    @Override
    public final int compare(Runnable a, Runnable b) {
        return OkHttpDownloader.compareRunnables(a, b);
    }
}
