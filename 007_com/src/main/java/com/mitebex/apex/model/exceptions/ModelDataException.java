/*
 * Unchecked model-data exception whose four constructors pass their arguments unchanged to the
 * foundation runtime exception.
 */
package com.mitebex.apex.model.exceptions;

import com.mitebex.foundation.exceptions.FoundationRuntimeException;

public class ModelDataException extends FoundationRuntimeException {

	private static final long serialVersionUID = 4300295297358076357L;
	public ModelDataException(){
		super();
	}
	public ModelDataException(String detail){
		super(detail);
	}
	public ModelDataException(Throwable e){
		super(e);
	}
	public ModelDataException(String s, Throwable e){
		super(s,e);
	}
		
	public static int counter;
}
