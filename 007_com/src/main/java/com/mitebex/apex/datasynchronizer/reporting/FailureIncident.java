/*
 * An Incident that also keeps the exception behind a failure, next to the key and details held by
 * the base class.
 */
package com.mitebex.apex.datasynchronizer.reporting;

import java.util.Map;

/**
 * A row, field or table that could not be synchronized.
 */
public class FailureIncident extends Incident {

	/**
	 * May be null, for failures reported without an exception.
	 */
	private final Exception exception;

	public FailureIncident(String externalKey, Map<String, ?> details, Exception exception) {
		super(externalKey, details);
		this.exception = exception;
	}

	/**
	 * @return the exception that made the synchronization fail; may be null
	 */
	public Exception getException() {
		return exception;
	}
}
