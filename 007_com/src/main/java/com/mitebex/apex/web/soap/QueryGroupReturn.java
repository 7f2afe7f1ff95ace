package com.mitebex.apex.web.soap;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.services.view.OrganizationService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * SOAP response for querying a group.  This allows for group information to be returned from a SOAP request.
 *
 */
public class QueryGroupReturn {
	
	String status;
    String serverTimestamp;
	/**
	 * Starts as an empty group object that the constructor fills in. It becomes null when there is
	 * nothing to report.
	 */
	SoapQueryGroupsGroup group = new SoapQueryGroupsGroup();
	
	/**
	 * The orgService argument is not read here.
	 */
	public QueryGroupReturn(Date serverTimestamp, 
			SoapReturnStatus status, 
			Group group, 
			OrganizationService orgService,
			Organization org) {
		
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		this.serverTimestamp = formatter.format(serverTimestamp); 
		this.status = status.toString();
		
		/*
		 * If group or org is null, do not query for group information.  
		 * Instead set the group to be null to return without the additional data
		 */
		if(group == null || org == null)
		{
			// Callers then see a null group, while status and timestamp are still set.
			this.group = null;
		}
		else
		{
		
			/*
			 * Get in the first bit of general information
			 */
			this.group.setActive( group.isActive() );
			
			// A null description leaves the SoapQueryGroupsGroup default in place.
			if (group.getDescription()!=null)
				this.group.setDescription(  group.getDescription() );
			
			this.group.setExternallyOwned(group.isExternallyOwned());
			this.group.setAllowDuplicates(group.isAllowedDuplicates());
			this.group.setName(group.getTargetName());
			// The group must have a timezone. Only its zone name is sent.
			this.group.setTimezone(group.getTimezone().getTimeZone().getName());
			this.group.setObservedByAll(group.isAllRolesObserve());
	        // The site is optional and left unset when the group has none.
	        if (group.getSite() != null) {
	        	this.group.setSite(group.getSite().getName());
	        }
			
			/*
			 * Now for the Supervisor Lists
			 */
	        
	        List<SoapQueryGroupsSupervisor> supervisorList = new ArrayList<SoapQueryGroupsSupervisor>();
			
	        for( Person superviser : group.getSupervisors() ) {
	        	supervisorList.add(new SoapQueryGroupsSupervisor(superviser.getTargetName()));
	        }
	        
	        // Presized, so toArray fills this same array instead of allocating another.
	        SoapQueryGroupsSupervisor[] superviors = new SoapQueryGroupsSupervisor[supervisorList.size()];
	        supervisorList.toArray(superviors);
			SoapQueryGroupsSupervisorList soapSupervisorList = new SoapQueryGroupsSupervisorList(superviors);
			
			/*
			 * Get in the Observer List
			 */
	        
			List<SoapQueryGroupsObserver> listObserver = new ArrayList<SoapQueryGroupsObserver>();
			// When every role observes, observedByAll carries that fact and the observer list is
			// sent empty.
			if(!group.isAllRolesObserve())
			{
				for(AdministrativeGroup adminGroup : group.getObservers())
				{
					SoapQueryGroupsObserver observer = new SoapQueryGroupsObserver(adminGroup.getName());
					listObserver.add(observer);
				}
			}
			
			/*
			 * Teams owned by group
			 */
			List<SoapFindTeam> teamList = new ArrayList<SoapFindTeam>();
			for(Team teamOwned : group.getOwnedTeams()) {
				teamList.add(new SoapFindTeam(teamOwned));
			}

			SoapQueryGroupsObserver[] observers = new SoapQueryGroupsObserver[listObserver.size()];
			listObserver.toArray(observers);
			SoapQueryGroupsObserverList soapObserverList = new SoapQueryGroupsObserverList(observers);

			/*
			 * Finally, construct and store the scheduling
			 */
			SoapQueryGroupsScheduleList scheduleList = new SoapQueryGroupsScheduleList(group);
			
			/*
			 * Now set all the lists back in their place.
			 */
			this.group.setSupervisors(soapSupervisorList);
			this.group.setObservers(soapObserverList);
			this.group.setCoverages(scheduleList);
			
			SoapTeamList teams = new SoapTeamList();
			// A zero-length array only supplies the element type. Teams come back as an empty
			// array, not null, when the group owns none.
			SoapFindTeam[] listTeams = new SoapFindTeam[0];
			teams.setTeam(teamList.toArray(listTeams));
			this.group.setTeams(teams);
		}
	}
	
	public SoapQueryGroupsGroup getGroup() {
		return group;
	}
	public void setGroup(SoapQueryGroupsGroup group) {
		this.group = group;
	}
	
	public String getServerTimestamp() {
		return this.serverTimestamp;
	}
	
	public void setServerTimestamp(String serverTimestamp) {
		this.serverTimestamp = serverTimestamp;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
}
