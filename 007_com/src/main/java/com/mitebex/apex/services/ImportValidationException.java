/*
 * Unchecked exception for failed import validation, carrying a default message and a property name
 * that both go to InternationalizedRuntimeException.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.services.properties.client.InternationalizedRuntimeException;

/**
 * General exception for use with import validation operations.
 *
 */
public class ImportValidationException extends InternationalizedRuntimeException
{
    public ImportValidationException(String defaultMsg, String propName)
    {
        super(defaultMsg, propName);
    }

    /**
     * Also keeps the underlying cause.
     */
    public ImportValidationException(String defaultMsg, String propName, Throwable cause)
    {
        super(defaultMsg, propName, cause);
    }
}
