/*
 * Runtime exception for a lookup that finds nothing; each constructor hands its arguments
 * unchanged to TelviRoRuntimeException and adds no state.
 */
package com.mitebex.apex.exceptions;

public class TelviRoNotFoundException extends TelviRoRuntimeException {

	private static final long serialVersionUID = 3544671776207288112L;

	public TelviRoNotFoundException() {
		super();
	}

	public TelviRoNotFoundException(String message) {
		super(message);
	}

	public TelviRoNotFoundException(Throwable cause) {
		super(cause);
	}

	public TelviRoNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

}
