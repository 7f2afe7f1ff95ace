/*
 * Message templates for integration-service calls, service IDs and incoming message checks, each
 * filled in through java.text.MessageFormat.
 */
package com.mitebex.apex.services.apia;

import java.text.MessageFormat;

/**
 * Implements the foundation logging interface, whose no-argument getLogMessage returns the raw
 * template.
 */
public enum LogMessages
implements com.mitebex.foundation.log.LogMessages
{
	NO_COMPANY_NAME("The message must contain a company_name token whose value is a non-empty string after trimming " +
			"leading/trailing whitespace."),
	UNRECOGNIZED_MESSAGE_TYPE("The message specified a method {0} and subclass {1}, which is unrecognized."),
	EVENT_CREATED("Event: {0} created. XML Data: {1}"),
	NO_EVENT_ID("The message must contain an event_id token whose value is a positive integer."),
	CANNOT_CONVERT_EVENT_ID("The event ID {0} could not be converted into an integer."),
	INVALID_EVENT_ID("The event ID {0} is invalid.  Event IDs must be positive integers."),
	NO_INCIDENT_ID("The message must contain an incident_id token whose value is a non-empty string after trimming " +
			"leading/trailing whitespace."),
	NO_DESTINATION("External Service Request response messages must contain a destination token whose value is a " +
			"non-empty string after trimming leading/trailing whitespace."),
	GENERAL_ERROR("Could not process message."),
	MALFORMED_APXML("Malformed APXML message."),
	EMPTY_DOMAIN("The event domain must be a non-empty string after trimming leading/trailing whitespace."),
	EMPTY_NAME("The Integration Service name must be a non-empty string after trimming leading/trailing whitespace."),
	DOMAIN_HAS_DELIM("The event domain {0} contains the character {1}, which is not allowed."),
	NAME_HAS_DELIM("The Integration Service name {0} contains the character {1}, which is not allowed."),
	/**
	 * {1} receives the delimiter character from ServiceUtil, so the text shows the expected form
	 * with the real separator.
	 */
	MALFORMED_SERVICE_ID("The Integration Service ID {0} is not well-formed; it must be of the form " +
			"<domain>{1}<name> where <domain> and <name> are non-empty strings after trimming leading/trailing " +
			"whitespace."),
	EMPTY_CLIENT_ID("The agent client ID must be a non-empty string after trimming leading/trailing whitespace."),
	UNRECOGNIZED_SERVICE("There is no Integration Service {0} configured in TelviRo."),
	NO_ACTIVE_SERVICE("There is no active provider of Integration Service {0}."),
	/**
	 * {1} receives the list of failure strings, which prints in List.toString form, such as [a,
	 * b].
	 */
	ALL_ACTIVE_SERVICES_FAILED("All eligible providers of Integration Service {0} failed with the following exceptions: {1}");

	/**
	 * Set once from the constructor and not changed afterwards.
	 */
	private String	logMessage;

	private LogMessages(String logMessage)
	{
		setLogMessage(logMessage);
	}

	/**
	 * Returns the pattern with placeholders such as {0} left in place; use the varargs overload to
	 * fill them.
	 */
	@Override
	public String getLogMessage()
	{
		return logMessage;
	}

	/**
	 * Argument i replaces {i}; extra arguments are ignored, and a missing one leaves its
	 * placeholder text in the output. Non-numeric objects are rendered with toString, while Number
	 * arguments get locale formatting, so 12345 becomes 12,345 in an English locale.
	 */
	public String getLogMessage(Object...params)
	{
		return MessageFormat.format(logMessage, params);
	}

	private void setLogMessage(String logMessage)
	{
		this.logMessage = logMessage;
	}
}
