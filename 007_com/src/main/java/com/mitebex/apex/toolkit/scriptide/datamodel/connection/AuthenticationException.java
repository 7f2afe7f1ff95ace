/*
 * Unchecked, so callers of the connection are not forced to catch it; the message is optional.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.connection;

/**
 * Thrown when the script web service refuses the connection's user name or password.
 */
public class AuthenticationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public AuthenticationException() {
		super();
	}

	public AuthenticationException(String message) {
		super(message);
	}
}
