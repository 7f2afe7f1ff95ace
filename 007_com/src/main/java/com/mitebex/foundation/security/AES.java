/*
 * Encrypts streams and property values with AES in counter mode and authenticates them with
 * HmacSHA256, both keyed from one local key. The constructor derives the two keys once. store and
 * storeProperties go through encrypt, which writes the IV, the ciphertext and the tag. load and
 * loadProperties read that layout back through AESHMACInputStream, which must update its MAC in
 * the same order. File names pass through getFileInputStream and getFileOutputStream, so reads
 * fall back to the class path while writes go to the file system. A property file holds one such
 * record per value, Base64 encoded.
 */
package com.mitebex.foundation.security;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.LogMessages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES cipher keyed from the universal local key: the secret key that {@link UniversalTripleDES}
 * loads from its key store.  An AES key and an HmacSHA256 key are derived from it.  Data is
 * encrypted then MACed (no digital signatures): a random IV, the AES ciphertext, then the
 * HmacSHA256 tag over IV and ciphertext.  Property files keep their keys and comments clear and
 * hold each value in that form, Base64 encoded.
 */
public class AES extends FoundationObject
{
    /**
     * Counter mode with no padding makes the ciphertext exactly as long as the clear text, so a
     * record is IV_LENGTH + clear length + TAG_LENGTH bytes. AESHMACInputStream reads these
     * package-visible constants to take a record apart.
     */
    static final String CIPHER_SPEC = "AES/CTR/NoPadding";
    static final String MAC_SPEC = "HmacSHA256";
    static final int IV_LENGTH = 16;
    /**
     * Equals the HmacSHA256 output size in bytes, which AESHMACInputStream relies on to know how
     * many trailing bytes to hold back as the tag.
     */
    static final int TAG_LENGTH = 32;
    private static final String KEY_ALGORITHM = "AES";
    /**
     * The two labels must differ so that deriveKey yields different encryption and MAC keys from
     * the one local key; changing either label makes every stored record unreadable.
     */
    private static final byte[] ENCRYPTION_KEY_LABEL = "AES encryption key".getBytes(StandardCharsets.UTF_8);
    private static final byte[] MAC_KEY_LABEL = "AES HMAC key".getBytes(StandardCharsets.UTF_8);
    private static final int BUFFER_SIZE = 4096;
    /**
     * One generator, shared by all instances and used only for IVs. With counter mode an IV used
     * twice under the same key would reveal the XOR of two clear texts, so every record draws a
     * new one.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Both keys are 32 bytes, the HmacSHA256 output length, so the cipher runs AES-256; they stay
     * fixed for the life of the instance.
     */
    private final SecretKey encryptionKey;
    private final SecretKey macKey;

    /**
     * Creates an AES cipher from the universal local key.
     *
     * @throws SymmetricCipherException if the universal key cannot be loaded
     */
    public AES() throws SymmetricCipherException
    {
        // The local key's encoded bytes serve only as input to deriveKey and are never used
        // directly for AES or the MAC.
        UniversalTripleDES universal = new UniversalTripleDES();
        universal.initialize();
        byte[] localKey = universal.getSecretKey().getEncoded();
        try
        {
            // Both keys are HmacSHA256(localKey, label), so two instances built on the same local
            // key can decrypt each other's records.
            encryptionKey = new SecretKeySpec(deriveKey(localKey, ENCRYPTION_KEY_LABEL), KEY_ALGORITHM);
            macKey = new SecretKeySpec(deriveKey(localKey, MAC_KEY_LABEL), MAC_SPEC);
        }
        catch (GeneralSecurityException e)
        {
            throw new SymmetricCipherException(e);
        }
    }

    /**
     * Encrypts the stream into the file.
     *
     * @param input the clear data
     * @param fileName the file to write
     */
    public void store(InputStream input, String fileName) throws SymmetricCipherException
    {
        // FileOutputStream truncates an existing file before any data is encrypted, so a failure
        // part way leaves a partly written file; the try block still closes it.
        try (OutputStream out = getFileOutputStream(fileName))
        {
            encrypt(input, out);
        }
        catch (IOException | GeneralSecurityException e)
        {
            throw new SymmetricCipherException(e);
        }
    }

    /**
     * Opens a file written by {@link #store(InputStream, String)} (a file, else a class path
     * resource).  The stream is not checked: read it to the end, then ask
     * {@link AESHMACInputStream#isValid()}.
     *
     * @param fileName the encrypted file
     * @return the decrypting stream
     */
    public AESHMACInputStream load(String fileName) throws SymmetricCipherException
    {
        try
        {
            // Nothing is read yet because the IV is read on the first read call. A missing file
            // fails here, but a short or altered one shows only through isValid. The caller owns
            // the stream and must close it.
            return new AESHMACInputStream(getFileInputStream(fileName), encryptionKey, macKey);
        }
        catch (IOException e)
        {
            throw new SymmetricCipherException(e);
        }
    }

    /**
     * Writes the properties to the file with every value encrypted (keys stay clear).
     */
    public void storeProperties(Properties properties, String fileName) throws SymmetricCipherException
    {
        Properties encrypted = new Properties();
        // Every value gets its own IV, so equal values encrypt differently and a rewrite changes
        // every line. stringPropertyNames also includes keys from the properties' defaults, which
        // are written as ordinary entries.
        for (String key : properties.stringPropertyNames())
        {
            encrypted.setProperty(key, encryptValue(properties.getProperty(key)));
        }
        try (OutputStream out = getFileOutputStream(fileName))
        {
            // Properties.store escapes the Base64 text as needed and writes its own timestamp
            // comment line even with a null header.
            encrypted.store(out, null);
        }
        catch (IOException e)
        {
            throw new SymmetricCipherException(e);
        }
    }

    /**
     * Reads a file written by {@link #storeProperties(Properties, String)} (a file, else a class
     * path resource) and decrypts its values.
     *
     * @throws TamperedOrInvalidException if a value fails its HMAC check
     */
    public Properties loadProperties(String fileName) throws SymmetricCipherException
    {
        Properties encrypted = new Properties();
        try (InputStream in = getFileInputStream(fileName))
        {
            encrypted.load(in);
        }
        catch (IOException e)
        {
            throw new SymmetricCipherException(e);
        }
        Properties properties = new Properties();
        // Any value that is not Base64 or fails its HMAC aborts the whole load with the key and
        // file name, so no partly decrypted set is returned.
        for (String key : encrypted.stringPropertyNames())
        {
            String value = decryptValue(encrypted.getProperty(key));
            if (value == null)
            {
                throw new TamperedOrInvalidException(logString(LogMessages.INVALID_ENCRYPTED_VALUE, key, fileName));
            }
            properties.setProperty(key, value);
        }
        return properties;
    }

    /**
     * @param fileName a file, else a class path resource
     * @return the stream to read it
     * @throws FileNotFoundException if it is neither
     */
    public InputStream getFileInputStream(String fileName) throws IOException
    {
        // A file on disk wins over a class path resource with the same name. A relative name is
        // resolved against the working directory for the file and against the class loader for the
        // resource.
        if (new File(fileName).exists())
        {
            return new FileInputStream(fileName);
        }
        InputStream in = getClass().getClassLoader().getResourceAsStream(fileName);
        if (in == null)
        {
            throw new FileNotFoundException(fileName);
        }
        return in;
    }

    /**
     * @param fileName the file to write
     * @return the stream to write it
     */
    public OutputStream getFileOutputStream(String fileName) throws IOException
    {
        return new FileOutputStream(fileName);
    }

    /**
     * Example: a five-byte UTF-8 value becomes 16 + 5 + 32 = 53 bytes, then 72 Base64 characters.
     */
    private String encryptValue(String value) throws SymmetricCipherException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            encrypt(new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8)), out);
        }
        catch (IOException | GeneralSecurityException e)
        {
            throw new SymmetricCipherException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * @return the clear value, or null if it is no Base64 text or fails its HMAC check
     */
    private String decryptValue(String base64Value) throws SymmetricCipherException
    {
        byte[] data;
        try
        {
            // The MIME decoder also accepts Base64 split over several lines. Text it still cannot
            // decode is reported as invalid rather than as an error.
            data = Base64.getMimeDecoder().decode(base64Value);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
        try (AESHMACInputStream in = new AESHMACInputStream(new ByteArrayInputStream(data), encryptionKey, macKey))
        {
            // The tag can only be checked once readAllBytes has reached the end, so isValid must
            // come after it. A record shorter than IV plus tag reads as empty and invalid.
            byte[] clear = in.readAllBytes();
            return in.isValid() ? new String(clear, StandardCharsets.UTF_8) : null;
        }
        catch (IOException e)
        {
            throw new SymmetricCipherException(e);
        }
    }

    /**
     * Writes the IV, the ciphertext of the input and the HMAC tag over both.
     */
    private void encrypt(InputStream input, OutputStream output) throws IOException, GeneralSecurityException
    {
        // Order matters: the IV is written and MACed first, each ciphertext chunk is MACed as it
        // is written, and the tag comes last. AESHMACInputStream must replay exactly this order
        // for the tags to match.
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER_SPEC);
        cipher.init(Cipher.ENCRYPT_MODE, encryptionKey, new IvParameterSpec(iv));
        Mac mac = Mac.getInstance(MAC_SPEC);
        mac.init(macKey);

        output.write(iv);
        mac.update(iv);
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        while ((n = input.read(buffer)) != -1)
        {
            // Cipher.update may return null when it has no output yet, which writeEncrypted skips;
            // doFinal then flushes anything left.
            writeEncrypted(cipher.update(buffer, 0, n), mac, output);
        }
        writeEncrypted(cipher.doFinal(), mac, output);
        output.write(mac.doFinal());
    }

    private static void writeEncrypted(byte[] encrypted, Mac mac, OutputStream output) throws IOException
    {
        if (encrypted != null)
        {
            mac.update(encrypted);
            output.write(encrypted);
        }
    }

    /**
     * @return HmacSHA256 of the label under the local key
     */
    private static byte[] deriveKey(byte[] localKey, byte[] label) throws GeneralSecurityException
    {
        // The local key is the HMAC key and the label is the message, so each label yields its own
        // 32-byte key from the same local key.
        Mac mac = Mac.getInstance(MAC_SPEC);
        mac.init(new SecretKeySpec(localKey, MAC_SPEC));
        return mac.doFinal(label);
    }
}
