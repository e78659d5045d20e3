/*
 * Lets directory listings keep only the paths FeedManager.isFeedFile accepts.
 */
package com.pellanex.sdk.core.feed;

import java.io.File;
import java.io.FileFilter;

public final class FeedFileFilter implements FileFilter {
    @Override
	public final boolean accept(File pathName) {
		return FeedManager.isFeedFile(pathName);
	}
}
