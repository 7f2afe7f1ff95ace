/*
 * For each LogMessages entry, the code prints the entry and then its message template filled by
 * MessageFormat with twenty-six fixed argument strings. Those strings live in the static table S,
 * which the static block builds once at class load by XOR-transforming each character with a
 * repeating five-value key. Subclasses pass their entries to test.
 */
package com.mitebex.foundation.utility;

import java.text.MessageFormat;

import com.mitebex.foundation.log.LogMessages;

public abstract class LogMessagesTester {

    protected void test(LogMessages[] logMessages) {

        for (LogMessages logMessage : logMessages) {

            System.out.println(S[4] + logMessage + "");

            // Arguments map to placeholders in order, so {0} gets S[20] and {1} gets S[3]; a
            // template naming {26} or higher keeps that placeholder as literal text.
            System.out.println(MessageFormat.format(logMessage.getLogMessage(),
                    S[20],
                    S[3],
                    S[17],
                    S[11],
                    S[6],
                    S[14],
                    S[18],
                    S[2],
                    S[5],
                    S[8],
                    S[16],
                    S[13],
                    S[25],
                    S[9],
                    S[22],
                    S[23],
                    S[1],
                    S[26],
                    S[19],
                    S[24],
                    S[15],
                    S[10],
                    S[21],
                    S[0],
                    S[7],
                    S[12]));
        }
    }

    public LogMessagesTester() {
    }

    private static final String[] S;
    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", ""
        };
        // The table has 27 entries, and test uses each index from 0 to 26 exactly once: S[4] as
        // the prefix and the other 26 as format arguments.
        S = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            S[i] = decode(encoded[i]);
        }
    }

    // Decodes a string constant stored in XOR-encoded form.
    private static String decode(String encoded) {

        char[] chars = encoded.toCharArray();

        for (int i = 0; i < chars.length; i++) {

            int key;
            // The key cycles with position, so index 7 gives 7 % 5 = 2 and is XORed with 47.
            switch (i % 5) {
                case 0:
                    key = 27;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 29;
                    break;
            }
            // XOR is its own inverse, so applying the same key sequence again restores the input.
            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars).intern();
    }

}
