/*
 * Runtime error for a staged row that points at an object which cannot be found. The constructors
 * pass the message and an optional cause on to TelviRoRuntimeException.
 */
package com.mitebex.apex.datasynchronizer.exceptions;

import com.mitebex.apex.exceptions.TelviRoRuntimeException;

/**
 * Indicates that an object a staged row refers to cannot be found.
 */
public class TelviRoMissingReferenceException extends TelviRoRuntimeException {

	/**
	 * Fixed serial version id, kept for serialized instances.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param msg - message for the exception
	 */
	public TelviRoMissingReferenceException(String msg) {
		super(msg);
	}

	/**
	 * Constructor
	 * @param msg - message for the exception
	 * @param wrappedException - exception to be wrapped
	 */
	public TelviRoMissingReferenceException(String msg, Throwable wrappedException) {
		super(msg, wrappedException);
	}
}
