/*
 * TelviRoRuntimeException subclass for failed logins; its four constructors pass the message and
 * cause unchanged to the superclass.
 */
package com.mitebex.apex.exceptions;

/**
 * Thrown when credentials given for a login are wrong.
 */
public class TelviRoBadCredentialsException extends TelviRoRuntimeException {

	/**
	 * Fixes the version used for Java serialization.
	 */
	private static final long serialVersionUID = -4526594540152186754L;

	public TelviRoBadCredentialsException() {
		super();
	}

	public TelviRoBadCredentialsException(String message) {
		super(message);
	}

	public TelviRoBadCredentialsException(Throwable cause) {
		super(cause);
	}

	public TelviRoBadCredentialsException(String message, Throwable cause) {
		super(message, cause);
	}
}
