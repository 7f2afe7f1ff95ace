/*
 * TelviRoCompanyException subclass for a company name that matches no organization; the four
 * constructors pass the message and cause unchanged.
 */
package com.mitebex.apex.exceptions;

/**
 * Thrown when a request names a company (organization) that does not exist.
 */
public class TelviRoCompanyUnrecognizedException extends TelviRoCompanyException {

	/**
	 * Fixes this class's version for Java serialization.
	 */
	private static final long serialVersionUID = -2790272987986766756L;

	public TelviRoCompanyUnrecognizedException() {
		super();
	}

	public TelviRoCompanyUnrecognizedException(String message) {
		super(message);
	}

	public TelviRoCompanyUnrecognizedException(Throwable cause) {
		super(cause);
	}

	public TelviRoCompanyUnrecognizedException(String message, Throwable cause) {
		super(message, cause);
	}
}
