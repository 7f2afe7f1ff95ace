/*
 * Gives a groupable recipient supervisors (people) and observers (administrative groups), each
 * kept in a lazily created TreeSet. A person has observer status when any of their administrative
 * groups is registered as an observer. Deleting the team runs the parent's deletion handling and
 * then empties both sets.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;

import java.util.Set;
import java.util.TreeSet;

public abstract class SupervisableTeamImpl extends GroupableRecipientImpl implements SupervisableTeam
{
	private Set<Person>								supervisors;
	private Set<AdministrativeGroup>	observers;

	public SupervisableTeamImpl()
	{
		super();
	}

	/**
	 * @return empty set if no supervisors
	 */
	public Set<Person> getSupervisors()
	{
		if (supervisors == null)
		{
			// A TreeSet orders and matches elements by compareTo, so Person must be comparable,
			// and contains and remove follow that ordering rather than equals.
			supervisors = new TreeSet<Person>();
		}
		return supervisors;
	}

	public void setSupervisors(final Set<Person> supervisors)
	{
		this.supervisors = supervisors;
	}

	public void addSupervisor(final Person person)
	{
		// ensureValidParameter runs before the set is touched, so a rejected person leaves the
		// supervisors unchanged.
		ensureValidParameter(person);
		final Set<Person> currSupervisors = getSupervisors();
		currSupervisors.add(person);
	}

	public void removeSupervisor(final Person person)
	{
		final Set<Person> supers = getSupervisors();
		supers.remove(person);
	}

	public boolean hasSupervisor(final Person person)
	{
		final Set<Person> supers = getSupervisors();
		return supers.contains(person);
	}

	/**
	 * @return empty set if no observers
	 */
	public Set<AdministrativeGroup> getObservers()
	{
		if (observers == null)
		{
			observers = new TreeSet<AdministrativeGroup>();
		}
		return observers;
	}

	public void setObservers(final Set<AdministrativeGroup> observers)
	{
		this.observers = observers;
	}

	// ================================================================
	// AdministrativeGroup Observers
	// ================================================================
	public void addObserver(final AdministrativeGroup adminGroup)
	{
		ensureValidParameter(adminGroup);
		final Set<AdministrativeGroup> observerGroups = getObservers();
		if (observerGroups == null)
		{
			throw new TelviRoNotFoundException(logString(LogMessages.INVALID_SCH_OBJL, new Object[0]));
		}
		else
		{
			observerGroups.add(adminGroup);
		}
	}

	public void removeObserver(final AdministrativeGroup adminGroup)
	{
		final Set<AdministrativeGroup> observerGroups = getObservers();
		observerGroups.remove(adminGroup);
	}

	public boolean hasObserver(final AdministrativeGroup adminGroup)
	{
		final Set<AdministrativeGroup> observerGroups = getObservers();
		return observerGroups.contains(adminGroup);
	}

	public boolean checkObserverStatus(final Person person)
	{
		// Returns true at the first of the person's groups found among the observers; a person
		// with no groups yields false.
		final Set<AdministrativeGroup> admins = person.getAdministrativeGroups();
		for (final AdministrativeGroup administrativeGroup : admins)
		{
			if (this.hasObserver(administrativeGroup))
			{
				return true;
			}
		}
		return false;
	}

	public void setIsDeleted(final boolean isDeleted)
	{
		// The parent's deletion runs first, then both sets are cleared; undeleting leaves them
		// empty.
		super.setIsDeleted(isDeleted);
		if (isDeleted)
		{
			getSupervisors().clear();
			getObservers().clear();
		}
	}
}
