/*
 * Runtime error raised when a company has no synchronization tables configured. The constructors
 * pass the message, and an optional wrapped cause, to TelviRoRuntimeException.
 */
package com.mitebex.apex.datasynchronizer.exceptions;

import com.mitebex.apex.exceptions.TelviRoRuntimeException;

/**
 * Indicates that no synchronization tables are configured for a company.
 */
public class TelviRoNoTablesSpecifiedException extends TelviRoRuntimeException {

	/**
	 * Fixed serial version id.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param msg - message for the exception
	 */
	public TelviRoNoTablesSpecifiedException(String msg) {
		super(msg);
	}

	/**
	 * Constructor
	 * @param msg - message for the exception
	 * @param wrappedException - exception to be wrapped
	 */
	public TelviRoNoTablesSpecifiedException(String msg, Throwable wrappedException) {
		super(msg, wrappedException);
	}
}
