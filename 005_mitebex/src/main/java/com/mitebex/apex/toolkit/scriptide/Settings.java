/*
 * Loads application settings once from a ResourceBundle in the static initializer and exposes them
 * through static getters. Most getters parse their value on the first call into a File, Dimension,
 * Color, DateFormat, Integer or String, cache it in a static field, and return that same object
 * afterwards; a few String getters read the bundle on every call. Bundle keys come from a string
 * table that is built, at initialization, through unmaskShort and unmask. If the bundle cannot be
 * loaded, a dialog offers to install defaults: accepting copies a bundled resource to a file and
 * exits, and declining makes class initialization fail.
 */
package com.mitebex.apex.toolkit.scriptide;

import com.mitebex.apex.toolkit.scriptide.util.FileUtilities;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.StandardMessages;
import com.mitebex.apex.toolkit.scriptide.util.TextUtilities;
import com.mitebex.foundation.log.ExceptionLogging;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class Settings
{
  /**
   * Set only by the static initializer. If it can't be loaded, the initializer exits or throws, so
   * getters only run after it is set.
   */
  private static ResourceBundle settings;
  private static Dimension minTileSize;
  private static File configFile;
  private static File connectionsFile;
  private static File workspaceDir;
  private static File workspaceFile;
  private static Font workspaceTreeFont;
  private static Font workspaceTreeOutdatedFont;
  private static Color validatedColor;
  private static Color unvalidatedColor;
  private static DateFormat timestampFormat;
  private static DateFormat exportTimestampFormat;
  private static Dimension frameSize;
  private static Dimension desktopFrameDelta;
  private static Dimension desktopFrameSize;
  private static Dimension exceptionTraceSize;
  private static Integer textFieldSize;
  private static Dimension textAreaSize;
  private static String revisionPrefix;
  public static int z;
  /**
   * Join point passed to the ExceptionLogging advice on both failure paths of the static block.
   */
  private static final JoinPoint.EnclosingStaticPart joinPoint;
  /**
   * Getters index this table directly, and strings[24] also serves as the class name for
   * Class.forName, so reordering it breaks lookups.
   */
  private static final String[] strings;

  static {
    try {
      strings = new String[] {
        unmask(unmaskShort("")), unmask(unmaskShort("")), unmask(unmaskShort("")),
        unmask(unmaskShort("")), unmask(unmaskShort("")), unmask(unmaskShort("")),
        unmask(unmaskShort("")), unmask(unmaskShort("")), unmask(unmaskShort("")),
        unmask(unmaskShort("")), unmask(unmaskShort("")), unmask(unmaskShort("")),
        unmask(unmaskShort("")), unmask(unmaskShort("")), unmask(unmaskShort("")),
        unmask(unmaskShort("")), unmask(unmaskShort("")), unmask(unmaskShort("")),
        unmask(unmaskShort("")), unmask(unmaskShort("")), unmask(unmaskShort("")),
        unmask(unmaskShort("")), unmask(unmaskShort("")), unmask(unmaskShort("")),
        unmask(unmaskShort("")), unmask(unmaskShort("")), unmask(unmaskShort(""))
      };
      // Needs the table already built. A Class.forName failure here goes to the outermost catch.
      Factory factory = new Factory(strings[26], Class.forName(strings[24]));
      joinPoint = factory.makeESJP(unmask(unmaskShort("")), factory.makeInitializerSig("", strings[24]), 453);
      String bundleName = unmask(unmaskShort(""));
      try {
        try {
          // getBundle throws MissingResourceException when no bundle with that base name is found,
          // which leads to the dialog below.
          settings = ResourceBundle.getBundle(bundleName);
        }
        catch (Exception e) {
          ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPoint);
          String label = Localization.getLabel(unmask(unmaskShort("")));
          String otherLabel = Localization.getLabel(unmask(unmaskShort("")));
          String message = StandardMessages.newInstance(unmask(unmaskShort("")), e.getMessage());
          String title = StandardMessages.newInstance(unmask(unmaskShort("")));
          // Option type -1 is DEFAULT_OPTION and message type 0 is ERROR_MESSAGE, with otherLabel
          // preselected. The result is 0 only when the first button, label, is chosen; the second
          // button, or closing the dialog (-1), gives a non-zero result.
          int choice = JOptionPane.showOptionDialog(null, message, title, -1, 0, null,
              new Object[] {label, otherLabel}, otherLabel);
          if (choice != 0) {
            // Goes to the outer catch, which logs it a second time and wraps it.
            throw e;
          }
          // Install the bundled default settings and quit so they are picked up on the next start.
          ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();
          // The resource is looked up through the system class loader, not this class's loader.
          InputStream resourceAsStream = systemClassLoader.getResourceAsStream(unmask(unmaskShort("")));
          try {
            // A relative strings[25] is resolved against the working directory.
            FileUtilities.copy(resourceAsStream, new File(strings[25]));
          }
          finally {
            // Closed in finally, so the stream is released even if copy throws; that exception
            // then reaches the outer catch.
            resourceAsStream.close();
          }
          // Status 0, and the initializer never returns on this path, so settings stays unassigned
          // for this run.
          System.exit(0);
        }
      }
      catch (Exception e) {
        ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPoint);
        // Only the message is kept: it goes into the String constructor, so the original exception
        // is not attached as the cause.
        throw new ExceptionInInitializerError(e.getMessage());
      }
    }
    catch (Throwable thrown) {
      // ExceptionInInitializerError and any other throwable leave the initializer unchanged.
      throw rethrow(thrown);
    }
  }

  public static Dimension getMinTileSize()
  {
    // Dimension is mutable and the cached instance is shared, so a caller that changes it changes
    // it for every later caller.
    if (minTileSize == null) {
      minTileSize = TextUtilities.parseDimension(settings.getString(strings[11]));
    }
    return minTileSize;
  }

  public static String getHelpSet()
  {
    // Not cached. getString throws MissingResourceException when the key is absent, on every call.
    return settings.getString(strings[9]);
  }

  public static File getConfigFile()
  {
    if (configFile == null) {
      // A relative path is resolved against the working directory at the first call only; later
      // calls reuse that absolute File.
      configFile = new File(settings.getString(strings[7])).getAbsoluteFile();
    }
    return configFile;
  }

  public static String getConfigEncoding()
  {
    return settings.getString(strings[16]);
  }

  public static File getConnectionsFile()
  {
    if (connectionsFile == null) {
      connectionsFile = new File(settings.getString(strings[6])).getAbsoluteFile();
    }
    return connectionsFile;
  }

  public static String getConnectionsEncoding()
  {
    return settings.getString(strings[18]);
  }

  public static File getWorkspaceDir()
  {
    if (workspaceDir == null) {
      workspaceDir = new File(settings.getString(strings[19])).getAbsoluteFile();
    }
    return workspaceDir;
  }

  public static File getWorkspaceFile()
  {
    if (workspaceFile == null) {
      workspaceFile = new File(settings.getString(strings[2])).getAbsoluteFile();
    }
    return workspaceFile;
  }

  public static String getWorkspaceEncoding()
  {
    return settings.getString(strings[5]);
  }

  public static String getScriptPrefix()
  {
    return settings.getString(strings[21]);
  }

  public static String getScriptSuffix()
  {
    return settings.getString(strings[3]);
  }

  public static DateFormat getTimestampFormat()
  {
    if (timestampFormat == null) {
      // If the pattern is invalid, SimpleDateFormat throws IllegalArgumentException and nothing is
      // cached, so every later call throws again.
      timestampFormat = new SimpleDateFormat(settings.getString(strings[4]));
    }
    return timestampFormat;
  }

  public static DateFormat getExportTimestampFormat()
  {
    if (exportTimestampFormat == null) {
      exportTimestampFormat = new SimpleDateFormat(settings.getString(strings[15]));
    }
    return exportTimestampFormat;
  }

  public static String getExportEncoding()
  {
    return settings.getString(strings[1]);
  }

  public static Font getWorkspaceTreeFont()
  {
    if (workspaceTreeFont == null) {
      // Style 0 is Font.PLAIN at 12 points. The family comes straight from the string table, not
      // from the bundle.
      workspaceTreeFont = new Font(strings[14], 0, 12);
    }
    return workspaceTreeFont;
  }

  public static Font getWorkspaceTreeOutdatedFont()
  {
    if (workspaceTreeOutdatedFont == null) {
      // Style 1 is Font.BOLD with the same family and size, so outdated entries differ only in
      // weight.
      workspaceTreeOutdatedFont = new Font(strings[14], 1, 12);
    }
    return workspaceTreeOutdatedFont;
  }

  public static Color getValidatedColor()
  {
    if (validatedColor == null) {
      // The parse result is cached only if parseColor returns without throwing.
      validatedColor = TextUtilities.parseColor(settings.getString(strings[13]));
    }
    return validatedColor;
  }

  public static Color getUnvalidatedColor()
  {
    if (unvalidatedColor == null) {
      unvalidatedColor = TextUtilities.parseColor(settings.getString(strings[17]));
    }
    return unvalidatedColor;
  }

  public static Dimension getFrameSize()
  {
    if (frameSize == null) {
      frameSize = TextUtilities.parseDimension(settings.getString(strings[8]));
    }
    return frameSize;
  }

  public static Dimension getDesktopFrameDelta()
  {
    if (desktopFrameDelta == null) {
      desktopFrameDelta = TextUtilities.parseDimension(settings.getString(strings[10]));
    }
    return desktopFrameDelta;
  }

  public static Dimension getDesktopFrameSize()
  {
    if (desktopFrameSize == null) {
      desktopFrameSize = TextUtilities.parseDimension(settings.getString(strings[20]));
    }
    return desktopFrameSize;
  }

  public static Dimension getExceptionTraceSize()
  {
    if (exceptionTraceSize == null) {
      exceptionTraceSize = TextUtilities.parseDimension(settings.getString(strings[22]));
    }
    return exceptionTraceSize;
  }

  public static int getTextFieldSize()
  {
    if (textFieldSize == null) {
      // Parsed with Integer.parseInt rules, so "40" yields 40. A non-numeric value throws
      // NumberFormatException and leaves the cache null.
      textFieldSize = new Integer(settings.getString(strings[12]));
    }
    // Unboxed on return, so callers receive a primitive copy.
    return textFieldSize.intValue();
  }

  public static Dimension getTextAreaSize()
  {
    if (textAreaSize == null) {
      textAreaSize = TextUtilities.parseDimension(settings.getString(strings[23]));
    }
    return textAreaSize;
  }

  public static String getRevisionPrefix()
  {
    if (revisionPrefix == null) {
      // Cached even though it is already a String, so the bundle is read only on the first call.
      revisionPrefix = settings.getString(strings[0]);
    }
    return revisionPrefix;
  }

  /** Single-character strings get their only character masked with a fixed key. */
  private static char[] unmaskShort(String s)
  {
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      // A one-character input is XORed with 0x37 here and with 91 at index 0 in unmask, ending as
      // c ^ 0x37 ^ 91. Empty and longer inputs pass through.
      chars[0] ^= 0x37;
    }
    return chars;
  }

  /** Reverses the five-byte rolling XOR mask applied to string literals. */
  private static String unmask(char[] chars)
  {
    for (int i = 0; i < chars.length; i++) {
      int key;
      // The key repeats every five chars: index 7 gives 7 % 5 = 2, so the key is 3. Because XOR is
      // its own inverse, applying the same cycle twice restores the input.
      switch (i % 5) {
        case 0:
          key = 91;
          break;
        case 1:
          key = 120;
          break;
        case 2:
          key = 3;
          break;
        case 3:
          key = 57;
          break;
        default:
          key = 55;
          break;
      }
      chars[i] ^= key;
    }
    // intern returns the pooled instance, so equal results from different calls are the same
    // object.
    return new String(chars).intern();
  }

  /** Throws the given throwable without declaring it, even if it is checked. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // The declared RuntimeException is never returned; it only lets callers write throw
    // rethrow(x).
    throw (T) thrown;
  }
}
