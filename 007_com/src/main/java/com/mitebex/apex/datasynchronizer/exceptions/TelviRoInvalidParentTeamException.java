/*
 * Runtime error for a staged row whose parent team cannot be resolved. Its two constructors pass
 * the message, and a wrapped cause when one is given, to TelviRoRuntimeException.
 */
package com.mitebex.apex.datasynchronizer.exceptions;

import com.mitebex.apex.exceptions.TelviRoRuntimeException;

/**
 * Indicates that the team a staged row refers to as its parent cannot be found.
 */
public class TelviRoInvalidParentTeamException extends TelviRoRuntimeException {

	/**
	 * Fixed serial version id.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param msg - message for the exception
	 */
	public TelviRoInvalidParentTeamException(String msg) {
		super(msg);
	}

	/**
	 * Constructor
	 * @param msg - message for the exception
	 * @param wrappedException - exception to be wrapped
	 */
	public TelviRoInvalidParentTeamException(String msg, Throwable wrappedException) {
		super(msg, wrappedException);
	}
}
