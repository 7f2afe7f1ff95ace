package com.mitebex.apex.exceptions;

/**
 * Thrown when a company (organization) is not in a state that allows the request, e.g. it is
 * terminated or in maintenance.
 */
public class TelviRoCompanyInvalidStateException extends TelviRoCompanyException {

	private static final long serialVersionUID = -2223396981386249472L;

	public TelviRoCompanyInvalidStateException() {
		super();
	}

	public TelviRoCompanyInvalidStateException(String message) {
		super(message);
	}

	public TelviRoCompanyInvalidStateException(Throwable cause) {
		super(cause);
	}

	public TelviRoCompanyInvalidStateException(String message, Throwable cause) {
		super(message, cause);
	}
}
