/*
 * A ModelDataException subclass that adds no state; its four constructors mirror the parent's and
 * pass the detail and cause through unchanged, so callers can catch this case apart from other
 * model data errors.
 */
package com.mitebex.apex.model.exceptions;

/**
 * Thrown when model data could not be saved or updated.
 */
public class ModelDataCouldNotSaveOrUpdateException extends ModelDataException {

	private static final long serialVersionUID = -2315406372614739123L;

	public ModelDataCouldNotSaveOrUpdateException() {
		super();
	}

	public ModelDataCouldNotSaveOrUpdateException(String detail) {
		super(detail);
	}

	public ModelDataCouldNotSaveOrUpdateException(Throwable e) {
		super(e);
	}

	public ModelDataCouldNotSaveOrUpdateException(String s, Throwable e) {
		super(s, e);
	}
}
