/*
 * Checked exception that hands its user-facing text to an InternationalizedMessage built from a
 * key and the exception itself. Each accessor falls back to the plain Exception behaviour when no
 * such message exists, which happens only after the protected no-argument constructor.
 */
package com.mitebex.apex.exceptions;

import com.mitebex.apex.services.properties.client.InternationalizedException;
import com.mitebex.apex.services.properties.client.InternationalizedMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The checked counterpart of
 * {@link com.mitebex.apex.services.properties.client.InternationalizedRuntimeException}: it
 * carries the key of the message shown to the user besides the technical message, and the
 * parameters that message is filled with.
 */
public class InternationalizedCheckedException extends Exception implements InternationalizedException {

	private static final long serialVersionUID = -842605992899978265L;

	private InternationalizedMessage i15dMessage = null;

	/**
	 * Only for subclasses that must be constructible without arguments (serialization); the
	 * other constructors take a key, so that the key is traceable.
	 */
	protected InternationalizedCheckedException() {
	}

	public InternationalizedCheckedException(String key, String technicalMessage) {
		super(technicalMessage);
		i15dMessage = new InternationalizedMessage(key, this);
	}

	public InternationalizedCheckedException(String key, String technicalMessage, Throwable cause) {
		super(technicalMessage, cause);
		i15dMessage = new InternationalizedMessage(key, this);
	}

	@Override
	public String getLocalizedMessage() {
		// With no message object, the standard Throwable localized message is used, and by default
		// that is getMessage.
		return i15dMessage == null ? super.getLocalizedMessage() : i15dMessage.getLocalizedMessage();
	}

	@Override
	public String getTechinicalMessage() {
		return i15dMessage == null ? getMessage() : i15dMessage.getTechinicalMessage();
	}

	@Override
	public String getUserMessageKey() {
		// Null only when the exception was built without a key.
		return i15dMessage == null ? null : i15dMessage.getUserMessageKey();
	}

	@Override
	public void setLocalizedMessage(String localizedMsg) {
		// Without a message object the localized text is dropped, so getLocalizedMessage keeps
		// returning the plain message.
		if (i15dMessage != null) {
			i15dMessage.setLocalizedMessage(localizedMsg);
		}
	}

	/**
	 * The parameters of the user message, in order. This base has none.
	 */
	public List<String> getMessageParameters() {
		// A fresh list on each call, so callers may change it without affecting the exception.
		return new ArrayList<String>();
	}
}
