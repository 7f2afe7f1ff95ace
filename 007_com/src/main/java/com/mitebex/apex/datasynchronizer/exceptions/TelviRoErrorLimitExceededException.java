package com.mitebex.apex.datasynchronizer.exceptions;

import com.mitebex.apex.exceptions.TelviRoRuntimeException;

/**
 * Indicates that the maximum number of errors has been exceeded.
 * 
 */
public class TelviRoErrorLimitExceededException extends TelviRoRuntimeException {

	private static final long serialVersionUID = -2729369679787496087L;

	/**
	 * Constructor
	 * @see Exception#Exception()
	 */
	private TelviRoErrorLimitExceededException() {
		// Private, like the cause-only constructor below, so code outside this class can only
		// create the exception with a message.
		super();
	}

	/**
	 * Constructor
	 * @param msg - message for the exception
	 * @see Exception#Exception(java.lang.String)
	 */
	public TelviRoErrorLimitExceededException(String msg) {
		super(msg);
	}

	/**
	 * Constructor
	 * @param wrappedException - exception to be wrapped
	 * @see Exception#Exception(java.lang.Throwable)
	 */
	private TelviRoErrorLimitExceededException(Throwable wrappedException) {
		super(wrappedException);
	}

	/**
	 * Constructor
	 * @param msg - message for the exception
	 * @param wrappedException - exception to be wrapped
	 * @see Exception#Exception(java.lang.String, java.lang.Throwable)
	 */
	public TelviRoErrorLimitExceededException(String msg, Throwable wrappedException) {
		// Used when the failure count passes its limit; the failure that tipped it over becomes
		// the cause.
		super(msg, wrappedException);
	}




}
