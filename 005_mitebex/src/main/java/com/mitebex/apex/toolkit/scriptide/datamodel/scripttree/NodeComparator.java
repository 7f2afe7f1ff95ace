/*
 * Orders script tree nodes by name; Node uses it for the sorted insertion done with
 * Collections.binarySearch. A static initializer fills a string table and a join point once, at
 * class load. The compare method reads that table for a localized label that sorts first, ranks
 * names with the revision prefix by their number, highest first, and otherwise compares names
 * case-insensitively. A number that fails to parse is passed to the exception-logging aspect, not
 * thrown.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.scripttree;

import com.mitebex.apex.toolkit.scriptide.Settings;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.foundation.log.ExceptionLogging;

import java.util.Comparator;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * This class is used to compare two nodes in a tree.
 */
public class NodeComparator implements Comparator {
    // Masked string table and AspectJ join point

    private static final String[] strings;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;

    static {
        // Any failure here, such as Class.forName not finding the class, leaves unwrapped through
        // rethrow, so the class fails to initialize.
        try {
            strings = new String[] {
                    charsToString(xorChars("")),
                    charsToString(xorChars("")),
                    charsToString(xorChars(""))
            };
            final Factory factory = new Factory(strings[1], Class.forName(strings[2]));
            ajc$tjp_0 = factory.makeESJP(charsToString(xorChars("")), factory.makeMethodSig("", charsToString(xorChars("")), strings[2], charsToString(xorChars("")), charsToString(xorChars("")), "", charsToString(xorChars(""))), 10);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public int compare(Object o1, Object o2) {
        String key1 = ((Node)o1).getName();
        String key2 = ((Node)o2).getName();
        // Null names sort before non-null ones, and two null names compare as equal.
        if (key1 == null && key2 == null) { return 0; }
        if (key1 != null && key2 == null) { return 1; }
        if (key1 == null && key2 != null) { return -1; }
         
        // The label test on key1 runs before the one on key2, so when both names match the label
        // the result is -1.
        if (key1.equalsIgnoreCase(Localization.getLabel(strings[0]))) {
            return -1;
        } else if (key2.equalsIgnoreCase(Localization.getLabel(strings[0]))) {
            return 1;
        } else if (key1.startsWith(Settings.getRevisionPrefix()) && key2.startsWith(Settings.getRevisionPrefix())) {
            int key1Pos = key1.indexOf(" ");
            int key2Pos = key2.indexOf(" ");
            // Both names need a space after position 0, and the number is read from index 1 up to
            // that space. With a one-character prefix, "X12 a" and "X3 b" yield 12 and 3;
            // 3.compareTo(12) is negative, so "X12 a" sorts first.
            if (key1Pos > 0 && key2Pos > 0) {
                Integer key1Int = null;
                Integer key2Int = null;
                try {
                    key1Int = Integer.valueOf(key1.substring(1, key1Pos));
                    key2Int = Integer.valueOf(key2.substring(1, key2Pos));
		    return key2Int.compareTo(key1Int);
                } catch (NumberFormatException e) {
                    ExceptionLogging.aspectOf()
                            .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
                }
            }
        } 
        return key1.compareToIgnoreCase(key2);
    }
    public boolean equals(Object obj) {
        // Two comparators are equal only when they are the same instance.
        return obj == this;
    }

    // Unmasks the first character of a one-character string; longer strings are returned unchanged
    private static char[] xorChars(final String in) {
        final char[] chars = in.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x66;
        return chars;
    }

    // Unmasks each character with a key cycling over five values
    private static String charsToString(final char[] chars) {
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 4;
                    break;
                }
                case 1: {
                    key = 127;
                    break;
                }
                case 2: {
                    key = 94;
                    break;
                }
                case 3: {
                    key = 119;
                    break;
                }
                default: {
                    key = 102;
                    break;
                }
            }
            chars[i] ^= key;
            i++;
        } while (i < chars.length);
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked throwable leave undeclared. The RuntimeException
        // return type lets callers write throw rethrow(e), so the compiler sees the catch block
        // end.
        throw (T) thrown;
    }
}
