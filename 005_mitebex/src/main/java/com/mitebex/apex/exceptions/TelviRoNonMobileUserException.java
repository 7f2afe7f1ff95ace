/*
 * Exception under TelviRoException raised for a user who is not a mobile user. Its constructors
 * forward message and cause unchanged.
 */
package com.mitebex.apex.exceptions;

public class TelviRoNonMobileUserException extends TelviRoException {

	private static final long serialVersionUID = -7726007595778568782L;

	public TelviRoNonMobileUserException() {
		super();
	}

	public TelviRoNonMobileUserException(String message) {
		super(message);
	}

	public TelviRoNonMobileUserException(String message, Throwable cause) {
		super(message, cause);
	}

	public TelviRoNonMobileUserException(Throwable cause) {
		super(cause);
	}
	
	  /**
	   * Only delegates to the inherited getMessage, unlike sibling exceptions that return
	   * getRawMessage.
	   */
	  public String getMessage() 
	  {
	    return super.getMessage();
	  }

}
