/*
 * Runtime exception for a predicate looked up by a name that is not found. The name is set by the
 * two-argument constructor or the setter, and getMessage appends it to the raw message.
 */
package com.mitebex.apex.exceptions;

/**
 * @see TelviRoRuntimeException
 * The TelviRoPredicateNotFoundException is thrown when a predicate boolean
 * is called with a name that is not found.
 *
 */
public class TelviRoPredicateNotFoundException 
	extends TelviRoRuntimeException {
	
	private static final long serialVersionUID = 3258125856181204025L;
	/**
	 * Starts empty so that constructors without a name still produce a message ending in a colon
	 * and space.
	 */
	private String predicateName = "";
	
public TelviRoPredicateNotFoundException() {
	super();
}

public TelviRoPredicateNotFoundException(String msg) {
	super(msg);
}
  
  public TelviRoPredicateNotFoundException(String msg, String predicateName) {
	super(msg);
	setPredicateName(predicateName);
  }

  public TelviRoPredicateNotFoundException(Throwable wrappedException) {
	super(wrappedException);
  }
    
  public TelviRoPredicateNotFoundException(String msg, 
	  Throwable wrappedException) {
	  super(msg, wrappedException);
  }

public String getPredicateName() {
	return predicateName;
}

public void setPredicateName(String predicateName) {
	this.predicateName = predicateName;
}

/**
 * For example, msg "Unknown predicate" with name "isOpen" gives "Unknown predicate: isOpen";
 * without a name it gives "Unknown predicate: ".
 */
public String getMessage() {
 return super.getRawMessage() + ": " + getPredicateName();
}
}
