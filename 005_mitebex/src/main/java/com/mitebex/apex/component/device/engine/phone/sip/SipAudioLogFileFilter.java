/*
 * Accepts only directory entries whose name starts with a fixed prefix.
 * SipAudioLogSettings.getFilePath uses it to count existing log files and to find the oldest one
 * when the file limit is reached.
 */
package com.mitebex.apex.component.device.engine.phone.sip;

import java.io.File;
import java.io.FilenameFilter;

final class SipAudioLogFileFilter implements FilenameFilter {

    final SipAudioLogSettings settings;

    private static final String PREFIX = decode("");

    SipAudioLogFileFilter(SipAudioLogSettings settings) {
        super();
        this.settings = settings;
    }

    public boolean accept(File dir, String name) {
        // The check is case-sensitive and looks only at the name, so a directory with a matching
        // name is accepted too.
        return name.startsWith(PREFIX);
    }

    /**
     * Restores an obfuscated string constant by XOR-ing each character with a repeating mask.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask repeats every five characters, so index 7 gets mask 9 because 7 % 5 = 2.
            switch (i % 5) {
                case 0:
                    mask = 78;
                    break;
                case 1:
                    mask = 98;
                    break;
                case 2:
                    mask = 9;
                    break;
                case 3:
                    mask = 85;
                    break;
                default:
                    mask = 123;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
