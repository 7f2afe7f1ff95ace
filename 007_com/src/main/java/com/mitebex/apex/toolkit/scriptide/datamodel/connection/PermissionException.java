/*
 * Unchecked like the other connection failures, so it passes up through calls without a throws
 * clause; the message is optional.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.connection;

/**
 * Thrown when the script web service denies the connection's user the requested operation.
 */
public class PermissionException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public PermissionException() {
		super();
	}

	public PermissionException(String message) {
		super(message);
	}
}
