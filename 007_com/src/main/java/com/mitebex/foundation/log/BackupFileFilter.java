/*
 * Selects file names that fit a regular expression assembled from the shared appender's base name,
 * date pattern and extension plus fixed pieces held in STRINGS. STRINGS is filled once when the
 * class loads, and accept rebuilds the pattern on every call.
 */
package com.mitebex.foundation.log;

import java.io.File;
import java.io.FilenameFilter;

public class BackupFileFilter implements FilenameFilter{
  /**
   * The base name and extension are read again on each accept call, so later changes to them take
   * effect.
   */
  final APRollingFileAppender appender;

  public BackupFileFilter(APRollingFileAppender appender) {
    this.appender = appender;
  }

  @Override
  public boolean accept(File file, String name) {
    // These values are joined as raw regex text, not quoted literals.
    String permittedFormatTest = "" + this.appender.getBaseName() + STRINGS[1] + APRollingFileAppender.DATE_REGEX +
    appender.getExtension() +   STRINGS[3]+STRINGS[0]+ "" +
    STRINGS[2] + STRINGS[4]+this.appender.getBaseName() + STRINGS[1] +
    APRollingFileAppender.DATE_REGEX+ this.appender.getExtension()+"";
    // String.matches needs the whole name to fit, not just part of it.
    return name.matches(permittedFormatTest);
  }
  
	private static final String[] STRINGS = { 
		toText("".toCharArray()),
		toText("".toCharArray()),
		toText("".toCharArray()),
		toText("".toCharArray()),
		toText("".toCharArray())
	};

    // Decodes an obfuscated string constant by masking each character with a rotating key
    private static String toText(char ac[])
    {
        // Each character is changed in place, so the caller's array is changed too.
        for(int byte0 = 0; byte0 < ac.length; byte0++)
        {
            byte byte1;
            // The key cycles with period five over the character index.
            switch(byte0 % 5)
            {
            case 0: // '\0'
                byte1 = 63;
                break;

            case 1: // '\001'
                byte1 = 47;
                break;

            case 2: // '\002'
                byte1 = 11;
                break;

            case 3: // '\003'
                byte1 = 52;
                break;

            default:
                byte1 = 86;
                break;
            }
            ac[byte0] ^= byte1;
        }

        // Interning returns the one shared instance for equal text.
        return (new String(ac)).intern();
    }
}
