/*
 * Static argument checks that throw IllegalArgumentException through
 * StandardExceptions.newInstance, passing a message key from STRINGS and values such as the path,
 * number or bounds for formatting. Reference checks call nonnull first, so a null argument always
 * reports the null message before any specific one.
 */
package com.mitebex.apex.toolkit.scriptide.util;

import java.io.File;
import java.util.Vector;

/**
 * Convenience methods for validating arguments.
 *  
 */

public class Validator {

  /** State flags shared with the IDE classes. */
  public static boolean z;
  public static boolean flag;

  /**
   * Index use: 2 nonnull, 5 nonempty, 1 both path-existence checks, 0 filePath, 6 dirPath, 10
   * notDirPath, 7 and 8 cdata, 11 inRange, 4 positive, 3 contains, 9 doesNotContain; reordering
   * entries changes which message each check raises.
   */
  private static final String[] STRINGS = {
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

  public static void nonnull(Object obj) {
    if (obj == null)
      throw StandardExceptions.newInstance(IllegalArgumentException.class, STRINGS[2]);
  }

  public static void nonempty(String str) {
    nonnull(str);
    // Trimming rejects whitespace-only text such as three spaces.
    if (str.trim().length() == 0)
      throw StandardExceptions.newInstance(IllegalArgumentException.class, STRINGS[5]);
  }

  public static void filePath(File dir) {
    nonnull(dir);
    // Existence is tested first, so a missing path gets STRINGS[1] rather than the type message.
    if (!dir.exists())
      throw StandardExceptions.newInstance(IllegalArgumentException.class, STRINGS[1], dir.getAbsolutePath());
    if (!dir.isFile())
      throw StandardExceptions.newInstance(IllegalArgumentException.class, STRINGS[0], dir.getAbsolutePath());
  }

  public static void dirPath(File dir) {
    nonnull(dir);
    if (!dir.exists())
      throw StandardExceptions.newInstance(IllegalArgumentException.class, STRINGS[1], dir.getAbsolutePath());
    if (!dir.isDirectory())
      throw StandardExceptions.newInstance(IllegalArgumentException.class, STRINGS[6], dir.getAbsolutePath());
  }

  public static void notDirPath(File dir) {
    nonnull(dir);
    // Missing paths and regular files pass; only an existing directory fails.
    if (dir.exists() && dir.isDirectory())
      throw StandardExceptions.newInstance(IllegalArgumentException.class, STRINGS[10], dir.getAbsolutePath());
  }

  public static void cdata(String text) {
    nonnull(text);
    if (text.contains(STRINGS[7]))
      throw StandardExceptions.newInstance(IllegalArgumentException.class, STRINGS[8], text);
  }

  public static void inRange(int level, int from, int to) {
    // Bounds are inclusive: inRange(5, 1, 5) passes, 6 fails, and with from greater than to every
    // value fails.
    if (level < from || level > to)
      throw StandardExceptions.newInstance(IllegalArgumentException.class, STRINGS[11], level, from, to);
  }

  public static void positive(int number) {
    // Zero fails as well as negatives.
    if (number <= 0)
      throw StandardExceptions.newInstance(IllegalArgumentException.class, STRINGS[4], number);
  }

  public static void positive(long number) {
    if (number <= 0)
      throw StandardExceptions.newInstance(IllegalArgumentException.class, STRINGS[4], number);
  }

  public static void contains(Vector sequence, Object token) {
    nonnull(sequence);
    nonnull(token);
    // Membership uses equals, as Vector.contains does; the token's toString goes into the message.
    if (!sequence.contains(token))
      throw StandardExceptions.newInstance(IllegalArgumentException.class, STRINGS[3], token.toString());
  }

  public static void doesNotContain(Vector sequence, Object token) {
    nonnull(sequence);
    nonnull(token);
    if (sequence.contains(token))
      throw StandardExceptions.newInstance(IllegalArgumentException.class, STRINGS[9], token.toString());
  }

  // Decodes an obfuscated string literal.
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 28;
          break;
        case 1:
          key = 94;
          break;
        case 2:
          key = 106;
          break;
        case 3:
          key = 127;
          break;
        default:
          key = 57;
          break;
      }
      chars[i] ^= key;
    }
    return new String(chars).intern();
  }
}
