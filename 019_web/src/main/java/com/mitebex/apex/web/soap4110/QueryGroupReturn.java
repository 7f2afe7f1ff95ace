/*
 * Builds the response for one queried group. It formats the server time in GMT, stores the status
 * text and fills a SoapQueryGroupsGroup with the group's attributes, supervisor names, observer
 * group names, coverage schedules and owned teams. If either the group or the organization is
 * null, the group part of the response is null.
 */
package com.mitebex.apex.web.soap4110;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.web.soap.SoapQueryGroupsObserver;
import com.mitebex.apex.web.soap.SoapQueryGroupsObserverList;
import com.mitebex.apex.web.soap.SoapQueryGroupsScheduleList;
import com.mitebex.apex.web.soap.SoapQueryGroupsSupervisor;
import com.mitebex.apex.web.soap.SoapQueryGroupsSupervisorList;
import com.mitebex.apex.web.soap.SoapReturnStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class QueryGroupReturn {
	String status;
	String serverTimestamp;
	/**
	 * Created up front so that the constructor can fill it field by field; it is replaced with
	 * null when the group or organization is missing.
	 */
	SoapQueryGroupsGroup group = new SoapQueryGroupsGroup();

	public QueryGroupReturn(Date serverTimestamp, SoapReturnStatus status, Group group, OrganizationService orgService, Organization org) {
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		this.serverTimestamp = formatter.format(serverTimestamp);
		this.status = status.toString();
		if (group != null && org != null) {
			this.group.setActive(group.isActive());
			// The description is copied only when present, so a null description leaves the
			// target's default untouched.
			if(group.getDescription() != null)
				this.group.setDescription(group.getDescription());
			this.group.setExternallyOwned(group.isExternallyOwned());
			this.group.setAllowDuplicates(group.isAllowedDuplicates());
			this.group.setName(group.getTargetName());
			// The chained calls require the group to have a timezone with an underlying zone; a
			// missing one throws NullPointerException.
			this.group.setTimezone(group.getTimezone().getTimeZone().getName());
			this.group.setObservedByAll(group.isAllRolesObserve());
			if(group.getSite() != null)
				this.group.setSite(group.getSite().getName());

			List<SoapQueryGroupsSupervisor> supervisorList = new ArrayList<SoapQueryGroupsSupervisor>();
			
			for(Person person: group.getSupervisors())
			{
				supervisorList.add(new SoapQueryGroupsSupervisor(person.getTargetName()));
			}
			
			// The array is presized to the list, so toArray fills it in place, and an empty list
			// yields an empty array.
			SoapQueryGroupsSupervisor[] supervisors = new SoapQueryGroupsSupervisor[supervisorList.size()];
			supervisorList.toArray(supervisors);
			SoapQueryGroupsSupervisorList soapSupervisorList = new SoapQueryGroupsSupervisorList(supervisors);
			
			List<SoapQueryGroupsObserver> listObserver = new ArrayList<SoapQueryGroupsObserver>();
			List<SoapFindTeam> teamList = new ArrayList<SoapFindTeam>();
			// When all roles observe, individual observers are not listed, so the response carries
			// an empty observer array.
			if(!group.isAllRolesObserve())
			{
				for(AdministrativeGroup adminGroup: group.getObservers())
				{
					SoapQueryGroupsObserver observer = new SoapQueryGroupsObserver(adminGroup.getName());
					listObserver.add(observer);
				}
			}
			// Owned teams are reported whatever the observer setting is.
			for(Team team: group.getOwnedTeams())
			{
				teamList.add(new SoapFindTeam(team));
			}
			
			SoapQueryGroupsObserver[] observers = new SoapQueryGroupsObserver[listObserver.size()];
			listObserver.toArray(observers);
			SoapQueryGroupsObserverList soapObserverList = new SoapQueryGroupsObserverList(observers);
			
			SoapQueryGroupsScheduleList scheduleList = new SoapQueryGroupsScheduleList(group);

			this.group.setSupervisors(soapSupervisorList);
			this.group.setObservers(soapObserverList);
			this.group.setCoverages(scheduleList);
			SoapTeamList teams = new SoapTeamList();
			teams.setTeam(teamList.toArray(new SoapFindTeam[0]));
			this.group.setTeams(teams);
		}
		else
		{
			// A null group signals that no group data could be returned, while status and
			// timestamp are still filled.
			this.group = null;
		}
	}
	
	public SoapQueryGroupsGroup getGroup() {
		return group;
	}

	public void setGroup(SoapQueryGroupsGroup group) {
		this.group = group;
	}

	public String getServerTimestamp() {
		return serverTimestamp;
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
