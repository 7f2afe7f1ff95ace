/*
 * Holds a named string value reported as the SCRIPT type, with copy, text and reset operations.
 * Setters ignore null, so name and value stay non-null from their "" defaults.
 */
package com.mitebex.apex.model.scripts.actions.variables;

import com.mitebex.foundation.FoundationObject;

import java.io.Serializable;

public class ActionScriptVariable extends FoundationObject implements ActionVariable, Serializable
{
	/**
	 * Default serialVersionUID
	 */
	private static final long serialVersionUID = 8357107072393548848L;

	private String name = "";

	private String value = "";

	public ActionScriptVariable( String name, String value )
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
		return ActionVariableType.SCRIPT;
	}

	public boolean hasName()
	{
		// True only if something is left after trim(): "  " gives false, "run" gives true.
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

	@Override
	public String toString()
	{
		// A variable named init holding "x = 1" prints as "init=x = 1".
		return getName() + "=" + value.toString();
	}

	public ActionScriptVariable clone()
	{
		// Strings are immutable, so passing the same value gives an independent copy.
		ActionScriptVariable clone = new ActionScriptVariable( getName(), getValue() );

		return clone;
	}

	/**
	 * NOTE: Do not set the value to null
	 * 
	 * @see com.mitebex.apex.model.scripts.actions.variables.ActionVariable#clear()
	 */
	public void clear()
	{
		// Empty string rather than null, so toString never dereferences null.
		this.value = "";

	}

}
