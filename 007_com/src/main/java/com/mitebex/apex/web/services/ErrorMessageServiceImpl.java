/*
 * Delegates to one ResourceBundleMessages held per instance and uses the type's enum constant name
 * as the key, so renaming a constant changes which bundle entry is read.
 */
package com.mitebex.apex.web.services;

import com.mitebex.apex.web.messages.ErrorMessageType;

import java.util.Locale;

/**
 * Error messages from the resource bundle "ErrorMessages", keyed by the name of the message type.
 */
public class ErrorMessageServiceImpl implements ErrorMessageService {

	private final ResourceBundleMessages messages = new ResourceBundleMessages("ErrorMessages");

	public String getMessage(Locale locale, ErrorMessageType type, Object... params) {
		return messages.getMessage(locale, type.name(), params);
	}
}
