/*
 * Named float variable whose value starts at 0 and stays non-null, because setValue ignores null.
 * clear resets the value to 0, and toString prints name=value.
 */
package com.mitebex.apex.model.scripts.actions.variables;

import com.mitebex.foundation.FoundationObject;

import java.io.Serializable;

public class ActionFloatVariable extends FoundationObject implements ActionVariable, Serializable {

	
	private String name = "";
	private Float value = new Float(0);
	
	private static final long serialVersionUID = -7832160704118273168L;


	public ActionFloatVariable( String _name, Float _value ) {
		super();
		// A null name or value leaves the defaults. For example, new ActionFloatVariable(null,
		// null) prints "=0.0".
		setName(_name);
		setValue(_value);
	}

	@Override
	public ActionVariableType getType_2() {
		return ActionVariableType.FLOAT ;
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

	public Float getValue() {
		return value;
	}
	
	public void setValue( Float newValue ) {
		if ( newValue != null ) {
			this.value = newValue;
		}
	}

	@Override
	public String toString() {
		return getName() + "=" + value.toString();
	}

	@Override
	public ActionFloatVariable clone() {
		// Float is immutable, so sharing the value object between the clone and the original is
		// harmless.
		ActionFloatVariable result = new ActionFloatVariable( getName(), getValue() );
		return result;
	}

	@Override
	public void clear() {
		value =  new Float(0);
		
	}

}
