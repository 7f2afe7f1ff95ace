/*
 * Answers user message lookups from one "UserMessages" bundle.
 */
package com.mitebex.apex.web.services;

import com.mitebex.apex.web.messages.UserMessageType;

import java.util.Locale;

/**
 * User (information) messages from the resource bundle "UserMessages", keyed by the name of the
 * message type.
 */
public class UserMessageServiceImpl implements UserMessageService {

	/**
	 * The bundle wrapper is built once per instance and reused for every lookup.
	 */
	private final ResourceBundleMessages messages = new ResourceBundleMessages("UserMessages");

	public String getMessage(Locale locale, UserMessageType type, Object... params) {
		// A null type throws NullPointerException here, before the bundle is consulted.
		return messages.getMessage(locale, type.name(), params);
	}
}
