/*
 * Builds the SOAP reply that lists the people in a group, together with a status and a formatted
 * server timestamp. The constructor walks the group's schedules, their worker teams and any nested
 * groups or dynamic teams to gather persons. Unless ignoreCoverages is set, it swaps each person
 * for the people who cover them through active vacation replacements. Results are keyed by target
 * name, so each name appears once.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacement;
import com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacement;
import com.mitebex.apex.services.view.DynamicTeamService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class ListGroupMembersReturn {
	
	String status;
	SoapPersons groupMembers;
	/**
	 * Stored as formatted text rather than as a Date, so it is serialised exactly as the
	 * constructor wrote it.
	 */
	String serverTimestamp;
	
	public ListGroupMembersReturn(Date serverTimestamp,
								  SoapReturnStatus status, 
								  Group group,
								  boolean includePersons, 
								  boolean ignoreCoverages, 
								  DynamicTeamService dynamicTeamService) {

		// The pattern gives day/month/year with a 12-hour clock and an AM/PM marker. The GMT zone
		// set next makes the text independent of the server's default zone.
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		this.serverTimestamp = formatter.format(serverTimestamp); 
		this.status = status.toString();
	
		// Collects the values of a map keyed by target name, so a person reached through several
		// teams or schedules is listed only once.
		Collection<SoapPerson> soapPerson = getAllSoapPersonsInGroup(serverTimestamp, group, includePersons, ignoreCoverages, dynamicTeamService);
		
		// The empty array only tells toArray the element type; toArray allocates an array of the
		// right size.
		SoapPerson[] p = new SoapPerson[0];
		
		this.setGroupMembers(new SoapPersons(soapPerson.toArray(p)));
	}
	
	/**
	 * Returns the map's values view. Order follows HashMap hashing, so member order in the reply
	 * is not defined.
	 */
	private Collection<SoapPerson> getAllSoapPersonsInGroup(Date currentDate, Group group, boolean includePersons, boolean ignoreCoverages, DynamicTeamService dynamicTeamService) {
		return this.getSoapPersonsMap(currentDate, group, includePersons, ignoreCoverages, dynamicTeamService).values();
	}
	
	
	/**
	 * Returns an empty map when persons are not wanted or the group is null. A schedule counts
	 * only if it has a worker team and either it is active or ignoreCoverages is set. Its team
	 * must be notifiable unless ignoreCoverages is set. Later puts under the same target name
	 * replace earlier ones.
	 */
	private Map<String, SoapPerson> getSoapPersonsMap(Date currentDate, Group group, boolean includePersons, boolean ignoreCoverages, DynamicTeamService dynamicTeamService)
	{
		HashMap<String, SoapPerson> soapPersonMap = new HashMap<String, SoapPerson>();
		
		/*
		 * Get them out if they want no persons back.
		 */
		if (!includePersons)
		{
			return soapPersonMap;
		}
		
		if (group == null)
		{
			return soapPersonMap;
		}
		
		if (group.getSchedules() != null)	
		{
			
			for (CoverageTimeframe schedule : group.getSchedules()) 
			{
				
				// Activity is tested against the system clock at this moment. With ignoreCoverages
				// true, every schedule that has a worker team is used.
				if (schedule.hasWorkerTeam() && (schedule.isActive(Calendar.getInstance().getTime()) || ignoreCoverages) )
				{
					Team workerTeam = schedule.getWorkerTeam();
				
					if (workerTeam.isNotifiable() || ignoreCoverages )
					{
						
						for (GroupableRecipient recipient : workerTeam.getMembers() )
						{
							if (recipient.getCategory() == RecipientCategory.PERSON)
							{
								Person p = (Person)recipient;
								
								// When coverages are honoured, the listed member is replaced by
								// whoever the replacement chain resolves to, which may be the
								// member themselves.
								if (!ignoreCoverages)
								{
									List<Person> actualWorkers = getReplacedWorkers(currentDate, 
																					p, 
																					group);
									for (Person person : actualWorkers )
									{
										soapPersonMap.put(person.getTargetName(), new SoapPerson(person));
									}
								}
								else
								{
									soapPersonMap.put(p.getTargetName(), new SoapPerson(p));	
								}
							}
							else if (recipient.getCategory() == RecipientCategory.GROUP)
							{
								// A nested group is expanded with the same flags, and its entries
								// are merged into this map.
								soapPersonMap.putAll(getSoapPersonsMap(currentDate, (Group)recipient, includePersons, ignoreCoverages, dynamicTeamService));
							}
							else if(recipient.getCategory() == RecipientCategory.DYNAMIC_TEAM)
							{
								DynamicTeam dTeam = (DynamicTeam) recipient;
								
								// Only PERSON members of a dynamic team are added; members of any
								// other category inside it are skipped.
								for(GroupableRecipient groupableRecipient : dTeam.getMembers())
								{
									if(groupableRecipient.getCategory() == RecipientCategory.PERSON)
									{
										Person p = (Person)groupableRecipient;
										
										if(!ignoreCoverages)
										{
											// Replacements are resolved against the outer group,
											// not against the dynamic team.
											List<Person> actualWorkers = getReplacedWorkers(currentDate, p, group);
											for(Person person : actualWorkers)
											{
												soapPersonMap.put(person.getTargetName(), new SoapPerson(person));
											}
										}
										else
										{
											soapPersonMap.put(p.getTargetName(), new SoapPerson(p));
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		return soapPersonMap;		
	}

	/**
	 * Starts each member with a fresh list and a fresh visited set, so separate members do not
	 * share state.
	 */
	private List<Person> getReplacedWorkers(Date currentDate, Person person,
			Group group) {
		List<Person> workerList = new ArrayList<Person>();
		
		getReplacedWorkersRecursive(workerList, currentDate, person, group);
		
		return workerList;
	}

	

	private void getReplacedWorkersRecursive(List<Person> personList, Date currentDate, Person person, Group group) {
		getReplacedWorkersRecursive(personList, currentDate, person, group, new HashSet<Person>());
	}

	/**
	 * A person with no active replacement ends up in the list themselves; otherwise the
	 * replacements are resolved in turn. For example, if A has an active global replacement B and
	 * B has none, the list becomes [B].
	 */
	private void getReplacedWorkersRecursive(List<Person> personList, Date currentDate, Person person, Group group, Set<Person> visited) {

		/* a person already on the current chain is kept as is */
		if (!visited.add(person))
		{
			return;
		}

		/* clean up */
		personList.remove(person);
		
		List <Person> replacedWorkers = new ArrayList<Person>();
		replacedWorkers.remove(person);
		
		/* check on both global and coverage replacements */
		for (GlobalVacationReplacement globalReplacement : person.getGlobalVacationReplacements())
		{
			if (globalReplacement.isActive(currentDate))
			{
				replacedWorkers.add(globalReplacement.getReplacement());
			}
		}
		
		for (CoverageVacationReplacement coverageReplacement : person.getCoverageVacationReplacements())
		{
			// The coverage is compared by reference, so a coverage replacement applies only to
			// this exact Group instance.
			if (coverageReplacement.isActive(currentDate) && (coverageReplacement.getCoverage() == group) )
			{
				replacedWorkers.add(coverageReplacement.getReplacement());
			}
		}
		
		/* try to get a candidate */
		if (!replacedWorkers.isEmpty())
		{
			/* keep drilling into the data to find a candidate */
			personList.addAll(replacedWorkers);
			// Tracing A with replacement B: the list holds [B] after addAll. The call for B
			// removes B, finds no replacement, adds B back, and the list ends as [B].
			for (Person p : replacedWorkers)
			{
				getReplacedWorkersRecursive (personList, currentDate, p, group, visited) ;
			}
		}
		else
		{
			/* no replacements, the person works the shift */
			personList.add(person);
		}
		// Leaving the chain frees this person again, so the guard stops only cycles along the
		// current path. A person reached through two separate branches is resolved on each branch.
		visited.remove(person);
	}

	
	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * The constructor fills this property through this setter.
	 */
	public void setGroupMembers(SoapPersons groupMembers) {
		this.groupMembers = groupMembers;
	}

	public SoapPersons getGroupMembers() {
		return groupMembers;
	}

	public String getServerTimestamp() {
		return this.serverTimestamp;
	}

	public void setServerTimestamp(String serverTimestamp) {
		this.serverTimestamp = serverTimestamp;
	}

}
