/*
 * Accepts only directory entries whose whole name is the appender's base name, a date pattern and
 * its extension, so old log backups can be picked out of a listing.
 */
package com.mitebex.foundation.log;

import java.io.File;
import java.io.FilenameFilter;

public class APRollingFileAppender$BackupFileFilter implements FilenameFilter {
    final APRollingFileAppender appender;
    private static final String separator = "";

    public APRollingFileAppender$BackupFileFilter(APRollingFileAppender rollingfileappender) {
        appender = rollingfileappender;
    }

    @Override
    public boolean accept(File file, String name) {
        // Read from the appender on each call rather than cached.
        String baseName = APRollingFileAppender.baseNameOf(appender);
        String extention = APRollingFileAppender.extensionOf(appender);
        String regex = baseName + separator + APRollingFileAppender.DATE_REGEX + extention;
        // String.matches must cover the entire name, so extra leading or trailing text is
        // rejected.
        if (name.matches(regex)) {
            return true;
        }
        return false;
    }
}
