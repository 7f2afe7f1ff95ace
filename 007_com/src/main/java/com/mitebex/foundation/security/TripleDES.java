/*
 * Encrypts and decrypts strings and Properties files with one symmetric cipher, whose algorithm
 * spec is a constant, using a SecretKey held in a field. The key is set by loadKey, which reads a
 * keystore from the classpath, or created by generateKey and written to a keystore file. Callers
 * set the keystore name and password, then call loadKey before encrypt, decrypt, storeProperties
 * or loadProperties, since each of those passes getSecretKey() to Cipher.init. Strings travel as
 * MIME Base64 text, and every failure reaches the caller as a SymmetricCipherException.
 */
package com.mitebex.foundation.security;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.LogMessages;
import com.mitebex.foundation.exceptions.FoundationRuntimeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.log4j.Logger;

import java.util.Base64;

public class TripleDES
  extends FoundationObject
  implements SymmetricCipher
{
  private static final Logger LOGGER = Logger.getLogger(TripleDES.class);
  private static final String CIPHER_SPEC = xorString(xorChars(""));
  private static final String DEFAULT_KEY_ALIAS = xorString(xorChars(""));
  private static final int DEFAULT_KEY_SIZE = 112;
  private static final String DEFAULT_KEYSTORE_TYPE = xorString(xorChars(""));
  private static final String NON_SECRET_KEY_MESSAGE = xorString(xorChars(""));
  /**
   * Keystore name: a classpath resource name for loadKey, and a file name under the target
   * directory for generateKey.
   */
  private String keyStore;
  private String keyAlias;
  private int keySize;
  /**
   * One password guards both the keystore and the key entry; the caller's array is kept and
   * returned as is.
   */
  private char[] keyPassword;
  private String keyStoreType;
  private SecretKey secretKey;
  
  /**
   * Only alias, size and store type get defaults here; keyStore and keyPassword stay null until
   * set.
   */
  public TripleDES()
    throws SymmetricCipherException
  {
    setKeyAlias(DEFAULT_KEY_ALIAS);
    setKeySize(112);
    setKeyStoreType(DEFAULT_KEYSTORE_TYPE);
  }
  
  @Override
  public void storeProperties(Properties properties, String fileName)
    throws SymmetricCipherException
  {
    try
    {
      // Mode 1 is Cipher.ENCRYPT_MODE.
      Cipher c = Cipher.getInstance(CIPHER_SPEC);
      c.init(1, getSecretKey());
      FileOutputStream out = new FileOutputStream(fileName);
      CipherOutputStream cos = new CipherOutputStream(out, c);
      properties.store(cos, null);
      // Closing the cipher stream runs the final cipher step and writes the last padded block;
      // without it the file would be cut short and could not be decrypted.
      cos.close();
    }
    catch (Exception e)
    {
      throw new SymmetricCipherException(e);
    }
  }
  
  @Override
  public Properties loadProperties(String res)
    throws SymmetricCipherException
  {
    int flag = SymmetricCipherException.z;
    Properties p;
    try
    {
      Cipher c = Cipher.getInstance(CIPHER_SPEC);
      // Mode 2 is Cipher.DECRYPT_MODE.
      c.init(2, getSecretKey());
      
      getClass().getClassLoader().getResourceAsStream(res);
      InputStream input;
      // A file on disk with this name is read first; only when none exists is the name looked up
      // as a classpath resource.
      if (new File(res).exists())
      {
        input = new FileInputStream(res);
        if (flag != 0) {
          input = getClass().getClassLoader().getResourceAsStream(res);
        }
      }
      else
      {
        input = getClass().getClassLoader().getResourceAsStream(res);
      }
      CipherInputStream cis = new CipherInputStream(input, c);
      p = new Properties();
      p.load(cis);
      cis.close();
    }
    catch (Exception e)
    {
      throw new SymmetricCipherException(e);
    }
    if (FoundationRuntimeException.z != 0) {
      flag++;
      SymmetricCipherException.z = flag;
    }
    return p;
  }
  
  @Override
  public String decrypt(String base64EncryptedData)
    throws SymmetricCipherException
  {
    try
    {
      Cipher c = Cipher.getInstance(CIPHER_SPEC);
      c.init(2, getSecretKey());
      // The MIME decoder skips line breaks, so text from encrypt, which breaks lines every 76
      // characters, decodes as is.
      byte[] decodedData = getBase64Decoder().decode(base64EncryptedData);
      byte[] decryptedData = c.doFinal(decodedData);
      // Bytes become text with the platform default charset, the same one encrypt uses, so both
      // ends need the same platform charset.
      String decrypted = new String(decryptedData);
      return decrypted;
    }
    catch (Exception e)
    {
      throw new SymmetricCipherException(e);
    }
  }
  
  @Override
  public String encrypt(String data)
    throws SymmetricCipherException
  {
    try
    {
      Cipher c = Cipher.getInstance(CIPHER_SPEC);
      c.init(1, getSecretKey());
      byte[] encodedData = c.doFinal(data.getBytes());
      return getBase64Encoder().encodeToString(encodedData);
    }
    catch (Exception e)
    {
      throw new SymmetricCipherException(e);
    }
  }
  
  /**
   * Creates a fresh key and writes it, as the only entry, to a new keystore file at destinationDir
   * plus separator plus getKeyStore(); loadKey later finds it only if that file is on the
   * classpath under the same name.
   */
  protected void generateKey(String destinationDir)
    throws SymmetricCipherException
  {
    int flag = SymmetricCipherException.z;
    try
    {
      KeyGenerator generator = KeyGenerator.getInstance(CIPHER_SPEC);
      
      // Size in bits, 112 by default from the constructor.
      generator.init(getKeySize());
      SecretKey secretKey = generator.generateKey();
      
      KeyStore ks = KeyStore.getInstance(getKeyStoreType());
      // Loading with a null stream sets up an empty keystore; setEntry and store fail on a
      // keystore that was never loaded.
      ks.load(null, null);
      
      KeyStore.SecretKeyEntry secretKeyEntry = new KeyStore.SecretKeyEntry(secretKey);
      
      KeyStore.PasswordProtection keyPassword = new KeyStore.PasswordProtection(getKeyPassword());
      
      ks.setEntry(getKeyAlias(), secretKeyEntry, keyPassword);
      
      OutputStream outStream = new FileOutputStream(destinationDir + File.separatorChar + getKeyStore());
      
      ks.store(outStream, getKeyPassword());
      outStream.close();
      if (flag != 0) {
        FoundationRuntimeException.z += 1;
      }
    }
    catch (Exception e)
    {
      throw new SymmetricCipherException(e);
    }
  }
  
  public String getKeyStore()
  {
    return this.keyStore;
  }
  
  public void setKeyStore(String keyStore)
  {
    this.keyStore = keyStore;
  }
  
  public char[] getKeyPassword()
  {
    return this.keyPassword;
  }
  
  public void setKeyPassword(char[] keyPassword)
  {
    this.keyPassword = keyPassword;
  }
  
  /**
   * Reads the keystore named by getKeyStore() from the classpath and keeps the entry under
   * getKeyAlias() as the working key; any failure, including the ones thrown inside the try, comes
   * out wrapped once more by the catch.
   */
  public void loadKey()
    throws SymmetricCipherException
  {
    try
    {
      KeyStore ks = KeyStore.getInstance(getKeyStoreType());
      InputStream inputStream = getClass().getClassLoader().getResourceAsStream(getKeyStore());
      if (inputStream == null) {
        throw new SymmetricCipherException(logString(LogMessages.INVALID_UNI_KEY));
      }
      ks.load(inputStream, getKeyPassword());
      Key oKey = ks.getKey(getKeyAlias(), getKeyPassword());
      // A key that exists but is not a SecretKey is logged and dropped, so it ends in the same
      // INVALID_KEY error as a missing alias.
      if ((oKey != null) && !(oKey instanceof SecretKey))
      {
        LOGGER.error(NON_SECRET_KEY_MESSAGE + oKey.getClass().getName());
        oKey = null;
      }
      setSecretKey((SecretKey)oKey);
      if (getSecretKey() == null) {
        throw new SymmetricCipherException(logString(LogMessages.INVALID_KEY));
      }
    }
    catch (Exception e)
    {
      throw new SymmetricCipherException(e);
    }
  }
  
  private Base64.Decoder getBase64Decoder()
  {
    // MIME decoding pairs with the MIME encoder below.
    return Base64.getMimeDecoder();
  }
  
  private Base64.Encoder getBase64Encoder()
  {
    return Base64.getMimeEncoder();
  }
  
  protected String getKeyAlias()
  {
    return this.keyAlias;
  }
  
  protected void setKeyAlias(String keyAlias)
  {
    this.keyAlias = keyAlias;
  }
  
  protected int getKeySize()
  {
    return this.keySize;
  }
  
  protected void setKeySize(int keySize)
  {
    this.keySize = keySize;
  }
  
  protected String getKeyStoreType()
  {
    return this.keyStoreType;
  }
  
  protected void setKeyStoreType(String keyStoreType)
  {
    this.keyStoreType = keyStoreType;
  }
  
  protected SecretKey getSecretKey()
  {
    return this.secretKey;
  }
  
  protected void setSecretKey(SecretKey secretKey)
  {
    this.secretKey = secretKey;
  }
  
  // First decoding step for the string constants: single-character values get their char flipped.
  private static char[] xorChars(String value)
  {
    // Only an array of exactly one char is changed; empty and longer inputs pass through.
    char[] chars = value.toCharArray();
    if ((chars.length > 0) && (chars.length < 2)) {
      chars[0] = ((char)(chars[0] ^ 0x7c));
    }
    return chars;
  }
  
  // Second decoding step: XOR every char with a repeating five-value key.
  private static String xorString(char[] chars)
  {
    int i = 0;
    while (i < chars.length)
    {
      switch (i % 5)
      {
      case 0: 
        chars[i] = ((char)(chars[i] ^ 73));
        break;
      case 1: 
        chars[i] = ((char)(chars[i] ^ 63));
        break;
      case 2: 
        chars[i] = ((char)(chars[i] ^ 14));
        break;
      case 3: 
        chars[i] = ((char)(chars[i] ^ 44));
        break;
      default: 
        chars[i] = ((char)(chars[i] ^ 124));
      }
      i++;
    }
    // intern() hands back the shared pooled instance of the result.
    return new String(chars).intern();
  }
}
