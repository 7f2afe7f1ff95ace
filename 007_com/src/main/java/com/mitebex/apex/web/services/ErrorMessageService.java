/*
 * A single lookup: the locale and ErrorMessageType select the text, and the varargs supply its
 * parameters.
 */
package com.mitebex.apex.web.services;

import com.mitebex.apex.web.messages.ErrorMessageType;

import java.util.Locale;

/**
 * Gives the localized text of an error message, with its parameters filled in.
 */
public interface ErrorMessageService {

	String getMessage(Locale locale, ErrorMessageType type, Object... params);
}
