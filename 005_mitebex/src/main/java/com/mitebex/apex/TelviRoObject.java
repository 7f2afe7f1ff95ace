/*
 * Base class that gives objects three factory methods for TelviRo runtime exceptions: one for a
 * null argument, one for an invalid argument and one for an incomplete state.
 */
package com.mitebex.apex;

import com.mitebex.apex.exceptions.TelviRoBadStateArgumentException;
import com.mitebex.apex.exceptions.TelviRoIncompleteInitializationException;
import com.mitebex.apex.exceptions.TelviRoNullArgumentException;
import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.exceptions.FoundationRuntimeException;

public class TelviRoObject extends FoundationObject {
	public TelviRoObject(){
		super();
	}
	
	/**
	 * Each factory returns a new exception without throwing it; the caller decides whether to
	 * throw.
	 */
	public FoundationRuntimeException createNullParameterException() {
		return new TelviRoNullArgumentException();
	}
	
	public FoundationRuntimeException createInvalidParameterException() {
		return new TelviRoBadStateArgumentException();
	}
	
	public FoundationRuntimeException createInvalidStateException() {
		return new TelviRoIncompleteInitializationException();
	}
}
