/*
 * Runtime exception for import validation failures; it passes a user message key, a technical
 * message and an optional cause to its internationalized base class.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.exceptions.InternationalizedRuntimeException;

/**
 * An exception related to import validations
 */
public class ImportValidationException extends InternationalizedRuntimeException
{

	public ImportValidationException(String userMessageKey, String technicalMessage)
	{
		super(userMessageKey, technicalMessage);
	}

	public ImportValidationException(String userMessageKey, String technicalMessage, Throwable cause)
	{
		super(userMessageKey, technicalMessage, cause);
	}
}
