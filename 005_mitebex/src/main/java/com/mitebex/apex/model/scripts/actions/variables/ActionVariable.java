package com.mitebex.apex.model.scripts.actions.variables;

public interface ActionVariable
{
	
	public void setName( String name );
	
	public String getName();
	
	public ActionVariableType getType();
	
	/**
	 * Implementations narrow the return type to their own class.
	 */
	public ActionVariable clone();

	/**
	 * Clears all values
	 * on the variable.
	 */
	void clear();
}
