package com.mitebex.foundation.security;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.LogMessages;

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
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

import java.util.Base64;

/**
 * Exceptions caught in the handlers of this class are logged by the ExceptionLogging aspect.
 */
public class TripleDES extends FoundationObject implements SymmetricCipher
{
    private static final Logger LOGGER = Logger.getLogger(TripleDES.class);
    private static final String CIPHER_SPEC = decode(unmask("\u008b\u0091\u0091\u008977"));
    private static final String DEFAULT_KEY_ALIAS = decode(unmask("s\u0004N\\\u0011l(\u0001"));
    private static final int DEFAULT_KEY_SIZE = 112;
    private static final String DEFAULT_KEYSTORE_TYPE = decode(unmask("RC:\u0001\u0003o"));
    private String keyStore;
    private String keyAlias;
    private int keySize;
    private char[] keyPassword;
    private String keyStoreType;
    private SecretKey secretKey;
    private static final String[] STRINGS;

    static
    {
        STRINGS = new String[] { decode(unmask("HUKC")) };
    }

    public TripleDES() throws SymmetricCipherException
    {
        setKeyAlias(TripleDES.DEFAULT_KEY_ALIAS);
        setKeySize(TripleDES.DEFAULT_KEY_SIZE);
        setKeyStoreType(TripleDES.DEFAULT_KEYSTORE_TYPE);
    }

    @Override
    public void storeProperties(final Properties properties, final String fileName) throws SymmetricCipherException
    {
        try
        {
            final Cipher cipher = Cipher.getInstance(TripleDES.CIPHER_SPEC);
            cipher.init(1, getSecretKey());
            final FileOutputStream fos = new FileOutputStream(fileName);
            final CipherOutputStream cos = new CipherOutputStream(fos, cipher);
            properties.store(cos, null);
            cos.close();
        }
        catch (Exception ex)
        {
            throw new SymmetricCipherException(ex);
        }
    }

    @Override
    public Properties loadProperties(final String fileName) throws SymmetricCipherException
    {
        try
        {
            final Cipher cipher = Cipher.getInstance(TripleDES.CIPHER_SPEC);
            cipher.init(2, getSecretKey());
            InputStream jarIs = this.getClass().getClassLoader().getResourceAsStream(fileName);
            InputStream fis = null;
            // a file on disk takes precedence over the class path resource
            if (new File(fileName).exists())
            {
                fis = new FileInputStream(fileName);
            }
            else
            {
                fis = jarIs;
            }
            final CipherInputStream cis = new CipherInputStream(fis, cipher);
            final Properties properties = new Properties();
            properties.load(cis);
            cis.close();
            return properties;
        }
        catch (Exception ex)
        {
            throw new SymmetricCipherException(ex);
        }
    }

    @Override
    public String decrypt(final String encrypted)
            throws SymmetricCipherException
    {
        try
        {
            final Cipher cipher = Cipher.getInstance(TripleDES.CIPHER_SPEC);
            cipher.init(2, getSecretKey());
            final byte[] messageBytes = cipher.doFinal(getBase64Decoder().decode(encrypted));
            return new String(messageBytes);
        }
        catch (Exception ex)
        {
            throw new SymmetricCipherException(ex);
        }
    }

    @Override
    public String encrypt(final String value)
            throws SymmetricCipherException
    {
        try
        {
            final Cipher cipher = Cipher.getInstance(TripleDES.CIPHER_SPEC);
            cipher.init(1, getSecretKey());
            final byte[] messageBytes = cipher.doFinal(value.getBytes());
            return getBase64Encoder().encodeToString(messageBytes);
        }
        catch (Exception ex)
        {
            throw new SymmetricCipherException(ex);
        }
    }

    protected void generateKey(final String outDir)
            throws SymmetricCipherException
    {
        try
        {
            final KeyGenerator keyGen = KeyGenerator.getInstance(TripleDES.CIPHER_SPEC);
            keyGen.init(getKeySize());
            final SecretKey secret = keyGen.generateKey();
            final KeyStore keyStore = KeyStore.getInstance(getKeyStoreType());
            keyStore.load(null, null);
            final KeyStore.SecretKeyEntry skEntry = new KeyStore.SecretKeyEntry(secret);
            final KeyStore.ProtectionParameter protParam = new KeyStore.PasswordProtection(getKeyPassword());
            keyStore.setEntry(getKeyAlias(), skEntry, protParam);
            final OutputStream output = new FileOutputStream(String.valueOf(outDir) + File.separatorChar
                    + getKeyStore());
            keyStore.store(output, getKeyPassword());
            output.close();
        }
        catch (Exception ex)
        {
            throw new SymmetricCipherException(ex);
        }
    }

    public String getKeyStore()
    {
        return this.keyStore;
    }

    public void setKeyStore(final String keyStore)
    {
        this.keyStore = keyStore;
    }

    public char[] getKeyPassword()
    {
        return this.keyPassword;
    }

    public void setKeyPassword(final char[] keyPassword)
    {
        this.keyPassword = keyPassword;
    }

    public void loadKey()
            throws SymmetricCipherException
    {
        try
        {
            final KeyStore ks = KeyStore.getInstance(getKeyStoreType());
            final InputStream keyStoreInputStream = this.getClass().getClassLoader().getResourceAsStream(getKeyStore());
            if (keyStoreInputStream == null)
            {
                throw new SymmetricCipherException(logString(LogMessages.INVALID_UNI_KEY));
            }
            ks.load(keyStoreInputStream, getKeyPassword());
            Key key = ks.getKey(getKeyAlias(), getKeyPassword());
            if (key != null && !(key instanceof SecretKey))
            {
                TripleDES.LOGGER.error(String.valueOf(TripleDES.STRINGS[0])
                        + key.getClass().getName());
                key = new SecretKeySpec(key.getEncoded(), key.getAlgorithm());
            }
            setSecretKey((SecretKey) key);
            if (getSecretKey() == null)
            {
                throw new SymmetricCipherException(logString(LogMessages.INVALID_KEY));
            }
        }
        catch (Exception ex)
        {
            throw new SymmetricCipherException(ex);
        }
    }

    private Base64.Decoder getBase64Decoder()
    {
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

    protected void setKeyAlias(final String keyAlias)
    {
        this.keyAlias = keyAlias;
    }

    protected int getKeySize()
    {
        return this.keySize;
    }

    protected void setKeySize(final int keySize)
    {
        this.keySize = keySize;
    }

    protected String getKeyStoreType()
    {
        return this.keyStoreType;
    }

    protected void setKeyStoreType(final String keyStoreType)
    {
        this.keyStoreType = keyStoreType;
    }

    protected SecretKey getSecretKey()
    {
        return this.secretKey;
    }

    protected void setSecretKey(final SecretKey secretKey)
    {
        this.secretKey = secretKey;
    }

    /**
     * First decoding step: a single-character string gets its character masked with 0x1b.
     */
    private static char[] unmask(final String value)
    {
        final char[] charArray = value.toCharArray();
        if (charArray.length == 1)
        {
            charArray[0] ^= 0x1b;
        }
        return charArray;
    }

    /**
     * Second decoding step: every character is XORed with a five-value repeating key.
     */
    private static String decode(final char[] charArray)
    {
        for (int length = charArray.length, i = 0; i < length; ++i)
        {
            final int n = i % 5;
            charArray[i] ^= (char) ((n != 0) ? ((n != 1) ? ((n != 2) ? ((n != 3) ? 0x1b : 'f') : 'W') : '\u001a')
                    : '0');
        }
        return new String(charArray).intern();
    }
}
