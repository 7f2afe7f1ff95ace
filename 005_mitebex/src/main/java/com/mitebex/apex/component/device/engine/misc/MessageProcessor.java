/*
 * Declares only shared string constants, with no methods: email and GSM key names whose values
 * repeat their own names, and percent-delimited token strings.
 */
package com.mitebex.apex.component.device.engine.misc;

public interface MessageProcessor
{
	/**
	 * Each key's value is exactly its constant name, so the constant and its literal text are
	 * interchangeable.
	 */
	public static final String DEFAULT_EMAIL_NOTIFICATION_MESSAGE = "DEFAULT_EMAIL_NOTIFICATION_MESSAGE";
	public static final String DEFAULT_EMAIL_RESPONSE_KEY = "DEFAULT_EMAIL_RESPONSE_KEY";
	public static final String DEFAULT_EMAIL_DEFAULT_MESSAGE = "DEFAULT_EMAIL_DEFAULT_MESSAGE";
	public static final String DEFAULT_EMAIL_DEFAULT_CHOICE = "DEFAULT_EMAIL_DEFAULT_CHOICE";
	public static final String DEFAULT_EMAIL_RESPONSE_MESSAGE = "DEFAULT_EMAIL_RESPONSE_MESSAGE";

	public static final String DEFAULT_GSM_NOTIFICATION_MESSAGE = "DEFAULT_GSM_NOTIFICATION_MESSAGE";
	public static final String DEFAULT_GSM_DEFAULT_MESSAGE = "DEFAULT_GSM_DEFAULT_MESSAGE";
	public static final String DEFAULT_GSM_DEFAULT_CHOICE = "DEFAULT_GSM_DEFAULT_CHOICE";

	public static final String NOTIFICATION_KEY_TOKEN = "%notification key%";
	
	/**
	 * Unlike the other tokens, this one joins its words with an underscore rather than a space.
	 */
	public static final String CALL_BACK_KEY_TOKEN = "%callback_number%";
	
	public static final String RESPONSE_KEY_TOKEN = "%response key%";
	public static final String RESPONSE_CHOICES_TOKEN = "%response choices%";
}
