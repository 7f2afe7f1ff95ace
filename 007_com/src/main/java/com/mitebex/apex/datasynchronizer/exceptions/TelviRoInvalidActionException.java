/*
 * Runtime error for a staging action value that names no known action, as thrown by
 * EnterpriseRowSynchronizer.Action.fromString. The constructors forward the message, and an
 * optional cause, to TelviRoRuntimeException.
 */
package com.mitebex.apex.datasynchronizer.exceptions;

import com.mitebex.apex.exceptions.TelviRoRuntimeException;

/**
 * Indicates that a staged row asks for an action that cannot be carried out.
 */
public class TelviRoInvalidActionException extends TelviRoRuntimeException {

	/**
	 * Fixed serial version id.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param msg - message for the exception
	 */
	public TelviRoInvalidActionException(String msg) {
		super(msg);
	}

	/**
	 * Constructor
	 * @param msg - message for the exception
	 * @param wrappedException - exception to be wrapped
	 */
	public TelviRoInvalidActionException(String msg, Throwable wrappedException) {
		super(msg, wrappedException);
	}
}
