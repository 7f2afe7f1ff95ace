package com.mitebex.apex.exceptions;

public class TelviRoNonUniqueException extends TelviRoRuntimeException {

	private static final long serialVersionUID = -597114933348024868L;

	public TelviRoNonUniqueException(String message) {
		super(message);
	}

	public TelviRoNonUniqueException(Throwable cause) {
		super(cause);
	}

	public TelviRoNonUniqueException(String message, Throwable cause) {
		super(message, cause);
	}

	@Override
	public String getMessage() {
		return super.getRawMessage();
	}
}
