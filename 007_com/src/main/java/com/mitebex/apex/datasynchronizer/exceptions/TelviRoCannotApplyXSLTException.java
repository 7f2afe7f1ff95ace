/*
 * Runtime error for a configuration that the synchronizer stylesheet cannot transform. Both
 * constructors pass their arguments to TelviRoRuntimeException: the message alone, or the message
 * with the wrapped cause.
 */
package com.mitebex.apex.datasynchronizer.exceptions;

import com.mitebex.apex.exceptions.TelviRoRuntimeException;

/**
 * Indicates that the configuration could not be transformed by the synchronizer stylesheet.
 */
public class TelviRoCannotApplyXSLTException extends TelviRoRuntimeException {

	/**
	 * Fixed serial version id, kept for serialized instances.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param msg - message for the exception
	 */
	public TelviRoCannotApplyXSLTException(String msg) {
		super(msg);
	}

	/**
	 * Constructor
	 * @param msg - message for the exception
	 * @param wrappedException - exception to be wrapped
	 */
	public TelviRoCannotApplyXSLTException(String msg, Throwable wrappedException) {
		super(msg, wrappedException);
	}
}
