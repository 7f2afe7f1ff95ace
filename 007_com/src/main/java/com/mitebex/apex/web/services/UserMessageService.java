/*
 * Declares the lookup of localized user message text for a message type, with parameters filled
 * in.
 */
package com.mitebex.apex.web.services;

import com.mitebex.apex.web.messages.UserMessageType;

import java.util.Locale;

/**
 * Gives the localized text of a user (information) message, with its parameters filled in.
 */
public interface UserMessageService {

	String getMessage(Locale locale, UserMessageType type, Object... params);
}
