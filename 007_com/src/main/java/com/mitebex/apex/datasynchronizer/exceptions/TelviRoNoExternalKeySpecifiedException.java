/*
 * Runtime error raised when neither the configuration nor the row supplies the external key, or
 * the owner key, that a row needs. The constructors forward the message and an optional cause to
 * TelviRoRuntimeException.
 */
package com.mitebex.apex.datasynchronizer.exceptions;

import com.mitebex.apex.exceptions.TelviRoRuntimeException;

/**
 * Indicates that no external key (or owner key) field is configured or given for a row.
 */
public class TelviRoNoExternalKeySpecifiedException extends TelviRoRuntimeException {

	/**
	 * Fixed serial version id.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param msg - message for the exception
	 */
	public TelviRoNoExternalKeySpecifiedException(String msg) {
		super(msg);
	}

	/**
	 * Constructor
	 * @param msg - message for the exception
	 * @param wrappedException - exception to be wrapped
	 */
	public TelviRoNoExternalKeySpecifiedException(String msg, Throwable wrappedException) {
		super(msg, wrappedException);
	}
}
