/*
 * Runtime exception that carries the name of a predicate that could not be found, and folds that
 * name into the text that getMessage returns.
 */
package com.mitebex.apex.exceptions;

public class TelviRoPredicateNotFoundException extends
		TelviRoRuntimeException {

	private static final long serialVersionUID = 3258125856181204025L;

	private static final String PREDICATE_MESSAGE_PART = "";

	private String predicateName = "";
	
	public TelviRoPredicateNotFoundException() {
		super();
	}

	public TelviRoPredicateNotFoundException(String message) {
		super(message);
	}

	public TelviRoPredicateNotFoundException(String message, String predicateName) {
		super(message);
		setPredicateName(predicateName);
	}

	public TelviRoPredicateNotFoundException(Throwable cause) {
		super(cause);
	}

	public TelviRoPredicateNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public String getPredicateName() {
		return predicateName;
	}

	public void setPredicateName(String predicateName) {
		this.predicateName = predicateName;
	}
	
	/**
	 * Builds the message from the raw message, then the fixed message part, then the predicate
	 * name; constructors that take no name leave the field at its initial value.
	 */
	@Override
	public String getMessage() {
		return super.getRawMessage() + 
			PREDICATE_MESSAGE_PART +
			getPredicateName();
	}

}
