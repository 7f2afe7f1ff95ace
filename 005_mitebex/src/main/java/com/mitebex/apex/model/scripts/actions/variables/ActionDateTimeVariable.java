/*
 * Holds one date-time action variable. The name follows the same null-ignoring setter as the other
 * variable classes, but the value accepts null.
 */
package com.mitebex.apex.model.scripts.actions.variables;

import com.mitebex.foundation.FoundationObject;

import java.util.Date;
import java.io.Serializable;

/**
 * Named date and time variable. The value may be null (no date); clear sets it back to null. The
 * value is copied in and out, so the variable cannot be changed through a Date held elsewhere.
 */
public class ActionDateTimeVariable extends FoundationObject implements ActionVariable, Serializable
{
	private static final long serialVersionUID = 2095632211790385166L;

	private String name = "";

	private Date value;

	public ActionDateTimeVariable( String name, Date value )
	{
		super();

		setName( name );
		setValue( value );
	}

	public ActionVariableType getType()
	{
		return ActionVariableType.DATE_TIME;
	}

	public boolean hasName()
	{
		// A blank name such as " " makes hasName return false.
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

	public void setValue( Date value )
	{
		// Unlike the name, a null value is stored, so setValue(null) has the same effect as clear.
		this.value = value == null ? null : new Date( value.getTime() );
	}

	public Date getValue()
	{
		return value == null ? null : new Date( value.getTime() );
	}

	@Override
	public String toString()
	{
		// toString reads the field directly, so no copy is made; a null value prints as name=null.
		return getName() + "=" + value;
	}

	public ActionDateTimeVariable clone()
	{
		// getValue already returns a copy and the constructor copies it again, so the clone shares
		// no Date with this object.
		return new ActionDateTimeVariable( getName(), getValue() );
	}

	public void clear()
	{
		this.value = null;
	}
}
