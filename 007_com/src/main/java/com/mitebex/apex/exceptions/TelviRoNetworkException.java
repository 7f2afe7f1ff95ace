/*
 * TelviRoRuntimeException subclass for failed network operations; the constructors forward the
 * message and cause unchanged.
 */
package com.mitebex.apex.exceptions;

/**
 * Thrown when a network operation fails.
 */
public class TelviRoNetworkException extends TelviRoRuntimeException {

	/**
	 * Serialization version of this class.
	 */
	private static final long serialVersionUID = -4486059036922935723L;

	public TelviRoNetworkException() {
		super();
	}

	public TelviRoNetworkException(String message) {
		super(message);
	}

	public TelviRoNetworkException(Throwable cause) {
		super(cause);
	}

	public TelviRoNetworkException(String message, Throwable cause) {
		super(message, cause);
	}
}
