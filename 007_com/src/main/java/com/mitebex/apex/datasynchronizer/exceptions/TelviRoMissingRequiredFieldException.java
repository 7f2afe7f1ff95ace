/*
 * Runtime error for a staged row whose required field is empty. The constructors pass the message,
 * and a wrapped cause if given, straight to TelviRoRuntimeException.
 */
package com.mitebex.apex.datasynchronizer.exceptions;

import com.mitebex.apex.exceptions.TelviRoRuntimeException;

/**
 * Indicates that a required field of a staged row has no value.
 */
public class TelviRoMissingRequiredFieldException extends TelviRoRuntimeException {

	/**
	 * Fixed serial version id.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param msg - message for the exception
	 */
	public TelviRoMissingRequiredFieldException(String msg) {
		super(msg);
	}

	/**
	 * Constructor
	 * @param msg - message for the exception
	 * @param wrappedException - exception to be wrapped
	 */
	public TelviRoMissingRequiredFieldException(String msg, Throwable wrappedException) {
		super(msg, wrappedException);
	}
}
