/*
 * TelviRoCompanyException subclass for requests without a company; its four constructors pass the
 * message and cause unchanged to the superclass.
 */
package com.mitebex.apex.exceptions;

/**
 * Thrown when a request names no company (organization).
 */
public class TelviRoCompanyNotSpecifiedException extends TelviRoCompanyException {

	/**
	 * Fixes the Java serialization version.
	 */
	private static final long serialVersionUID = -2204754869879770625L;

	public TelviRoCompanyNotSpecifiedException() {
		super();
	}

	public TelviRoCompanyNotSpecifiedException(String message) {
		super(message);
	}

	public TelviRoCompanyNotSpecifiedException(Throwable cause) {
		super(cause);
	}

	public TelviRoCompanyNotSpecifiedException(String message, Throwable cause) {
		super(message, cause);
	}
}
