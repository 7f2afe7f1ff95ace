package com.mitebex.foundation.utility;

import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * JDOM Utility methods.
 */
public class JDOMUtility {
    // Statics //
    // encoded string constant, used as the pretty print indent
    private static final String INDENT = decode("");

    // Static Methods //

    /**
     * Returns an XML outputter using either the pretty format or the compact
     * format.
     * 
     * @param prettyPrint whether the output should be pretty.
     * @return the XML outputter.
     */
    public static XMLOutputter getXMLOutputter(boolean prettyPrint) {
        XMLOutputter xmlOutputter;
        if (prettyPrint) {
            Format prettyFormat = Format.getPrettyFormat();
            prettyFormat.setIndent(INDENT);
            xmlOutputter = new XMLOutputter(prettyFormat);
        } else {
            Format compactFormat = Format.getCompactFormat();
            xmlOutputter = new XMLOutputter(compactFormat);
        }
        return xmlOutputter;
    }

    /**
     * Same as {@link #getXMLOutputter(boolean)} with pretty printing.
     * 
     * @return the pretty print XML Outputter.
     */
    public static XMLOutputter getPrettyFormatXMLOutputter() {
        return getXMLOutputter(true);
    }

    // decodes an obfuscated string constant
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 109;
                    break;
                case 1:
                    key = 62;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 25;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
