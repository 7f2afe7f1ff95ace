/*
 * Raised by AES.loadProperties when a value fails Base64 decoding or its HMAC check; it carries
 * only a message.
 */
package com.mitebex.foundation.security;

/**
 * Thrown when encrypted data fails its HMAC check: it was altered, or it was not
 * encrypted with this key and format.
 */
public class TamperedOrInvalidException extends SymmetricCipherException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail message
     */
    public TamperedOrInvalidException(String message)
    {
        super(message);
    }
}
