/*
 * Holds one text action variable with null-ignoring setters, so the name and value start non-null
 * and stay that way.
 */
package com.mitebex.apex.model.scripts.actions.variables;

import com.mitebex.foundation.FoundationObject;

import java.io.Serializable;

/**
 * Named text variable. Value is never null: the constructor and setValue ignore null and
 * clear resets to the empty text.
 */
public class ActionStringVariable extends FoundationObject implements ActionVariable, Serializable
{
	private static final long serialVersionUID = -4172961123311908121L;

	private String name = "";

	private String value = "";

	public ActionStringVariable( String name, String value )
	{
		super();

		setName( name );
		setValue( value );
	}

	public ActionVariableType getType()
	{
		return ActionVariableType.STRING;
	}

	public boolean hasName()
	{
		// Because of the trim, a name made only of whitespace reports no name.
		return !getName().trim().equals( "" );
	}

	public void setName( String name )
	{
		if( name != null )
		{
			this.name = name;
		}
	}

	public String getName()
	{
		return name;
	}

	public void setValue( String value )
	{
		// For example, setValue(null) keeps the previous text; to empty the value, call clear or
		// setValue("").
		if( value != null )
		{
			this.value = value;
		}
	}

	public String getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		// An empty value prints as "name=", with nothing after the equals sign.
		return getName() + "=" + value;
	}

	public ActionStringVariable clone()
	{
		// Strings are immutable, so passing the same references to the constructor still gives an
		// independent copy.
		return new ActionStringVariable( getName(), getValue() );
	}

	public void clear()
	{
		this.value = "";
	}
}
