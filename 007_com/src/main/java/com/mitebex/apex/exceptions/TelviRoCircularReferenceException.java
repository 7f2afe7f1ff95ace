/*
 * TelviRoRuntimeException subclass for reference cycles; its four constructors forward the message
 * and cause to the superclass without change.
 */
package com.mitebex.apex.exceptions;

/**
 * Thrown when following references leads back to an object already seen.
 */
public class TelviRoCircularReferenceException extends TelviRoRuntimeException {

	/**
	 * Fixes the serialization version of this class.
	 */
	private static final long serialVersionUID = -2351136895754939477L;

	public TelviRoCircularReferenceException() {
		super();
	}

	public TelviRoCircularReferenceException(String message) {
		super(message);
	}

	public TelviRoCircularReferenceException(Throwable cause) {
		super(cause);
	}

	public TelviRoCircularReferenceException(String message, Throwable cause) {
		super(message, cause);
	}
}
