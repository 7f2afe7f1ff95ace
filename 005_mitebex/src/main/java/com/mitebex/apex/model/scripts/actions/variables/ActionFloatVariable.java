/*
 * Holds a named Float value reported as the FLOAT type, with copy, text and reset operations. Null
 * names and values passed to the setters are ignored, so both fields keep non-null values.
 */
package com.mitebex.apex.model.scripts.actions.variables;

import com.mitebex.foundation.FoundationObject;

import java.io.Serializable;

public class ActionFloatVariable extends FoundationObject implements ActionVariable, Serializable
{
	/**
	 * Default serialVersionUID
	 */
	private static final long serialVersionUID = -7832160704118273168L;

	private String name = "";

	/**
	 * Starts at 0 so a variable built with a null value still holds a number.
	 */
	private Float value = new Float( 0 );

	public ActionFloatVariable( String name, Float value )
	{
		super();

		setName( name );
		setValue( value );
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.scripts.actions.variables.ActionVariable#getType()
	 */
	public ActionVariableType getType()
	{
		return ActionVariableType.FLOAT;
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

	public Float getValue()
	{
		return value;
	}

	public void setValue( Float value )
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
		// For a variable named rate holding 2.5 this gives "rate=2.5".
		return getName() + "=" + value.toString();
	}

	public ActionFloatVariable clone()
	{
		ActionFloatVariable clone = new ActionFloatVariable( getName(), getValue() );

		return clone;
	}

	/**
	 * NOTE: Do not set the value to null
	 * 
	 * @see com.mitebex.apex.model.scripts.actions.variables.ActionVariable#clear()
	 */
	public void clear()
	{
		// Resets to zero rather than null, keeping the non-null rule that toString relies on.
		this.value = new Float( 0 );

	}
}
