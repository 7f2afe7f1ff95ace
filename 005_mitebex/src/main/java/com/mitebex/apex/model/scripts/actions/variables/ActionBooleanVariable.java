/*
 * Holds one boolean action variable. Its setters keep the current name or value when given null,
 * so clone and toString never see a null.
 */
package com.mitebex.apex.model.scripts.actions.variables;

import com.mitebex.foundation.FoundationObject;

import java.io.Serializable;

/**
 * Named true/false variable. Value is never null: the constructor and setValue ignore null and
 * clear resets to false.
 */
public class ActionBooleanVariable extends FoundationObject implements ActionVariable, Serializable
{
	private static final long serialVersionUID = 5843013412077718217L;

	private String name = "";

	private Boolean value = Boolean.FALSE;

	public ActionBooleanVariable( String name, Boolean value )
	{
		super();

		setName( name );
		setValue( value );
	}

	public ActionVariableType getType()
	{
		return ActionVariableType.BOOLEAN;
	}

	public boolean hasName()
	{
		// setName never stores null, so trim is always called on a real string. A name of only
		// spaces, such as "  ", counts as having no name.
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

	/**
	 * For example, calling setValue(null) after setValue(true) leaves the value true.
	 */
	public void setValue( Boolean value )
	{
		if( value != null )
		{
			this.value = value;
		}
	}

	public Boolean getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return getName() + "=" + value;
	}

	public ActionBooleanVariable clone()
	{
		// clone goes through the constructor, so the copy gets the same name and value; Boolean is
		// immutable, so sharing the reference is harmless.
		return new ActionBooleanVariable( getName(), getValue() );
	}

	public void clear()
	{
		this.value = Boolean.FALSE;
	}
}
