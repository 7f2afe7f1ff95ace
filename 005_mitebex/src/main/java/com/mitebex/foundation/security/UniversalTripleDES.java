/*
 * Converts properties files between plain and encrypted form, either from the command line or from
 * code through encryptProperties. Each path builds an instance whose constructor chooses a
 * keystore by a system property and sets the key password and alias. It then calls initialize to
 * load the key before the inherited loadProperties or storeProperties touches the file. Fixed
 * strings are stored scrambled and restored by decode.
 */
package com.mitebex.foundation.security;

import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class UniversalTripleDES extends TripleDES
{
  private final static String KEYSTORE_FILENAME_COMMON;
  private final static String KEYSTORE_FILENAME_AIX;
  private final static String KEY_ALIAS;
  private final static char[] ENCRYPTION_KEY_PASSWORD;

  static
  {
    KEYSTORE_FILENAME_COMMON = decode("");

    KEYSTORE_FILENAME_AIX = decode("");

    KEY_ALIAS = decode("");

    ENCRYPTION_KEY_PASSWORD = decode("").toCharArray();

  }

  /**
   * Selects the keystore file depending on a system property, then sets the
   * key password and the key alias.
   * 
   * @exception SymmetricCipherException
   *              If an error occurs while configuring the cipher.
   */

  public UniversalTripleDES()
    throws SymmetricCipherException
  {
    super();

    String
      property_value = System.getProperty(decode(""));

    // A case-insensitive match selects the AIX keystore, and any other value selects the common
    // one.
    if (property_value.equalsIgnoreCase(decode("")))
    {
      setKeyStore(KEYSTORE_FILENAME_AIX);
    }
    else
    {
      setKeyStore(KEYSTORE_FILENAME_COMMON);
    }

    setKeyPassword(ENCRYPTION_KEY_PASSWORD);

    setKeyAlias(KEY_ALIAS);
  }

  /**
   * Each static helper calls this right after construction, before reading or writing properties.
   */
  public void initialize()
    throws SymmetricCipherException
  {
    loadKey();
  }

  protected static void decrypt(String input_filename,
                                String output_filename)
    throws Exception
  {
    UniversalTripleDES crypter =
      new UniversalTripleDES();

    crypter.initialize();

    Properties
      properties = crypter.loadProperties(input_filename);

    // Writes the recovered properties in plain properties format with no header comment, because
    // the comments argument is null.
    properties.store(new FileOutputStream(output_filename),
                     null);
  }

  protected static void encrypt(String input_filename,
                                String output_filename)
    throws Exception
  {
    UniversalTripleDES crypter =
      new UniversalTripleDES();

    crypter.initialize();

    Properties
      properties = new Properties();

    properties.load(new FileInputStream(input_filename));

    crypter.storeProperties(properties,
                            output_filename);
  }

  /**
   * Works like encrypt, but starts from an in-memory Properties rather than a plain file.
   */
  public static void encryptProperties(Properties properties,
                                       String output_filename)
    throws Exception
  {
    UniversalTripleDES crypter =
      new UniversalTripleDES();

    crypter.initialize();

    crypter.storeProperties(properties,
                            output_filename);
  }

  protected static void usage(Exception e)
  {
    System.out.println(decode(""));
    System.out.println(decode(""));
    System.out.println(decode(""));
    System.out.println(decode(""));
    System.out.println(decode(""));
    System.out.println(e.getLocalizedMessage());

    e.printStackTrace();
  }

  @SuppressExceptionLogging
  public static void main(String[] args)
  {
    try
    {
      // Exactly three arguments are needed: command, input file and output file. Two or four
      // arguments throw and end in usage with exit code -1.
      if (args.length != 3)
      {
        throw new Exception(decode(""));
      }

      String
        command = args[0];

      String
        input_filename = args[1];

      String
        output_filename = args[2];

      if (!command.equalsIgnoreCase(decode("")) &&
          !command.equalsIgnoreCase(decode("")))
      {
        throw new Exception(decode(""));
      }
      else if (!new File(input_filename).exists())
      {
        throw new Exception("" + input_filename + decode(""));
      }
      else if (command.equalsIgnoreCase(decode("")))
      {
        // The first accepted word runs encrypt, and the other runs decrypt.
        encrypt(input_filename,
                output_filename);

        System.out.println("" + input_filename + decode("") +
                           decode("") + output_filename + "");
      }
      else
      {
        decrypt(input_filename,
                output_filename);

        System.out.println("" + input_filename + decode("") +
                           decode("") + output_filename + "");
      }
    }
    catch (Exception e)
    {
      usage(e);

      // A failure exits with -1 here, so the exit(0) below runs only after a successful
      // conversion.
      System.exit(-1);
    }

    System.exit(0);
  }

  /**
   * Restores a string that is kept in scrambled form.
   */
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();

    // A one-char string is also XORed with 0x0b, so its char is in effect XORed with 113 ^ 11 =
    // 122.
    if (chars.length == 1)
    {
      chars[0] ^= 0x0b;
    }

    // Masks repeat every five positions, so index 7 uses 7 % 5 = 2, which is mask 115. Since XOR
    // undoes itself, the same routine both scrambles and restores.
    for (int i = 0; i < chars.length; i++)
    {
      int mask;

      switch (i % 5)
      {
        case 0:
          mask = 113;
          break;
        case 1:
          mask = 17;
          break;
        case 2:
          mask = 115;
          break;
        case 3:
          mask = 23;
          break;
        default:
          mask = 11;
          break;
      }

      chars[i] ^= mask;
    }

    // intern returns the pooled instance, so equal restored strings share one object.
    return new String(chars).intern();
  }
}
