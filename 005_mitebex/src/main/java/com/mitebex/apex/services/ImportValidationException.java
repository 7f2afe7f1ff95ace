/*
 * An exception for failed import validation: each constructor passes a user message key, a
 * technical message and, optionally, a cause straight to its superclass.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.services.properties.client.InternationalizedRuntimeException;

public class ImportValidationException extends InternationalizedRuntimeException {
	public ImportValidationException(String userMessageKey, String technicalMessage) {
		super(userMessageKey, technicalMessage);
	}

	public ImportValidationException(String userMessageKey, String technicalMessage, Throwable cause) {
		super(userMessageKey, technicalMessage, cause);
	}
}
