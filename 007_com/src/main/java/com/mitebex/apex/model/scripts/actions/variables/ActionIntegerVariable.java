/*
 * Named integer variable with a value that starts at 0 and never becomes null, because setValue
 * ignores null. clear resets it to 0, and clone copies the name and value into a new instance.
 */
package com.mitebex.apex.model.scripts.actions.variables;

import com.mitebex.foundation.FoundationObject;

import java.io.Serializable;

public class ActionIntegerVariable   extends FoundationObject implements ActionVariable , Serializable {

	
	private String name = "";
	private Integer value = 0;
	

	private static final long serialVersionUID = 136316376129720833L;

		public ActionIntegerVariable( String _name, Integer _value ) {
			super();
			setName(_name);
			setValue(_value);
		}

	@Override
	public ActionVariableType getType_2() {
		return ActionVariableType.INTEGER;
	}
	
	/**
	 * True only when the name has characters other than whitespace, so a name of "  " gives false.
	 * getName never returns null because setName skips null.
	 */
	public boolean hasName() {
		return ! getName().trim().equals("");
	}

	
	@Override
	public void setName( String name) {
		if (name!= null)
			this.name = name;
	}


	@Override
	public String getName() {
		return name;
	}

	public void setValue( Integer newValue ) {
		// A null argument keeps the previous value. new ActionIntegerVariable("n", null) therefore
		// prints "n=0".
		if ( newValue != null ) {
			this.value = newValue;
		}
	}

	public Integer getValue() {
		return value;
	}
	

	@Override
	public String toString() {
		return getName() + "=" + value.toString();
	}

	@Override
	public ActionIntegerVariable clone() {
		ActionIntegerVariable result = new ActionIntegerVariable( getName(), getValue() );
		return result;
	}

	@Override
	public void clear() {
		value = 0;
		
	}
}
