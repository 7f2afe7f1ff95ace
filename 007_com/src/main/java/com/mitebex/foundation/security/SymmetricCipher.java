package com.mitebex.foundation.security;

import java.util.Properties;

/**
 * A cipher with one secret key, used to keep passwords and configuration values encrypted.
 * Encrypted values are Base64 text.
 */
public interface SymmetricCipher {

    /**
     * @return the value encrypted and Base64 encoded
     */
    String encrypt(String data) throws SymmetricCipherException;

    /**
     * @param base64EncryptedData a value made by {@link #encrypt(String)}
     * @return the clear text
     */
    String decrypt(String base64EncryptedData) throws SymmetricCipherException;

    /**
     * Writes the properties to the file with every value encrypted (keys stay clear).
     */
    void storeProperties(Properties properties, String fileName) throws SymmetricCipherException;

    /**
     * Reads a file written by {@link #storeProperties(Properties, String)} and decrypts its values.
     */
    Properties loadProperties(String fileName) throws SymmetricCipherException;
}
