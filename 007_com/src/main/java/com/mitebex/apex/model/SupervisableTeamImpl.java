package com.mitebex.apex.model;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public abstract class SupervisableTeamImpl extends GroupableRecipientImpl
			implements SupervisableTeam
{

	private Set<Person> supervisors;

	@Override
	public Set<Person> getSupervisors()
	{
		if (this.supervisors == null)
		{
			this.supervisors = new TreeSet<Person>();
		}
	
		return this.supervisors;
	}
	
	@Override
	public void setSupervisors(Set<Person> supervisors)
	{
		this.supervisors = supervisors;
	}

	@Override
	public void addSupervisor(Person supervisor)
	{
		ensureValidParameter(supervisor);
		
		this.getSupervisors().add(supervisor);
	}
	
	@Override
	public void removeSupervisor(Person supervisor)
	{
		// No validation needed
		
		this.getSupervisors().remove(supervisor);
	}
	
	@Override
	public boolean hasSupervisor(Person supervisor)
	{
		return this.getSupervisors().contains(supervisor);
	}
	
	private Set<AdministrativeGroup> observers;

	@Override
	public Set<AdministrativeGroup> getObservers()
	{
		if (this.observers == null)
		{
			this.observers = new TreeSet<AdministrativeGroup>();
		}
	
		return this.observers;
	}
	
	@Override
	public void setObservers(Set<AdministrativeGroup> observers)
	{
		this.observers = observers;
	}

	@Override
	public void addObserver(AdministrativeGroup observer)
	{
		ensureValidParameter(observer);
		
		Set<AdministrativeGroup> administrativeGroups = this.getObservers();
		if (administrativeGroups == null)
		{
			throw new TelviRoNotFoundException(this.logString(LogMessages.INVALID_SCH_OBJL));
		}
		
		administrativeGroups.add(observer);
	}
	
	@Override
	public void removeObserver(AdministrativeGroup observer)
	{
		// No validation needed
		
		this.getObservers().remove(observer);
	}
	
	@Override
	public boolean hasObserver(AdministrativeGroup observer)
	{
		return this.getObservers().contains(observer);
	}
	
	/**
	 * Given a person this method will check to see if the person has any
	 * Administrative groups set up as an observer for this supervisible team.
	 * This does not check for if the supervisor or team are deleted.
	 * @param supervisor the person whose administrative groups are checked
	 * @return true if one of the person's administrative groups observes this team
	 */
	public boolean checkObserverStatus(Person supervisor)
	{
		for (AdministrativeGroup adminGroup : supervisor.getAdministrativeGroups())
		{
			if (this.hasObserver(adminGroup))
			{
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public void setIsDeleted(boolean b)
	{
		super.setIsDeleted(b);

		if (b)
		{
			getSupervisors().clear();
			getObservers().clear();
		}
	}
}
