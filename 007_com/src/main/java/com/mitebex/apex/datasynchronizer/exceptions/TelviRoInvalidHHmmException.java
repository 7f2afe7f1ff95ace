/*
 * Runtime error for a time value that does not follow the HHmm hour-and-minute pattern. The
 * constructors only forward the message and any wrapped cause to TelviRoRuntimeException.
 */
package com.mitebex.apex.datasynchronizer.exceptions;

import com.mitebex.apex.exceptions.TelviRoRuntimeException;

/**
 * Indicates that a time value is not in the HHmm form.
 */
public class TelviRoInvalidHHmmException extends TelviRoRuntimeException {

	/**
	 * Fixed serial version id, kept for serialized instances.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param msg - message for the exception
	 */
	public TelviRoInvalidHHmmException(String msg) {
		super(msg);
	}

	/**
	 * Constructor
	 * @param msg - message for the exception
	 * @param wrappedException - exception to be wrapped
	 */
	public TelviRoInvalidHHmmException(String msg, Throwable wrappedException) {
		super(msg, wrappedException);
	}
}
