/*
 * Named container of other variables kept in insertion order. Lookups by name scan the list from
 * the front and stop at the first exact match. clone deep-copies each element through its own
 * clone, so nested lists are copied recursively. clear resets each element's value but leaves the
 * elements in the list.
 */
package com.mitebex.apex.model.scripts.actions.variables;

import com.mitebex.foundation.FoundationObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActionListVariable  extends FoundationObject implements ActionVariable, Serializable {

	
	private String name = "";
	private List<ActionVariable> list = new ArrayList<ActionVariable>();

	
	private static final long serialVersionUID = -9202731006265388975L;


	public ActionListVariable( String _name ) {
		super();
		setName(_name);
	}

	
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


	public void add( String name, String value )
	{
		// Wraps a name and value pair in a new ActionStringVariable, which is appended at the end
		// of the list.
		add( new ActionStringVariable( name,value ) );
	}
	

	public void add( ActionVariable av )
	{
		getList().add( av );
	}

	public void remove( ActionVariable av )
	{
		// List.remove(Object) removes only the first matching element and does nothing when there
		// is none.
		getList().remove( av );
	}

	public int getVariableCount() {
		return getList().size();
	}

	public Iterator<ActionVariable> getVariables()
	{
		return getList().iterator()	;
	}

	public boolean hasVariable(String name)
	{
		Iterator<ActionVariable> it = getList().iterator();
		while (it.hasNext())
		{
			ActionVariable variable = (ActionVariable)it.next();
			// compareTo returning 0 means an exact, case-sensitive match. The name argument must
			// be non-null, since String.compareTo(null) throws.
			if (variable.getName().compareTo(name)== 0)
				return true;
		}
		
		return false;
	}

	
	/**
	 * Returns the first variable with the given name, or null when none matches. Later entries
	 * with the same name cannot be reached through this method.
	 */
	public ActionVariable getVariable(String name)
	{
		ActionVariable result = null;
		
		Iterator<ActionVariable> it = getList().iterator();
		while (it.hasNext()) {
			ActionVariable variable = (ActionVariable)it.next();
			if ( variable.getName().compareTo( name ) == 0) {
				result = variable;
				break;
			}
		}
		
		return result;
	}

	/**
	 * Returns the live list, so additions or removals made by callers change this variable
	 * directly.
	 */
	public List<ActionVariable> getList() {
		return list;
	}

	public int size() {
		return getList().size();
	}

	@Override
	public ActionListVariable clone() {
		
		ActionListVariable result = new ActionListVariable( getName() );
		
		Iterator<ActionVariable> it = getList().iterator();
		while ( it.hasNext() ) {
			ActionVariable variable =  (ActionVariable) it.next();
			result.add( variable.clone() );
		}
		
		return result;
	}


	@Override
	public ActionVariableType getType_2() {
		return ActionVariableType.LIST;
	}


	@Override
	public void clear()
	{
		// Each element resets itself, and nested list variables recurse into their own elements.
		// The list keeps its size.
		Iterator<ActionVariable> it = list.iterator();
		while (it.hasNext()) {
			ActionVariable variable = (ActionVariable)it.next();
			variable.clear();
		}
	}
	
}
