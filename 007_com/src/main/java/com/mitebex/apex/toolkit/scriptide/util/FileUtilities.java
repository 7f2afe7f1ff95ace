/*
 * Static helpers that parse XML files, read and write text in a named charset, copy, list and
 * recursively delete files, and clamp modification times. Each public method first checks its
 * arguments through Validator. loadXML, getFileReader and getFileWriter log checked failures
 * through ExceptionLogging with one of three prebuilt join points before throwing. The static
 * initializer fills the strings table and those join points, so every method depends on it having
 * completed; listFiles and delete take their error-message arguments and the delete filter pattern
 * from that table.
 */
package com.mitebex.apex.toolkit.scriptide.util;

import com.mitebex.foundation.log.ExceptionLogging;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class FileUtilities {

  /**
   * Parses the whole file into a DOM and returns its root element; SAX and parser-configuration
   * errors are logged with joinPoint0 and rethrown as IOException, so callers handle a single
   * checked type.
   */
  public static Element loadXML(File filePath) throws IOException {
    Validator.filePath(filePath);
    Element xmlElement;
    try {
      // A new factory is created on each call, so no parser state is shared between calls.
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // external entities are not resolved
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder builder;
      Document doc;
      builder = factory.newDocumentBuilder();
      doc = builder.parse(filePath);
      xmlElement = doc.getDocumentElement();
    } catch (SAXException e) {
      // Only the message is carried over; the original exception is not attached as the cause.
      IOException ioe = new IOException(e.getMessage());
      ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e,
          joinPoint0);
      throw ioe;
    } catch (ParserConfigurationException e) {
      IOException ioe = new IOException(e.getMessage());
      ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e,
          joinPoint0);
      throw ioe;
    }
    return xmlElement;
  }

  /**
   * Reads the entire file into one string by opening it through getFileReader and passing the
   * reader to TextUtilities.read.
   */
  public static String read(File filePath, String charset) throws IOException {
    Validator.filePath(filePath);
    Validator.nonempty(charset);
    String str;
    // Starts as null so the finally block can tell whether a reader was ever opened and only
    // closes one that exists.
    BufferedReader r = null;
    try {
      r = getFileReader(filePath, charset);
      str = TextUtilities.read(r);
    } finally {
      if (r != null) {
        r.close();
      }
    }
    return str;
  }

  /**
   * Returns an open buffered reader that the caller owns and must close. If wrapping the stream
   * fails, for example when InputStreamReader rejects the charset name with
   * UnsupportedEncodingException, the raw stream is closed before rethrowing so the file handle is
   * not left open.
   */
  public static BufferedReader getFileReader(File filePath, String charset) throws IOException {
    Validator.filePath(filePath);
    Validator.nonempty(charset);
    BufferedReader r = null;
    FileInputStream s = new FileInputStream(filePath);
    try {
      r = new BufferedReader(new InputStreamReader(s, charset));
    } catch (IOException e) {
      ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e,
          joinPoint1);
      s.close();
      throw e;
    }
    return r;
  }

  /**
   * Same pattern as getFileReader, but for writing; FileOutputStream creates the file or truncates
   * an existing one before the charset is checked.
   */
  public static BufferedWriter getFileWriter(File filePath, String charset) throws IOException {
    Validator.notDirPath(filePath);
    Validator.nonempty(charset);
    BufferedWriter r = null;
    FileOutputStream s = new FileOutputStream(filePath);
    try {
      r = new BufferedWriter(new OutputStreamWriter(s, charset));
    } catch (IOException e) {
      ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e,
          joinPoint2);
      s.close();
      throw e;
    }
    return r;
  }

  /**
   * Copies by channel transfer of src.length() bytes starting at offset 0; both channels are
   * closed before their streams in the finally block, each only if it was opened.
   */
  public static void copy(File src, File dest) throws IOException {
    boolean z = Localization.isErrorLocalized;
    Validator.filePath(src);
    Validator.notDirPath(dest);
    FileInputStream fis = null;
    FileOutputStream fos = null;
    FileChannel fic = null;
    FileChannel foc = null;
    try {
      fis = new FileInputStream(src);
      fos = new FileOutputStream(dest);
      fic = fis.getChannel();
      foc = fos.getChannel();
      fic.transferTo(0, src.length(), foc);
    } finally {
      if (foc != null) {
        foc.close();
      }
      if (fic != null) {
        fic.close();
      }
      if (fos != null) {
        fos.close();
      }
      if (fis != null) {
        fis.close();
      }
    }
    if (Validator.z) {
      Localization.isErrorLocalized = !z;
    }
  }

  /**
   * Copies one byte per read call until read returns -1; the destination is closed here, while the
   * source stream is left for the caller to close.
   */
  public static void copy(InputStream src, File dest) throws IOException {
    Validator.nonnull(src);
    Validator.notDirPath(dest);
    FileOutputStream fos = new FileOutputStream(dest);
    try {
      int c = src.read();
      while (c != -1) {
        fos.write(c);
        c = src.read();
      }
    } finally {
      fos.close();
    }
  }

  /**
   * Returns the entries whose whole name matches the regex. File.listFiles returns null when the
   * path is not a directory or cannot be read, and that case becomes an IOException carrying the
   * absolute path.
   */
  public static File[] listFiles(File dirPath, String regex) throws IOException {
    Validator.dirPath(dirPath);
    Validator.nonempty(regex);
    File[] files = dirPath.listFiles(new RegexFilter(regex));
    if (files == null) {
      throw StandardExceptions.newInstance(IOException.class, strings[0], dirPath.getAbsolutePath());
    }
    return files;
  }

  /**
   * Returns false when nothing exists at the path, and true once the file, or the directory with
   * everything beneath it, is removed. Children are deleted depth-first before their directory
   * because File.delete fails on a directory that still has entries; any failed delete throws an
   * IOException with the absolute path.
   */
  public static boolean delete(File f) throws IOException {
    boolean z = Localization.isErrorLocalized;
    Validator.nonnull(f);
    if (!f.exists()) {
      return false;
    }
    if (f.isFile()) {
      if (!f.delete()) {
        throw StandardExceptions.newInstance(IOException.class, strings[3], f.getAbsolutePath());
      }
      return true;
    }
    // Only children whose names match strings[2] are removed before the directory itself is
    // deleted.
    File[] childFiles = listFiles(f, strings[2]);
    int i = 0;
    int i2 = childFiles.length;
    // the flag decides whether the bounds check or the child deletion comes first
    boolean z2 = z;
    // The flag alternates between a bounds check and a child deletion. With the flag starting
    // false and two children: check 0<2, delete child 0, check 1<2, delete child 1, check 2>=2,
    // then delete the directory.
    while (true) {
      if (!z2) {
        if (i >= i2) {
          boolean delete = f.delete();
          if (!delete) {
            throw StandardExceptions.newInstance(IOException.class, strings[1], f.getAbsolutePath());
          }
          return true;
        }
        z2 = true;
      } else {
        delete(childFiles[i]);
        i++;
        z2 = false;
      }
    }
  }

  /**
   * Resets a timestamp that lies in the future to the current time; a file stamped an hour ahead
   * gets now, and past timestamps are left as they are.
   */
  public static void updateLastModified(File filePath) {
    Validator.filePath(filePath);
    if (new Date(filePath.lastModified()).after(new Date())) {
      filePath.setLastModified(new Date().getTime());
    }
  }

  /**
   * Filled once by the static initializer and read by listFiles, delete and the join-point factory
   * setup.
   */
  private static final String[] strings;

  static {
    // Any throwable raised here, including ClassNotFoundException from Class.forName, is rethrown
    // unchanged, which makes class initialization fail.
    try {
      String[] bootstrapStrings = new String[6];
      bootstrapStrings[0] = decrypt(decryptChars(""));
      bootstrapStrings[1] = decrypt(decryptChars(""));
      bootstrapStrings[2] = decrypt(decryptChars(""));
      bootstrapStrings[3] = decrypt(decryptChars(""));
      bootstrapStrings[4] = decrypt(decryptChars(""));
      bootstrapStrings[5] = decrypt(decryptChars(""));
      strings = bootstrapStrings;
      Factory factory = new Factory(strings[4], Class.forName(strings[5]));
      joinPoint0 = factory.makeESJP(decrypt(decryptChars("")),
          factory.makeMethodSig("", decrypt(decryptChars("")), strings[5], decrypt(decryptChars("")),
              decrypt(decryptChars("")), decrypt(decryptChars("")), decrypt(decryptChars(""))),
          47);
      joinPoint1 = factory.makeESJP(decrypt(decryptChars("")),
          factory.makeMethodSig("", decrypt(decryptChars("")), strings[5], decrypt(decryptChars("")),
              decrypt(decryptChars("")), decrypt(decryptChars("")), decrypt(decryptChars(""))),
          73);
      joinPoint2 = factory.makeESJP(decrypt(decryptChars("")),
          factory.makeMethodSig("", decrypt(decryptChars("")), strings[5], decrypt(decryptChars("")),
              decrypt(decryptChars("")), decrypt(decryptChars("")), decrypt(decryptChars(""))),
          90);
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  /**
   * joinPoint0 is passed by loadXML, joinPoint1 by getFileReader and joinPoint2 by getFileWriter
   * when they log.
   */
  private static final JoinPoint.EnclosingStaticPart joinPoint0;
  private static final JoinPoint.EnclosingStaticPart joinPoint1;
  private static final JoinPoint.EnclosingStaticPart joinPoint2;

  // a single-character string gets its character XORed with 12
  private static char[] decryptChars(String str) {
    char[] charArray = str.toCharArray();
    char[] charArray2 = charArray;
    // The loop never repeats: an empty array or one of two or more characters is returned at once,
    // and only a single character falls through to the XOR.
    while (true) {
      if (charArray2.length < 2) {
        if (charArray2.length == 0) {
          return charArray;
        }
      } else {
        return charArray;
      }
      charArray = charArray2;
      break;
    }
    charArray2[0] = (char) (charArray2[0] ^ 12);
    return charArray;
  }

  // XORs every character with a repeating five-value key
  private static String decrypt(char[] cArr) {
    // The key index cycles with period five, so index 7 takes the case-2 key; the result is
    // interned, so equal strings share one instance.
    int length = cArr.length;
    int i = 0;
    do {
      int key;
      switch (i % 5) {
        case 0:
          key = 2;
          break;

        case 1:
          key = 97;
          break;

        case 2:
          key = 62;
          break;

        case 3:
          key = 92;
          break;

        default:
          key = 12;
          break;
      }
      cArr[i] = (char) (cArr[i] ^ key);
      i++;
    } while (i < length);
    return new String(cArr).intern();
  }

  // rethrows any throwable unchanged, without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so the throwable propagates as itself; the declared
    // RuntimeException return type lets callers write throw rethrow(...).
    throw (T) thrown;
  }
}
