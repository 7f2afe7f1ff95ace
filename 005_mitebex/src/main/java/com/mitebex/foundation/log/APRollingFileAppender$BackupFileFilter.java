/*
 * A filename filter that lets APRollingFileAppender list only its own backup files when pruning. A
 * name passes only if it fits, in full, the owner's base name, then a decoded text, then the
 * appender's date pattern, then the owner's extension. The owner is asked for its name parts on
 * every call, so the filter follows the appender's current file name.
 */
package com.mitebex.foundation.log;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the backup files written by an APRollingFileAppender.
 */
public class APRollingFileAppender$BackupFileFilter implements FilenameFilter {
    private static final String PATTERN_TEXT = decode("");
    final APRollingFileAppender owner;

    public APRollingFileAppender$BackupFileFilter(APRollingFileAppender rollingFile)
    {
        this.owner = rollingFile;
    }

    @Override
    public boolean accept(File original, String file)
    {
        // String.matches needs the whole name to fit, so names with extra text before or after are
        // rejected; the directory argument is not used.
        return file.matches(owner.getBaseName() + PATTERN_TEXT + APRollingFileAppender.DATE_REGEX + owner.getExtension());
    }

    //Reverses the XOR encoding of the text above.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            // The mask repeats every five characters, so index 7 takes the mask for 7 mod 5 = 2,
            // which is 10.
            switch (i % 5)
            {
                case 0:
                    mask = 45;
                    break;
                case 1:
                    mask = 5;
                    break;
                case 2:
                    mask = 10;
                    break;
                case 3:
                    mask = 12;
                    break;
                default:
                    mask = 89;
                    break;
            }
            chars[i] ^= mask;
        }
        return new String(chars).intern();
    }
}
