/*
 * Builds JDOM XMLOutputter instances, either pretty-printed with a class-wide indent string or
 * compact. The indent is derived once at class load by XOR-ing each character against a repeating
 * five-character key, then interned.
 */
package com.mitebex.foundation.utility;

import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class JDOMUtility {
  private static final String indent;
  
  public static XMLOutputter getXMLOutputter(boolean doIndent) {
    if (doIndent) {
      Format format = Format.getPrettyFormat();
      // Replaces the pretty format's default indent with the derived one.
      format.setIndent(indent);
      return new XMLOutputter(format);
    }
    else {
      Format format = Format.getCompactFormat();
      return new XMLOutputter(format);
    }
  }
  
  public static XMLOutputter getPrettyFormatXMLOutputter() {
    return getXMLOutputter(true);
  }
  
  static {
    char[] chars = "".toCharArray();
    for (int i = 0; i < chars.length; i++) {
      chars[i] = (char) (
        chars[i] ^
        ",P>>!".charAt(i % 5)
      );
    }
    indent = new String(chars).intern();
  }
}
