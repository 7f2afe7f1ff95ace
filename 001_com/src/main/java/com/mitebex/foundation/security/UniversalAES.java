/*
 * Command-line and static helpers that encrypt or decrypt whole files or Properties files with
 * AES. Each call builds a new AES instance, so no key or cipher state is kept between calls. main
 * parses the arguments into an operation and sends it to one of four helpers. The file helpers
 * stream bytes through AES.store or AES.load, while the properties helpers go through
 * loadProperties and storeProperties. Decrypted data comes back as an AESHMACInputStream whose
 * isValid result is read only after the stream has been drained, which is why decryptFile and
 * hasValidHash both read to the end first.
 */
package com.mitebex.foundation.security;

import com.mitebex.foundation.exceptions.FoundationInvalidArgumentException;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * Class for creating and using a universal local key based AES cipher.  The
 * Universal AES is a convenience class that is provided to allow password 
 * encryption to occur before the security database has been initialized.
 * 
 * This version of AES does not use digital signatures.
 */
public class UniversalAES extends AES
{
    /**
     * Mode words accepted on the command line; main passes the same array to
     * ConsoleUtil.parseArguments and to ConsoleUtil.usage, so the parsed and the printed choices
     * always match.
     */
    private static final String[] SUPPORTED_MODES = {"encrypt", "decrypt"};

    /**
     * Creates a UniversalAES object.
     *
     * @throws SymmetricCipherException if it failed to create cipher
     */
    public UniversalAES() throws SymmetricCipherException
    {
        super();
    }


    /**
     * Decrypts the property file using AES encryption.  This method will
     * read the input file and decrypt all the values (excluding keys and
     * comments).  It will then write the output file.
     *
     * @param inFile name of file to read
     * @param outFile name of file to write
     */
    protected static void decryptPropertiesFile(String inFile, String outFile) throws Exception
    {
        // A plain AES instance does the work, not a UniversalAES, and it is discarded when the
        // method returns.
        AES aes = new AES();

        Properties p = aes.loadProperties(inFile);

        try (OutputStream out = aes.getFileOutputStream(outFile))
        {
            // Passing null as the comment still leaves the timestamp header that Properties.store
            // always writes.
            p.store(out, null);
        }
    }


    /**
     * Decrypts the file using AES encryption
     * 
     * @param inFile name of file to read
     * @param outFile name of file to write
     */
    public static void decryptFile(String inFile, String outFile) throws Exception
    {
        AES aes = new AES();

        try (AESHMACInputStream inputStream = aes.load(inFile)) // warning: unchecked if invalid signature
        {
            // The whole plaintext is held in memory first, so nothing reaches outFile when the
            // check below fails; a large file therefore needs heap equal to its decrypted size.
            ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
            IOUtils.copy(inputStream, decrypted);
            // isValid is consulted only after IOUtils.copy has reached the end of the stream,
            // because the check covers the full content.
            if (!inputStream.isValid())
            {
                throw new TamperedOrInvalidException(
                    "The encrypted file appears to use an encryption algorithm that has since been updated. " +
                    "Run the APSecureClient utility using the 'migrate' option to re-encrypt this file using " +
                    "the updated algorithm.");
            }
            // Opening the output only after validation means an existing outFile is truncated only
            // once the content has passed.
            try (FileOutputStream outputStream = new FileOutputStream(outFile))
            {
                decrypted.writeTo(outputStream);
            }
        }
    }

    /**
     * Returns the stream open and unread; the caller owns it, must close it, and must read it to
     * the end before asking isValid, as hasValidHash does.
     */
    public static AESHMACInputStream getDecryptedInputStream(String inFile) throws SymmetricCipherException
    {
        AES aes = new AES();
        AESHMACInputStream supplier = aes.load(inFile);
        return supplier;
    }

    
    /**
     * Performs validation of the hash by reading the contents of the file.
     * @param inFile encrypted input file
     * @return true if the hash is valid, false otherwise
     * @throws SymmetricCipherException 
     */
    public static boolean hasValidHash(String inFile) throws SymmetricCipherException
    {
        AESHMACInputStream is = UniversalAES.getDecryptedInputStream(inFile);
        // Try-with-resources on an existing variable closes is when the loop ends, yet keeps it in
        // scope for the isValid call after the block.
        try (is)
        {
            // must read the full contents of the stream to verify the signature
            final byte[] buffer = new byte[1000];
            int bytesRead;
            do
            {
                // The bytes read are discarded; -1 marks end of stream, and a return of 0 simply
                // loops again.
                bytesRead = is.read(buffer);
            } while (bytesRead > -1);
        }
        catch (IOException ex)
        {
            // Read or close failures are wrapped so callers only need to handle
            // SymmetricCipherException.
            throw new SymmetricCipherException(ex);
        }
        return is.isValid();
    }

    /**
     * Encrypts the property file using AES encryption.  This method will
     * read the input file and encrypt all the values (excluding keys and
     * comments).  It will then write the output file.
     *
     * @param inFile name of file to read
     * @param outFile name of file to write
     */
    protected static void encryptPropertiesFile(String inFile, String outFile) throws Exception
    {
        AES aes = new AES();
        Properties p = new Properties();

        try (InputStream is = aes.getFileInputStream(inFile))
        {
            p.load(is);

            // storeProperties runs while the input stream is still open and writes the encrypted
            // values to outFile using the same aes instance.
            aes.storeProperties(p, outFile);
        }
    }


    /**
     * Encrypts the file using AES encryption
     *
     * @param inFile name of file to read
     * @param outFile name of file to write
     */
    public static void encryptFile(String inFile, String outFile) throws Exception
    {
        AES aes = new AES();
        try (InputStream is = aes.getFileInputStream(inFile))
        {
            // store consumes is and writes the encrypted form to outFile; the try then closes the
            // input.
            aes.store(is, outFile);
        }
    }


    /**
     * Main method for binary or properties file encryption.
     * @param args
     */
    public static void main(String[] args) throws Exception
    {
        try
        {
            // parseArguments turns args into an Operation holding the mode and the input and
            // output file names.
            ConsoleUtil.Operation mode = ConsoleUtil.parseArguments(SUPPORTED_MODES, args);

            switch(mode.mode)
            {
                case ENCRYPT_FILE:
                    encryptFile(mode.inFile, mode.outFile);
                    break;

                case ENCRYPT_PROPERTIES:
                    encryptPropertiesFile(mode.inFile, mode.outFile);
                    break;

                case DECRYPT_FILE:
                    decryptFile(mode.inFile, mode.outFile);
                    break;

                case DECRYPT_PROPERTIES:
                    decryptPropertiesFile(mode.inFile, mode.outFile);
                    break;

                default:
                    throw new FoundationInvalidArgumentException("Unsupported mode");
            }

            // The operation is printed only after the chosen helper has returned without error.
            System.out.println(mode);
        }
        catch (Exception e)
        {
            // Any failure, whether from parsing or from a helper, prints usage and is rethrown, so
            // the caller still sees the exception.
            ConsoleUtil.usage(SUPPORTED_MODES, e);
            throw e;
        }
    }
}
