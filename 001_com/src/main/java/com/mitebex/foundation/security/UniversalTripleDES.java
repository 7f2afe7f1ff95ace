/*
 * Command-line and static helpers that encrypt or decrypt files and Properties files with
 * TripleDES, using the key stored under a fixed alias. Every helper builds a fresh
 * UniversalTripleDES, calls initialize to load the key, and only then uses load, store,
 * loadProperties or storeProperties. The required order is alias first, then key, then cipher use.
 * main maps the four parsed modes onto encrypt, encryptFile, decryptFile and decrypt, and owns the
 * input stream it opens for the encrypt path.
 */
package com.mitebex.foundation.security;

import com.mitebex.foundation.exceptions.FoundationInvalidArgumentException;
import com.mitebex.foundation.utility.ExceptionUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * Class for creating and using a universal local key based tripleDES cipher.  The
 * Universal TripleDES is a convenience class that is provided to allow items to be
 * encrypted before the security database has been initialized.
 */
public class UniversalTripleDES extends TripleDES
{
    /**
     * Mode words handed to both ConsoleUtil.parseArguments and ConsoleUtil.usage, so parsing and
     * the usage text agree.
     */
    private static final String[] SUPPORTED_MODES = {"encrypt", "decrypt"};

    /**
     * Every instance sets this alias, so loadKey reads this entry from the key store.
     */
    private static final String KEY_ALIAS = "APUniversal TripleDES Cipher Key";

    /**
     * Creates a UniversalTripleDES object using the given keystore.
     *
     * @param keyPath the keystore file containing the symmetric key.
     * @param keyFilePassword the password used to access the keystore file.
     * @throws  com.mitebex.foundation.security.SymmetricCipherException thrown if it failed to create cipher.
     */
    public UniversalTripleDES(String keyPath, String keyFilePassword) throws SymmetricCipherException
    {
        super(keyPath, keyFilePassword);

        // The alias is set after the superclass has been built from the given keystore file, and
        // before any initialize call reads the key.
        setKeyAlias(KEY_ALIAS);
    }


    /**
     * Creates a UniversalTripleDES object.
     *
     * @throws SymmetricCipherException
     */
    public UniversalTripleDES() throws SymmetricCipherException
    {
        // The implicit no-argument superclass constructor runs first; the key is not read until
        // initialize is called.
        setKeyAlias(KEY_ALIAS);
    }


    /**
     * Initializes the cipher.
     *
     * @throws SymmetricCipherException
     */
    public void initialize() throws SymmetricCipherException
    {
        // Must run after the alias is set and before any encrypt or decrypt call; each static
        // helper below calls it right after construction.
        loadKey();
    }


    /**
     * Decrypts the property file using TripleDES encryption.  This method will
     * read the input file and decrypt all the values (excluding keys and
     * comments).  It will then write the output file.
     *
     * @param inFile name of file to read
     * @param outFile name of file to write
     */
    protected static void decrypt(String inFile, String outFile) throws Exception
    {
        UniversalTripleDES uTripleDes = new UniversalTripleDES();

        uTripleDes.initialize();

        // loadProperties returns the decrypted values, and p.store with a null comment writes them
        // out unencrypted.
        Properties p = uTripleDes.loadProperties(inFile);

        try (FileOutputStream fos = new FileOutputStream(outFile))
        {
            p.store(fos, null);
        }
    }
    

    /**
     * Decrypts the file using TripleDES encryption
     *
     * @param inFile name of file to read
     * @param outFile name of file to write
     */
    public static void decryptFile(String inFile, String outFile) throws Exception
    {
        UniversalTripleDES uTripleDes = new UniversalTripleDES();
        uTripleDes.initialize();
        try (InputStream inputStream = uTripleDes.load(inFile);
            FileOutputStream outputStream = new FileOutputStream(outFile))
        {
            // Decrypted bytes are copied straight to outFile as they are read, with no in-memory
            // buffer; both streams close when the block ends.
            IOUtils.copy(inputStream, outputStream);
        }
    }

    /**
     * The caller receives an open stream and must close it.
     */
    public static InputStream getDecryptedInputStream(String inFile) throws SymmetricCipherException
    {
        UniversalTripleDES uTripleDes = new UniversalTripleDES();
        uTripleDes.initialize();
        InputStream supplier = uTripleDes.load(inFile);
        return supplier;
    }

    /**
     * Encrypts the property file using TripleDES encryption.  This method will
     * read the input file and encrypt all the values (excluding keys and
     * comments).  It will then write the output file.
     *
     * @param inFile name of file to read
     * @param outFile name of file to write
     */
    protected static void encryptFile(String inFile, String outFile) throws Exception
    {
        UniversalTripleDES uTripleDes = new UniversalTripleDES();
        uTripleDes.initialize();
        Properties p = new Properties();

        try (FileInputStream fis = new FileInputStream(inFile))
        {
            p.load(fis);
        }
        // The input has been fully loaded and closed before storeProperties writes the encrypted
        // values to outFile.
        uTripleDes.storeProperties(p, outFile);
    }


    /**
     * Encrypts the stream using TripleDES encryption
     *
     * @param inputStream stream to read
     * @param outFile name of file to write
     * @throws java.lang.Exception
     */
    public static void encrypt(InputStream inputStream, String outFile) throws Exception
    {
        UniversalTripleDES uTripleDes = new UniversalTripleDES();
        uTripleDes.initialize();
        // inputStream is read here but never closed; the caller keeps ownership, as main does with
        // fis.
        uTripleDes.store(inputStream, outFile);
    }


    /**
     * Main method for binary file encryption/decryption.
     *
     * @param args
     */
    public static void main(String[] args) throws Exception
    {
        // Declared outside the try so that finally can close it; it stays null for every mode
        // except ENCRYPT_FILE.
        FileInputStream fis = null;

        try
        {
            ConsoleUtil.Operation mode = ConsoleUtil.parseArguments(SUPPORTED_MODES, args);

            switch(mode.mode)
            {
                case ENCRYPT_FILE:
                    // Only this mode opens a stream in main, because encrypt takes a stream rather
                    // than a file name.
                    fis = new FileInputStream(new File(mode.inFile));
                    encrypt(fis, mode.outFile);
                    break;

                case ENCRYPT_PROPERTIES:
                    encryptFile(mode.inFile, mode.outFile);
                    break;

                case DECRYPT_FILE:
                    decryptFile(mode.inFile, mode.outFile);
                    break;

                case DECRYPT_PROPERTIES:
                    decrypt(mode.inFile, mode.outFile);
                    break;

                default:
                    throw new FoundationInvalidArgumentException("Unsupported mode");
            }

            System.out.println(mode);
        }
        catch (Exception e)
        {
            // Usage is printed for parse failures and processing failures alike, and the exception
            // is then rethrown.
            ConsoleUtil.usage(SUPPORTED_MODES, e);
            throw e;
        }
        finally
        {
            // Runs on both success and failure, so the stream opened for ENCRYPT_FILE is released
            // either way.
            ExceptionUtility.close(fis);
        }
    }
}
