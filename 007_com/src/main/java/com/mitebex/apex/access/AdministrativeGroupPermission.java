/*
 * Model object for a named permission between administrative groups, with a free-text description.
 * registerMyEquates lists only the name, so the description never takes part in equality. toString
 * shows the name.
 */
package com.mitebex.apex.access;

import com.mitebex.apex.model.TelviRoAuditableModelObject;

import java.util.List;

/**
 * A permission one administrative group can be granted over another (e.g. view, edit, delete
 * or use the other group). Two permissions are equal when their names are equal.
 */
public class AdministrativeGroupPermission extends TelviRoAuditableModelObject
{
	private String name;
	private String description;

	public AdministrativeGroupPermission()
	{
		super();
	}

	public AdministrativeGroupPermission(String name)
	{
		// Runs the no-argument constructor first, so the base class is initialised before the name
		// is set.
		this();
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	@Override
	public List<Object> registerMyEquates()
	{
		return createEquatesList(new Object[] { getName() });
	}

	@Override
	public String toString()
	{
		// Gives null when no name has been set.
		return getName();
	}
}
