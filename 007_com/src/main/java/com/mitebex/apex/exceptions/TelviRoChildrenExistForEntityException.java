/*
 * TelviRoRuntimeException subclass for a removal that dependent entities block; the four
 * constructors forward the message and cause unchanged and add nothing else.
 */
package com.mitebex.apex.exceptions;

/**
 * Thrown when an entity cannot be removed because other entities still belong to it.
 */
public class TelviRoChildrenExistForEntityException extends TelviRoRuntimeException {

	/**
	 * Version number for Java serialization of this class.
	 */
	private static final long serialVersionUID = 4115450518518327924L;

	public TelviRoChildrenExistForEntityException() {
		super();
	}

	public TelviRoChildrenExistForEntityException(String message) {
		super(message);
	}

	public TelviRoChildrenExistForEntityException(Throwable cause) {
		super(cause);
	}

	public TelviRoChildrenExistForEntityException(String message, Throwable cause) {
		super(message, cause);
	}
}
