package com.mitebex.apex.exceptions;

public class TelviRoNonUniqueException extends TelviRoRuntimeException {

	private static final long serialVersionUID = -597114933348024868L;

	private String fieldName;
	private String value;

	public TelviRoNonUniqueException(String message) {
		super(message);
	}

	public TelviRoNonUniqueException(Throwable cause) {
		super(cause);
	}

	public TelviRoNonUniqueException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param fieldName the field whose value is taken already
	 * @param value the value that is not unique
	 */
	public TelviRoNonUniqueException(String fieldName, String value, String message) {
		super(message);
		this.fieldName = fieldName;
		this.value = value;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String getMessage() {
		return super.getRawMessage();
	}
}
