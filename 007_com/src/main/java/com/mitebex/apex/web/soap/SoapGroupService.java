package com.mitebex.apex.web.soap;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.model.CoverageStatus;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Validates a SoapGroupParameter against an organization and applies it to a Group. The validation
 * methods store the resolved time zone, site, supervisors and observers in fields that
 * getUpdatedGroup and createGroup then write. If they have not run, a null time zone and site and
 * empty sets are written.
 */
public class SoapGroupService {

	SoapGroupParameter groupParameter;
	OrganizationService organizationService;
	PersonService personService;
	GroupService groupService;
	Group group;
	Organization organization;
	OrgTimeZone timeZone;
	Site site;
	Set<Person> supervisors = new HashSet<Person>();
	Set<AdministrativeGroup> observers = new HashSet<AdministrativeGroup>();

	
	/**
	 * groupService and organization are not set here. Set them through their setters before
	 * checkIfNameInUse, the supervisor checks or createGroup.
	 */
	public SoapGroupService(SoapGroupParameter groupParameter, OrganizationService organizationService,
			PersonService personService, Group group) {
		this.groupParameter = groupParameter;
		this.organizationService = organizationService;
		this.personService = personService;
		this.group = group;
	}
	
	/**
	 * The name is trimmed and matched against the organization's time zones, ignoring case. The
	 * first match is stored. A blank name returns false. A failed lookup leaves any zone stored by
	 * an earlier call.
	 */
	public boolean isTimeZoneValid(Organization organization) {
		String timeZone = groupParameter.getTimeZone() == null ? "" : groupParameter.getTimeZone().trim();
		if(StringUtility.isEmptyString(timeZone)) {
			return false;
		} else {
			boolean timeZoneFound = false;

			Iterator<OrgTimeZone> iterator = this.organizationService.getTimeZonesInOrg(organization).iterator();

			while(iterator.hasNext() && !timeZoneFound) {
				OrgTimeZone currentTimeZone = iterator.next();
				if(currentTimeZone.getTimeZone().getName().equalsIgnoreCase(timeZone)) {
					timeZoneFound = true;
					this.timeZone = currentTimeZone;
				}
			}
			if(timeZoneFound) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * An empty site is valid and stores nothing. Unlike the time zone, the name is not trimmed
	 * before matching.
	 */
	public boolean isSiteValid(Organization organization) {
		//If the user didn't supply a name, then it is ok
		if(StringUtility.isEmptyString(groupParameter.getSite())) {
			return true;
		} else {
			//Assume the name is invalid, until we find that it matches the name of a 
			//site at the organization
			boolean siteValid = false;

			Iterator<Site> iterator = this.organizationService.getSitesInOrg(organization).iterator();

			while(iterator.hasNext() && !siteValid) {
				Site currentSite = iterator.next();
				if(currentSite.getName().equalsIgnoreCase(groupParameter.getSite())) {
					//If the current site's name matches the name passed by the user
					//then store that site
					this.site = currentSite;
					//Mark that the name was found, so that we can kick out of the
					//iterator as soon as possible
					siteValid = true;
				}
			}
			//If the iteration over the sites found a site with the same name
			if(siteValid) {
				return true;
			} else {
				return false;
			}

		}
	}
	
	/**
	 * Needs a non-null supervisor list and organization. It stops at the first unknown target
	 * name, and people added before that point stay in the set.
	 */
	public boolean isSupervisorListValid() {		
		
		SoapSupervisor supervisorList[] = this.groupParameter.getSupervisors().getSupervisor();

		for(SoapSupervisor currentSupervisor : supervisorList) {			

			Person person = this.personService.getPersonByTargetNameInOrg(currentSupervisor.getTargetName(), organization.getId());
				
			//The target name was not found, so return false
			if(person == null) {
				return false;
			} 
				
			this.supervisors.add(person);	

					
		}

		return true;		
	}
	
	/**
	 * Looks each supervisor up again and also requires the GroupSupervisor permission. A null or
	 * empty list passes. Nothing is added to the set.
	 */
	public boolean checkIfValidSupervisors()
	{
		if(groupParameter.getSupervisors()!=null && groupParameter.getSupervisors().getSupervisor().length>0)
		{
			for(int i=0;i<groupParameter.getSupervisors().getSupervisor().length;i++)
			{
				Person p = personService.getPersonByTargetNameInOrg(groupParameter.getSupervisors().getSupervisor()[i].getTargetName(),organization.getId());
				if(p==null)
					return false;
				else
				{
					if(!p.hasPermission("ability.act.GroupSupervisor"))
						return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Observers accumulate in the set across calls. Empty names are skipped. An unknown name
	 * returns false, but groups matched before it stay added. A null observer list is valid and
	 * adds nothing.
	 */
	public boolean isObserverListValid(Organization organization) {
		if(groupParameter.isObservedByAll()) {
			Collection<AdministrativeGroup> filteredGroups = 
				this.organizationService.getViewableAdministrativeGroupsInOrg(organization);
			
			for(AdministrativeGroup currentRole : filteredGroups) {
				this.observers.add(currentRole);
			}


			return true;
		} else if (this.groupParameter.getObservers() == null) {
			//If the user didn't supply anything, there's nothing to validate,
			//so just return true
			return true;
		} else {
			Collection<AdministrativeGroup> viewableRoles = this.organizationService.getViewableAdministrativeGroupsInOrg(organization);

			for(SoapObserver currentObserver : this.groupParameter.getObservers().getObserver()) {
				if(!StringUtility.isEmptyString(currentObserver.getName())) {
					boolean observerIsValid = false;
					
					for(AdministrativeGroup role : viewableRoles) {
						if(currentObserver.getName().equalsIgnoreCase(role.getName())) {
							observerIsValid = true;
							//We found a group that matches, once we do a match we need to get outta here
							//by breaking the loop.
							this.observers.add(role);
							break;
						}
					}
					if(!observerIsValid) {
						return false;
					}
				}
			}
		}
		//If we made it to the end, return true;
		return true;
	}
	

	/**
	 * A blank name keeps the current target name. Every other field is overwritten, even with null
	 * or empty values, and the status always follows the active flag.
	 */
	public Group getUpdatedGroup() {
		//Set the flag, so that all observers can view
		group.setAllRolesObserve(groupParameter.isObservedByAll());
		CoverageStatus status = group.getStatus();

		if(!StringUtility.isEmptyString(groupParameter.getName())) {
			//It is valid, so update it
			group.setTargetName(groupParameter.getName());
		} 
		if(groupParameter.isActive()) {
			status = CoverageStatus.ACTIVE;
		} else {
			status = CoverageStatus.INACTIVE;
		}
		
		group.setStatus(status);

		group.setDescription(groupParameter.getDescription());
		group.setExternallyOwned(groupParameter.isExternallyOwned());
		group.setAllowedDuplicates(groupParameter.isAllowDuplicates());
		group.setUseEmergencyDevice(groupParameter.isUseDefaultDevices());
		group.setTimezone(timeZone);
		group.setSite(site);
		group.setSupervisors(supervisors);
		group.setObservers(observers);

		return group;
	}
	
	/**
	 * Also sets the category and organization. The name is taken as given, even when empty.
	 */
	public Group createGroup() {
		group.setCategory(RecipientCategory.GROUP);
		group.setOrganization(organization);
		group.setTargetName(groupParameter.getName());
		//Set the flag, so that all observers can view
		group.setAllRolesObserve(groupParameter.isObservedByAll());
		CoverageStatus status = group.getStatus();
		if(groupParameter.isActive()) {
			status = CoverageStatus.ACTIVE;
		} else {
			status = CoverageStatus.INACTIVE;
		}
		
		group.setStatus(status);

		group.setDescription(groupParameter.getDescription());
		group.setExternallyOwned(groupParameter.isExternallyOwned());
		group.setAllowedDuplicates(groupParameter.isAllowDuplicates());
		group.setUseEmergencyDevice(groupParameter.isUseDefaultDevices());
		group.setTimezone(timeZone);
		group.setSite(site);
		group.setSupervisors(supervisors);
		group.setObservers(observers);

		return group;
	}
	
	public Group getGroup() {
		return group;
	}


	public void setGroup(Group group) {
		this.group = group;
	}

	public SoapGroupParameter getGroupParameter() {
		return groupParameter;
	}
	
	public void setGroupParameter(SoapGroupParameter groupParameter) { 
		this.groupParameter = groupParameter;		
	}

	public OrganizationService getOrganizationService() {
		return organizationService;
	}

	public void setOrganizationService(OrganizationService organizationService) {
		this.organizationService = organizationService;
	}

	public PersonService getPersonService() {
		return personService;
	}


	public void setPersonService(PersonService personService) {
		this.personService = personService;
	}


	public GroupService getGroupService() {
		return groupService;
	}


	public void setGroupService(GroupService groupService) {
		this.groupService = groupService;
	}
	

	public Organization getOrganization() {
		return organization;
	}


	public void setOrganization(Organization organization) {
		this.organization = organization;
	}

	/**
	 * A null or empty name counts as not in use. Otherwise groupService, organization and group
	 * must all be set.
	 */
	public boolean checkIfNameInUse()
	{
		if(groupParameter.getName()!=null && groupParameter.getName().length()>0)
		{
			return groupService.checkIfTargetNameExistsForOrg(groupParameter.getName(), organization.getId(), group.getId());
		}
		return false;
	}

}
