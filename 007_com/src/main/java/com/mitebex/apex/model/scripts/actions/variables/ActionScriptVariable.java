/*
 * Named variable holding script text as a string, reported as the SCRIPT type. Null names and
 * values are ignored, so both fields stay non-null. clear empties only the value.
 */
package com.mitebex.apex.model.scripts.actions.variables;

import com.mitebex.foundation.FoundationObject;

import java.io.Serializable;

public class ActionScriptVariable   extends FoundationObject implements ActionVariable, Serializable {

	
	private String name = "";
	private String value = "";
	

	private static final long serialVersionUID = 8357107072393548848L;

		public ActionScriptVariable( String _name, String _value ) {
			super();
			setName(_name);
			setValue(_value);
		}

	@Override
	public ActionVariableType getType_2() {
		return ActionVariableType.SCRIPT ;
	}
	
	/**
	 * False for an empty or all-whitespace name such as " ". getName cannot return null because
	 * setName skips null.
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

	public String getValue() {
		return value;
	}
	
	public void setValue( String newValue ) {
		// Ignoring null keeps value non-null, so toString can call value.toString() safely for any
		// instance.
		if ( newValue != null ) {
			this.value = newValue;
		}
	}

	@Override
	public String toString() {
		return getName() + "=" + value.toString();
	}

	@Override
	public ActionScriptVariable clone() {
		ActionScriptVariable result = new ActionScriptVariable( getName(), getValue() );
		return result;
	}

	@Override
	public void clear() {
		value ="";
		
	}

	
	}
