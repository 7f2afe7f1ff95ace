/*
 * Scans the line once, character by character, with one flag telling whether the scan is inside
 * quotes. A separator outside quotes closes the current value, and the end of the line closes the
 * last one.
 */
package com.mitebex.foundation.utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits one line of comma separated values into its values. A value may be enclosed in double
 * quotes, so that it can hold commas; inside quotes a doubled quote stands for one quote.
 * Unquoted values are taken as they are, spaces included.
 */
public class LineTokenizer {

    private static final char SEPARATOR = ',';

    private static final char QUOTE = '"';

    /**
     * @return the values of the line, one more than the number of separators outside quotes
     */
    public String[] getTokens(String line) {
        List<String> tokens = new ArrayList<String>();
        StringBuilder token = new StringBuilder();
        boolean quoted = false;
        // Example: a,"b,""c""",d yields a, then b,"c", then d; an empty line yields one empty
        // value, and a trailing comma yields a trailing empty value.
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == QUOTE) {
                    // A doubled quote adds one quote and skips the second; a single quote ends
                    // quoting. The bounds check covers a closing quote at the very end.
                    if (i + 1 < line.length() && line.charAt(i + 1) == QUOTE) {
                        token.append(QUOTE);
                        i++;
                    } else {
                        quoted = false;
                    }
                } else {
                    token.append(c);
                }
            } else if (c == QUOTE) {
                // A quote is also honoured in the middle of an unquoted value, so ab"c,d"e is the
                // single value abc,de; a quote that never closes takes the rest of the line.
                quoted = true;
            } else if (c == SEPARATOR) {
                tokens.add(token.toString());
                token.setLength(0);
            } else {
                token.append(c);
            }
        }
        tokens.add(token.toString());
        return tokens.toArray(new String[tokens.size()]);
    }
}
