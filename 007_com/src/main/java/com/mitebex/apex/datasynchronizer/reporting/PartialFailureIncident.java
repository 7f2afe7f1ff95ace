/*
 * Records a row problem that did not stop synchronization, holding either a plain description or
 * the exception behind it, while the external key and details go to Incident.
 */
package com.mitebex.apex.datasynchronizer.reporting;

import java.util.Map;

/**
 * A row that was synchronized with a non-fatal problem, for example an entry of a list field that
 * could not be found.
 */
public class PartialFailureIncident extends Incident {

	private final String description;
	private final Exception exception;

	public PartialFailureIncident(String externalKey, Map<String, ?> details, String description) {
		super(externalKey, details);
		this.description = description;
		this.exception = null;
	}

	public PartialFailureIncident(String externalKey, Map<String, ?> details, Exception exception) {
		super(externalKey, details);
		// The description is taken from the exception's message, so a null exception or one
		// without a message leaves it null, and getDescription then returns an empty string.
		this.description = exception == null ? null : exception.getMessage();
		this.exception = exception;
	}

	/**
	 * @return the exception behind the problem; null when only a description was given
	 */
	public Exception getException() {
		return exception;
	}

	/**
	 * @return the description of the problem; "" when there is none
	 */
	public String getDescription() {
		return description == null ? "" : description;
	}
}
