/*
 * Creates instances of a class, usually exceptions, by reflection: a null key uses the no-argument
 * constructor, otherwise the public String constructor gets the Localization text for the key
 * formatted with args. Reflection failures become IllegalArgumentException using the key in
 * STRINGS.
 */
package com.mitebex.apex.toolkit.scriptide.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;

public class StandardExceptions {

  private static final String[] STRINGS = { decode(toChars("")) };

  public static <T> T newInstance(Class<T> cls, String errorMessage, Object... args) {
    try {
      if (errorMessage == null)
         return cls.newInstance();

      // Needs a public one-String constructor; without one the call ends in the
      // NoSuchMethodException branch.
      Constructor<T> constructor = cls.getConstructor(String.class);
      return constructor.newInstance(MessageFormat.format(Localization.getErrorMessage(errorMessage), args));
    } catch (InstantiationException e) {
      throw new IllegalArgumentException(MessageFormat.format(Localization.getErrorMessage(STRINGS[0]), e.getMessage()));
    } catch (NoSuchMethodException e) {
      throw new IllegalArgumentException(MessageFormat.format(Localization.getErrorMessage(STRINGS[0]), e.getMessage()));
    } catch (IllegalAccessException e) {
      throw new IllegalArgumentException(MessageFormat.format(Localization.getErrorMessage(STRINGS[0]), e.getMessage()));
    } catch (InvocationTargetException e) {
      throw new IllegalArgumentException(MessageFormat.format(Localization.getErrorMessage(STRINGS[0]), e.getMessage()));
    }
  }

  // Pre-masks single-character literals before decoding.
  private static char[] toChars(String s) {
    char[] chars = s.toCharArray();
    // Only a one-character literal gets this extra mask, so its character is XORed with 0x37 here
    // and then with 116 in decode, a net XOR of 67.
    if (chars.length == 1)
      chars[0] ^= 0x37;
    return chars;
  }

  // Decodes an obfuscated string literal.
  private static String decode(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      // Keys cycle every five characters, so index 5 reuses 116 and index 6 reuses 23.
      switch (i % 5) {
        case 0:
          key = 116;
          break;
        case 1:
          key = 23;
          break;
        case 2:
          key = 3;
          break;
        case 3:
          key = 20;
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
