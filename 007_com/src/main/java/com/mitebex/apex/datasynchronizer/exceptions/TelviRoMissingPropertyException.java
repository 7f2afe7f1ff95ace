/*
 * Runtime error raised when a required configuration or model property is absent. Both
 * constructors forward the message, and the wrapped cause when there is one, to
 * TelviRoRuntimeException.
 */
package com.mitebex.apex.datasynchronizer.exceptions;

import com.mitebex.apex.exceptions.TelviRoRuntimeException;

/**
 * Indicates that a required property (of the configuration or of a model object) is missing.
 */
public class TelviRoMissingPropertyException extends TelviRoRuntimeException {

	/**
	 * Fixed serial version id.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param msg - message for the exception
	 */
	public TelviRoMissingPropertyException(String msg) {
		super(msg);
	}

	/**
	 * Constructor
	 * @param msg - message for the exception
	 * @param wrappedException - exception to be wrapped
	 */
	public TelviRoMissingPropertyException(String msg, Throwable wrappedException) {
		super(msg, wrappedException);
	}
}
