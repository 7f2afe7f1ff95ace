package com.mitebex.apex.web.services;

import com.mitebex.apex.web.messages.UserMessageType;

import java.util.Locale;

/**
 * User (information) messages from the resource bundle named by baseName (by default
 * "UserMessages"), keyed by the name of the message type.
 */
public class UserMessageServiceImpl implements UserMessageService {

	private ResourceBundleMessages messages = new ResourceBundleMessages("UserMessages");

	public String getMessage(Locale locale, UserMessageType type, Object... params) {
		return messages.getMessage(locale, type.name(), params);
	}

	public void setBaseName(String baseName) {
		this.messages = new ResourceBundleMessages(baseName);
	}
}
