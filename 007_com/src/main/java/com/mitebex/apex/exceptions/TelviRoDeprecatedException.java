/*
 * TelviRoRuntimeException subclass for deprecated calls; the four constructors forward the message
 * and cause unchanged.
 */
package com.mitebex.apex.exceptions;

/**
 * Thrown when a deprecated operation is called.
 */
public class TelviRoDeprecatedException extends TelviRoRuntimeException {

	/**
	 * Serialization version of this class.
	 */
	private static final long serialVersionUID = 488732794511565893L;

	public TelviRoDeprecatedException() {
		super();
	}

	public TelviRoDeprecatedException(String message) {
		super(message);
	}

	public TelviRoDeprecatedException(Throwable cause) {
		super(cause);
	}

	public TelviRoDeprecatedException(String message, Throwable cause) {
		super(message, cause);
	}
}
