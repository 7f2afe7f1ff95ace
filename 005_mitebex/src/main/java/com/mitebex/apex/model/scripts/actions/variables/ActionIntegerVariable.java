/*
 * Holds a named Integer value reported as the INTEGER type, with copy, text and reset operations.
 * The setters ignore null, so a variable built with a null value keeps 0 and its name keeps "".
 */
package com.mitebex.apex.model.scripts.actions.variables;

import com.mitebex.foundation.FoundationObject;

import java.io.Serializable;

public class ActionIntegerVariable extends FoundationObject implements ActionVariable, Serializable
{
	/**
	 * Default serialVersionUID
	 */
	private static final long serialVersionUID = 136316376129720833L;

	private String name = "";

	private Integer value = 0;

	public ActionIntegerVariable( String name, Integer value )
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
		return ActionVariableType.INTEGER;
	}

	public boolean hasName()
	{
		// True only if something remains after trim(): "" and "   " give false, " x " gives true.
		return !getName().trim().equals( "" );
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

	public void setValue( Integer value )
	{
		if( value != null )
		{
			this.value = value;
		}
	}

	public Integer getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return getName() + "=" + value.toString();
	}

	public ActionIntegerVariable clone()
	{
		// Integer is immutable, so passing the same object makes an independent copy.
		ActionIntegerVariable clone = new ActionIntegerVariable( getName(), getValue() );

		return clone;
	}

	/**
	 * NOTE: Do not set the value to null
	 * 
	 * @see com.mitebex.apex.model.scripts.actions.variables.ActionVariable#clear()
	 */
	public void clear()
	{
		// Zero, not null, so toString never dereferences null.
		this.value = 0;

	}
}
