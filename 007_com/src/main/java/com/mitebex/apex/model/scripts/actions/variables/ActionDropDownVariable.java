/*
 * Holds a named drop-down variable: a current string value plus a list of allowed choices. The
 * list is created empty on first read when absent. The name and value setters ignore null, so both
 * stay non-null. clear resets only the value.
 */
package com.mitebex.apex.model.scripts.actions.variables;

import com.mitebex.foundation.FoundationObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActionDropDownVariable  extends FoundationObject implements ActionVariable, Serializable {

	
	private String name = "";
	private String value = "";
	private List<String> validValues;

	public List<String> getValidValues() {
		// A null list, whether from the constructor or from setValidValues, becomes a new empty
		// list on the first call here.
		if ( validValues == null ) {
			validValues = new ArrayList<String>();
		}
		return validValues;
	}

	public void setValidValues(List<String> validValues) {
		this.validValues = validValues;
	}
	
	private static final long serialVersionUID = -7122225442062397589L;


	public ActionDropDownVariable( String _name, String _value, List<String> _validValues ) {
		super();
		setName(_name);
		setValue(_value);
		setValidValues(_validValues);
	}

	@Override
	public ActionVariableType getType_2() {
		return ActionVariableType.DROP_DOWN ;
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
		// Ignoring null keeps value non-null, which toString relies on when it calls
		// value.toString().
		if ( newValue != null ) {
			this.value = newValue;
		}
	}

	@Override
	public String toString() {
		return getName() + "=" + value.toString();
	}

	@Override
	public ActionDropDownVariable clone() {
		// The clone receives the same list object, so changes to the valid values through either
		// instance are seen by both.
		ActionDropDownVariable result = new ActionDropDownVariable( getName(), getValue(), getValidValues() );
		return result;
	}

	@Override
	public void clear() {
		// The name and valid values are kept, and only the selection is emptied.
		value ="";
		
	}

}
