/*
 * Base unchecked exception of this package, extending FoundationRuntimeException; its constructors
 * and both message accessors hand straight to the superclass. Subclasses override getMessage,
 * either returning getRawMessage alone or appending their own details to it.
 */
package com.mitebex.apex.exceptions;

import com.mitebex.foundation.exceptions.FoundationRuntimeException;

public class TelviRoRuntimeException extends FoundationRuntimeException {

	private static final long serialVersionUID = 1586675812582194652L;

	/** Left false; read by obfuscated branches of the subclasses. */
	public static boolean flag;

	public TelviRoRuntimeException() {
		super();
	}

	public TelviRoRuntimeException(String message) {
		super(message);
	}

	public TelviRoRuntimeException(Throwable cause) {
		super(cause);
	}

	public TelviRoRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	/* (non-Javadoc)
	 * @see com.mitebex.foundation.exceptions.FoundationRuntimeException#getMessage()
	 */
	@Override
	public String getMessage() {
		return super.getMessage();
	}

	/**
	 * Overridden here so that subclasses can call super.getRawMessage() when they build their own
	 * getMessage.
	 */
	@Override
	public String getRawMessage() {
		return super.getRawMessage();
	}
}
