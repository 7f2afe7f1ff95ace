/*
 * Holds a named, ordered list of other action variables, reported as the LIST type, with lookup by
 * name. Elements may be of any variable type, and add(name, value) wraps plain strings in a string
 * variable. Copying and clearing both recurse into each element.
 */
package com.mitebex.apex.model.scripts.actions.variables;

import com.mitebex.foundation.FoundationObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActionListVariable extends FoundationObject implements ActionVariable, Serializable
{
	/**
	 * Default serialVersionUID
	 */
	private static final long serialVersionUID = -9202731006265388975L;

	private String name = "";

	private List<ActionVariable> list = new ArrayList<ActionVariable>();

	public ActionListVariable( String name )
	{
		super();

		setName( name );
	}

	public boolean hasName()
	{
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

	public void add( String name, String value )
	{
		add( new ActionStringVariable( name, value ) );
	}

	public void add( ActionVariable var )
	{
		getList().add( var );
	}

	public void remove( ActionVariable var )
	{
		getList().remove( var );
	}

	public int getVariableCount()
	{
		return getList().size();
	}

	public Iterator<ActionVariable> getVariables()
	{
		return getList().iterator();
	}

	/**
	 * Linear scan with an exact, case-sensitive match; add does not reject duplicate names, and
	 * getVariable returns the first match or null when none matches.
	 */
	public boolean hasVariable( String variableName )
	{
		for( ActionVariable var : getList() )
		{
			if( var.getName().compareTo( variableName ) == 0 )
			{
				return true;
			}
		}
		return false;
	}

	public ActionVariable getVariable( String variableName )
	{
		ActionVariable retVar = null;

		for( ActionVariable var : getList() )
		{
			if( var.getName().compareTo( variableName ) == 0 )
			{
				retVar = var;
				break;
			}
		}

		return retVar;
	}

	/**
	 * Returns the live backing list, so changes made by callers alter this variable directly.
	 */
	public List<ActionVariable> getList()
	{
		return list;
	}

	public int size()
	{
		return getList().size();
	}

	/**
	 * Elements are copied through their own clone methods rather than shared by reference; the
	 * name is carried over as is.
	 */
	public ActionListVariable clone()
	{
		ActionListVariable clone = new ActionListVariable( getName() );

		for( ActionVariable var : getList() )
		{
			clone.add( var.clone() );
		}

		return clone;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.scripts.actions.variables.ActionVariable#getType()
	 */
	public ActionVariableType getType()
	{
		return ActionVariableType.LIST;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.scripts.actions.variables.ActionVariable#clear()
	 */
	public void clear()
	{
		// Clears each element's value but keeps the elements, so size() is unchanged; an empty
		// list does nothing.
		for( ActionVariable var : list )
		{
			var.clear();
		}
	}

}
