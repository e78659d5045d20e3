/*
 * Accepts only names ending with ".envelope", with a case-sensitive match, so other files in the
 * cached crash directory are ignored.
 */
package com.brinomex.privates.common.sentry;

import java.io.File;
import java.io.FilenameFilter;

/**
 * 仅枚举 {@link SentryCrashHandler#SUFFIX_ENVELOPE_FILE} 结尾的文件
 */
class EnvelopeFileFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {
        return name.endsWith(SentryCrashHandler.SUFFIX_ENVELOPE_FILE);
    }
}
