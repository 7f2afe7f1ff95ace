/*
 * Unchecked exception for rejecting a model object during synchronization. Both constructors pass
 * straight to TelviRoRuntimeException; one also takes a cause.
 */
package com.mitebex.apex.datasynchronizer.exceptions;

import com.mitebex.apex.exceptions.TelviRoRuntimeException;

/**
 * Indicates that a model object of the wrong kind or shape was received for synchronization.
 */
public class TelviRoBadModelObjectException extends TelviRoRuntimeException {

	/**
	 * Fixed serialization version id. Changing it makes previously serialized forms of this
	 * exception unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param msg - message for the exception
	 */
	public TelviRoBadModelObjectException(String msg) {
		super(msg);
	}

	/**
	 * Constructor
	 * @param msg - message for the exception
	 * @param wrappedException - exception to be wrapped
	 */
	public TelviRoBadModelObjectException(String msg, Throwable wrappedException) {
		super(msg, wrappedException);
	}
}
