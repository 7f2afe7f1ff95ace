/*
 * Exception type that carries only a message, which it passes unchanged to its
 * TelviRoRuntimeException parent.
 */
package com.mitebex.apex.component.node.manager;

import com.mitebex.apex.exceptions.TelviRoRuntimeException;

public class InvalidApxmlMessageException extends
		TelviRoRuntimeException {

	private static final long serialVersionUID = 3258131349545432115L;

	public InvalidApxmlMessageException(String message) {
		super(message);
	}

}
