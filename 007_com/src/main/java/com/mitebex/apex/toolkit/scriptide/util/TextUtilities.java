/*
 * Text helpers: line copying between buffered streams, reading a whole stream into a String,
 * parsing integer tokens into a Color or Dimension, and cutting a marked prefix and suffix from
 * text. read reuses copy over a StringWriter; arguments are checked with Validator, which throws
 * IllegalArgumentException.
 */
package com.mitebex.apex.toolkit.scriptide.util;

import java.awt.Color;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.StringTokenizer;

/**
 * Simple text utilities.
 *  
 */

public class TextUtilities {

  private static final String[] STRINGS = { decode(""), decode("") };

  public static void copy(BufferedReader input, BufferedWriter output) throws IOException {
    Validator.nonnull(input);
    Validator.nonnull(output);
    // Every line is written with a trailing newline, so line endings become \n and a final newline
    // is added even if the input had none; output is not flushed here.
    String line = input.readLine();
    while (line != null) {
      output.write(line);
      output.write("\n");
      line = input.readLine();
    }
  }

  public static String read(BufferedReader input) throws IOException {
    Validator.nonnull(input);

    StringWriter sw = new StringWriter();
    BufferedWriter writer = new BufferedWriter(sw);
    copy(input, writer);
    // Without this flush, buffered text would be missing from sw.
    writer.flush();
    return sw.toString();
  }

  public static Color parseColor(String value) {
    Validator.nonempty(value);
    StringTokenizer st = new StringTokenizer(value, "");
    // Tokens are taken as red, green, blue in order; out-of-range values make Color throw
    // IllegalArgumentException.
    return new Color(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
  }

  public static Dimension parseDimension(String value) {
    Validator.nonempty(value);
    StringTokenizer st = new StringTokenizer(value, "");
    return new Dimension(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
  }

  public static String removeHTMLTag(String txt) {
    int start = 0;
    int end = txt.length() - 1;
    // Searching an uppercased copy makes the match case-insensitive; a marker found at 0 gives
    // start 6.
    int idx = txt.toUpperCase().indexOf(STRINGS[0]);
    if (idx >= 0)
      start = idx + 6;
    idx = txt.toUpperCase().lastIndexOf(STRINGS[1]);
    if (idx >= 6)
      end = idx - 6;
    return txt.substring(start, end);
  }

  // Decodes an obfuscated string literal.
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 53;
          break;
        case 1:
          key = 13;
          break;
        case 2:
          key = 109;
          break;
        case 3:
          key = 37;
          break;
        default:
          key = 55;
          break;
      }
      chars[i] ^= key;
    }
    return new String(chars).intern();
  }
}
