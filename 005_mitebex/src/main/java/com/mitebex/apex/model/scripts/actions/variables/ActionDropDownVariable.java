/*
 * Holds a named string value for a drop-down choice together with its list of offered values, and
 * reports the DROP_DOWN type. Setters ignore null names and values, so both stay non-null from
 * their "" defaults.
 */
package com.mitebex.apex.model.scripts.actions.variables;

import com.mitebex.foundation.FoundationObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActionDropDownVariable extends FoundationObject implements ActionVariable, Serializable
{
	/**
	 * Default serialVersionUID
	 */
	private static final long serialVersionUID = -7122225442062397589L;

	private String name = "";

	private String value = "";
	
	private List<String> validValues;
	
	public List<String> getValidValues()
	{
		// A null list, whether never set or passed to setValidValues or the constructor, is
		// replaced here by a new empty list on first read.
		if(validValues == null)
		{
			validValues = new ArrayList<String>();
		}
		return validValues;
	}

	public void setValidValues( List<String> validValues )
	{
		this.validValues = validValues;
	}
	
	public ActionDropDownVariable( String name, String value, List<String> validValues )
	{
		super();
		
		setName( name );
		setValue( value );
		setValidValues(validValues);
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.scripts.actions.variables.ActionVariable#getType()
	 */
	public ActionVariableType getType()
	{
		return ActionVariableType.DROP_DOWN;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.scripts.actions.variables.ActionVariable#setName(java.lang.String)
	 */
	public void setName( String name )
	{
		if( name != null )
		{
			this.name = name;
		}
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.scripts.actions.variables.ActionVariable#getName()
	 */
	public String getName()
	{
		return name;
	}
	
	public String getValue()
	{
		return this.value;
	}
	
	public void setValue( String value )
	{
		if( value != null )
		{
			this.value = value;
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */ 
	@Override
	public String toString()
	{
		// value cannot be null here, because setValue skips null and clear assigns "", so this
		// call does not throw.
		return getName() + "=" + value.toString();
	}
	
	
	
	public ActionDropDownVariable clone()
	{
		ActionDropDownVariable clone = new ActionDropDownVariable( getName(), getValue(), getValidValues() );

		return clone;
	}

	/**
	 * NOTE: Do not set the value to null
	 * 
	 * @see com.mitebex.apex.model.scripts.actions.variables.ActionVariable#clear()
	 */
	public void clear()
	{
		// Reset to the empty string rather than null, so toString's value.toString() never meets
		// null.
		this.value = "";
		
	}


}
