/*
 * Gives static access to five resource bundles, all loaded once for Locale.US in the static
 * initializer. The getters look keys up directly, so a missing key surfaces as
 * MissingResourceException from ResourceBundle. getMnemonic turns a bundle value into a KeyEvent
 * key code by reflection. isErrorLocalized is a public mutable flag that FileUtilities.copy and
 * delete read, and that copy can change.
 */
package com.mitebex.apex.toolkit.scriptide.util;

import com.mitebex.foundation.log.ExceptionLogging;

import java.awt.event.KeyEvent;
import java.util.Locale;
import java.util.ResourceBundle;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class Localization {
  public static String getErrorMessage(String key) {
    return errorMessages.getString(key);
  }

  public static String getXMLTag(String key) {
    return xmlTags.getString(key);
  }

  public static String getMessage(String key) {
    return messages.getString(key);
  }

  public static String getLabel(String key) {
    return labels.getString(key);
  }

  /**
   * The bundle value must name a public static field of KeyEvent, so "VK_F" yields the value of
   * KeyEvent.VK_F. An unknown field name or an access failure is logged with joinPoint0, and the
   * method returns -1.
   */
  public static int getMnemonic(String key) {
    int mnemonic;
    try {
      // getInt(null) works because KeyEvent key-code fields are static.
      mnemonic = KeyEvent.class.getField(mnemonics.getString(key)).getInt(null);
    } catch (NoSuchFieldException e) {
      ExceptionLogging.aspectOf()
          .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPoint0);
      return -1;
    } catch (IllegalAccessException e) {
      ExceptionLogging.aspectOf()
          .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPoint0);
      return -1;
    }
    return mnemonic;
  }

  private static ResourceBundle loadResource(String loc) {
    // Bundles are requested for Locale.US instead of the JVM default locale.
    return ResourceBundle.getBundle(loc, Locale.US);
  }

  private static final ResourceBundle errorMessages;
  private static final ResourceBundle messages;

  private static final ResourceBundle xmlTags;
  private static final ResourceBundle labels;
  private static final ResourceBundle mnemonics;
  /**
   * Starts false; FileUtilities.copy can overwrite it after a copy finishes.
   */
  public static boolean isErrorLocalized = false;

  private static final JoinPoint.EnclosingStaticPart joinPoint0;
  private static final String[] strings;

  static {
    // The strings table and the join point are set up before any bundle is loaded. A missing
    // bundle throws MissingResourceException, which is rethrown unchanged, so class initialization
    // fails.
    try {
      String[] bootstrapStrings = new String[2];
      bootstrapStrings[0] = decrypt(decryptChars(""));
      bootstrapStrings[1] = decrypt(decryptChars(""));
      strings = bootstrapStrings;
      Factory factory = new Factory(strings[1], Class.forName(strings[0]));
      joinPoint0 = factory.makeESJP(decrypt(decryptChars("")),
          factory.makeMethodSig("", decrypt(decryptChars("")), strings[0], decrypt(decryptChars("")),
              decrypt(decryptChars("")), "", decrypt(decryptChars(""))),
          53);

      errorMessages = loadResource(decrypt(decryptChars("")));
      xmlTags = loadResource(decrypt(decryptChars("")));
      messages = loadResource(decrypt(decryptChars("")));
      labels = loadResource(decrypt(decryptChars("")));
      mnemonics = loadResource(decrypt(decryptChars("")));
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  // a single-character string gets its character XORed with 84
  private static char[] decryptChars(String encrypted) {
    char[] charArray = encrypted.toCharArray();
    char[] chars = charArray;
    // The flag is true for an empty array and for arrays of two or more characters; these are
    // returned unchanged.
    boolean flag = false;
    if (chars.length >= 2) {
      flag = true;
    } else if (chars.length == 0) {
      flag = true;
    }
    if (flag) {
      return charArray;
    }
    chars[0] = (char) (chars[0] ^ 84);
    return charArray;
  }

  // XORs every character with a repeating five-value key
  private static String decrypt(char[] encryptedCharArray) {
    char[] chars = encryptedCharArray;
    // The key cycles with period five through i % 5, and the result is interned.
    int length = encryptedCharArray.length;
    int i = 0;
    do {
      int cachedIntegerConstant;
      switch (i % 5) {
        case 0:
          cachedIntegerConstant = 53;
          break;

        case 1:
          cachedIntegerConstant = 47;
          break;

        case 2:
          cachedIntegerConstant = 114;
          break;

        case 3:
          cachedIntegerConstant = 14;
          break;

        default:
          cachedIntegerConstant = 84;
          break;
      }
      chars[i] = (char) (chars[i] ^ cachedIntegerConstant);
      i++;
    } while (i < length);
    return new String(chars).intern();
  }

  // rethrows any throwable unchanged, without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // Same unchecked rethrow as in FileUtilities: the throwable leaves as itself.
    throw (T) thrown;
  }

}
