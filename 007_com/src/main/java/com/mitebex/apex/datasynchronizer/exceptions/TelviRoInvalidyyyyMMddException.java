/*
 * Runtime error for a date value that does not follow the yyyyMMdd year, month and day pattern.
 * The constructors only forward the message and any wrapped cause to TelviRoRuntimeException.
 */
package com.mitebex.apex.datasynchronizer.exceptions;

import com.mitebex.apex.exceptions.TelviRoRuntimeException;

/**
 * Indicates that a date value is not in the yyyyMMdd form.
 */
public class TelviRoInvalidyyyyMMddException extends TelviRoRuntimeException {

	/**
	 * Fixed serial version id, kept for serialized instances.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param msg - message for the exception
	 */
	public TelviRoInvalidyyyyMMddException(String msg) {
		super(msg);
	}

	/**
	 * Constructor
	 * @param msg - message for the exception
	 * @param wrappedException - exception to be wrapped
	 */
	public TelviRoInvalidyyyyMMddException(String msg, Throwable wrappedException) {
		super(msg, wrappedException);
	}
}
