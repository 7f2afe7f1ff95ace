/*
 * Checks a SoapTeam request and applies it to an existing Team. Services arrive through init, the
 * request through setTeam and the owning group name through setGroup. validateRotation and
 * validateTeamMembers return a SoapReturnStatus on failure and null on success.
 * validateTeamMembers resolves each member and appends the recipient, its delay and its
 * in-rotation flag to shared lists. updateTeam reads those lists along with rotationStart and
 * teamToUpdate, so members must be validated before it runs.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.DynamicTeamImpl;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.TeamEscalation;
import com.mitebex.apex.model.TeamType;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.services.view.AccessService;
import com.mitebex.apex.services.view.DynamicTeamService;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.services.view.TeamService;
import com.mitebex.foundation.utility.StringUtility;
import com.mitebex.foundation.utility.TimeUnit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class SoapTeamService
{
	Organization organization;
	OrganizationService organizationService;
	PersonService personService;
	GroupService groupService;
	TeamService teamService;
	AccessService accessService;
	DynamicTeamService dynamicTeamService;
	SoapTeam team;
	String group;
	Date rotationStart;
	/**
	 * Filled by validateTeamMembers in request order and read by updateTeam; entries are appended
	 * and never cleared in this class, so each validation run adds to what earlier runs left.
	 */
	List<GroupableRecipient> members = new ArrayList<GroupableRecipient>();
	List<Integer> delayList = new ArrayList<Integer>();
	List<Boolean> inRotationList = new ArrayList<Boolean>();
	Team teamToUpdate;
	
	public void init(Organization organization, 
				OrganizationService organizationService, 
				PersonService personService, 
				GroupService groupService, 
				TeamService teamService, 
				AccessService accessService,
				DynamicTeamService dynamicTeamService)
	{
		this.organization = organization;
		this.organizationService = organizationService;
		this.personService = personService;
		this.groupService = groupService;
		this.teamService = teamService;
		this.accessService = accessService;
		this.dynamicTeamService = dynamicTeamService;
	}
	
	/**
	 * Accepts only the months, weeks and days units, matched case-insensitively against their
	 * formatted names; any other value gives null. valueOf gets the upper-cased input, so this
	 * depends on those formatted names upper-casing to the constant names.
	 */
	public TimeUnit getTimeUnit()
	{
		if(team.getRotationUnit().equalsIgnoreCase(TimeUnit.MONTHS.getFormattedName()) ||
			team.getRotationUnit().equalsIgnoreCase(TimeUnit.WEEKS.getFormattedName()) ||
			team.getRotationUnit().equalsIgnoreCase(TimeUnit.DAYS.getFormattedName()))
		{
			return TimeUnit.valueOf(team.getRotationUnit().toUpperCase());
		}
		return null;
	}
	
	/**
	 * Returns the first failure in this order: interval missing, interval not a positive integer
	 * ("0", "-3" and "2.5" all fail), unit missing, unit unsupported, start missing. The start
	 * text is only checked for presence; updateTeam uses the Date from setRotationStart.
	 */
	public SoapReturnStatus validateRotation()
	{
		
		if(StringUtility.isEmptyString(team.getRotationInterval()))
		{
			return SoapReturnStatus.MISSING_ROTATION_INTERVAL;
		}
		
		try
		{
			int rotationInterval = Integer.parseInt(team.getRotationInterval());
			if(rotationInterval <= 0)
			{
				return SoapReturnStatus.INVALID_ROTATION_INTERVAL;
			}
		}
		catch(Exception e)
		{
			return SoapReturnStatus.INVALID_ROTATION_INTERVAL;
		}
		
		if(StringUtility.isEmptyString(team.getRotationUnit()))
		{
			return SoapReturnStatus.MISSING_ROTATION_UNIT;
		}
		
		TimeUnit timeUnit = getTimeUnit();
		if(timeUnit == null)
		{
			return SoapReturnStatus.INVALID_ROTATION_UNIT;
		}
		
		if(StringUtility.isEmptyString(team.getRotationStart()))
		{
			return SoapReturnStatus.MISSING_ROTATION_START;
		}
		
		return null;
	}
	
	/**
	 * An absent type, or one matching none of the four formatted names (case-insensitively), gives
	 * null.
	 */
	public TeamType getTeamType()
	{
		if(team.getType() == null)
		{
			return null;
		}
		
		if(team.getType().equalsIgnoreCase(TeamType.BASIC.getFormattedName()))
		{
			return TeamType.BASIC;
		}
		else if(team.getType().equalsIgnoreCase(TeamType.EVENT_BASED_ROUND_ROBIN.getFormattedName()))
		{
			return TeamType.EVENT_BASED_ROUND_ROBIN;
		}
		else if(team.getType().equalsIgnoreCase(TeamType.TIME_BASED_ROUND_ROBIN.getFormattedName()))
		{
			return TeamType.TIME_BASED_ROUND_ROBIN;
		}
		else if(team.getType().equalsIgnoreCase(TeamType.COVERAGE_BASED_ROTATION.getFormattedName()))
		{
			return TeamType.COVERAGE_BASED_ROTATION;
		}
		return null;
	}
	
	/**
	 * An absent or empty member list passes and adds nothing. Otherwise the first failing member
	 * is returned, and entries from the members before it are already appended.
	 */
	public SoapReturnStatus validateTeamMembers()
	{
		if (team.getMembers() == null || team.getMembers().getMember() == null || team.getMembers().getMember().length == 0)
		{
			return null;
		}
		
		SoapTeamMember[] teamMembers = team.getMembers().getMember();
		
		for (SoapTeamMember teamMember : teamMembers)
		{
			RecipientCategory category = null;
			int delay = 0;
			try
			{
				// "0" and "15" pass; "-1" or a null delay gives INVALID_DELAY_TIME.
				delay = Integer.parseInt(teamMember.getDelay());
				if(delay < 0)
				{
					return SoapReturnStatus.INVALID_DELAY_TIME; 
				}
			}
			catch(Exception e)
			{
				return SoapReturnStatus.INVALID_DELAY_TIME;
			}
			try
			{
				// An unknown type name makes valueOf throw; this broad catch also turns any
				// exception from the lookup into INVALID_MEMBER_TYPE.
				category = RecipientCategory.valueOf(teamMember.getType().toUpperCase());
				if(!validateTeamMembers(category, teamMember.getTargetName(), organization.getId()))
				{
					return SoapReturnStatus.UNKNOWN_MEMBER;
				}
				// For the categories the lookup resolves, the recipient was appended first, so one
				// member's recipient, delay and flag share an index.
				delayList.add(delay);
				inRotationList.add(teamMember.inRotation);
			}
			catch(Exception e)
			{
				return SoapReturnStatus.INVALID_MEMBER_TYPE;
			}
		}
		
		return null;
	}
	
	/*
	 * Checks whether the team lists the same member (same target name and type) more than once.
	 */
	public boolean isDuplicatedMember()
	{
		if (team.getMembers() == null || team.getMembers().getMember() == null)
			return false;
		
		// Each member is also compared with itself, so the first match is expected and a second
		// means a repeat; "Ops" and "ops" count as different.
		for (SoapTeamMember teamMember1 : team.getMembers().getMember())
		{
			int duplicatedMember = 0;
			for (SoapTeamMember teamMember2 : team.getMembers().getMember())
			{
				if (teamMember1.getTargetName().equals(teamMember2.getTargetName()) &&
					teamMember1.getType().equals(teamMember2.getType()))
				{
					duplicatedMember++;
					if (duplicatedMember > 1)
						return true;
				}
			}
		}
		
		return false;
	}

	public Organization getOrganization() {
		return organization;
	}

	public void setOrganization(Organization organization) {
		this.organization = organization;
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

	public SoapTeam getTeam() {
		return team;
	}

	public void setTeam(SoapTeam team) {
		this.team = team;
	}

	public List<GroupableRecipient> getMembers() {
		return members;
	}

	public void setMembers(List<GroupableRecipient> members) {
		this.members = members;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public List<Integer> getDelayList() {
		return delayList;
	}

	public void setDelayList(List<Integer> delayList) {
		this.delayList = delayList;
	}

	public List<Boolean> getInRotationList() {
		return inRotationList;
	}

	public void setInRotationList(List<Boolean> inRotationList) {
		this.inRotationList = inRotationList;
	}

	/**
	 * Looks the name up by category in the organization and appends the found recipient to
	 * members; an empty name or a failed lookup returns false without appending.
	 */
	private boolean validateTeamMembers(RecipientCategory type, String targetName, long orgId)
	{
		if(StringUtility.isEmptyString(targetName))
		{
			return false;
		}
		
		if(type.equals(RecipientCategory.PERSON))
		{
			Person person = personService.getPersonByTargetNameInOrg(targetName, orgId);
			if(person == null)
			{
				return false;
			}
			members.add(person);
		}
		
		if(type.equals(RecipientCategory.GROUP))
		{
			Group group = groupService.getCoverageByTargetName(organization, targetName);
			if(group == null)
			{
				return false;
			}
			members.add(group);
		}
		
		if(type.equals(RecipientCategory.DEVICE))
		{
			Device device = (Device) accessService.getRecipientDeviceByTargetName(organization, targetName);
			if(device == null)
			{
				return false;
			}
			members.add(device);
		}
		
		if(type.equals(RecipientCategory.TEAM))
		{
			// Team names are qualified as group|name, so setGroup must come before validation.
			Team aTeam = (Team) accessService.getGroupTeamRecipientByTargetName(organization, this.group + "|" + targetName);
			if(aTeam == null)
			{
				return false;
			}
			members.add(aTeam);
		}
		
		if(type.equals(RecipientCategory.DYNAMIC_TEAM))
		{
			Collection <DynamicTeam> dynamicTeams = new ArrayList<DynamicTeam>();
			dynamicTeams = dynamicTeamService.getDynamicTeams(organization);
			boolean validDynamicTeam = false;

			// Scans all of the organization's dynamic teams and takes the first case-insensitive
			// name match.
			for (DynamicTeam dynTeam : dynamicTeams)
			{
				if (dynTeam.getTargetName().equalsIgnoreCase(targetName))
				{
					validDynamicTeam = true;
					DynamicTeam aDynTeam = new DynamicTeamImpl();
					aDynTeam = dynTeam;
					// dynamic teams are stored in the same recipient list
					((List) members).add(aDynTeam);
					break;
				}
			}
			if (!validDynamicTeam)
				return validDynamicTeam;
		}
		
		return true;
	}

	public Date getRotationStart() {
		return rotationStart;
	}

	public void setRotationStart(Date rotationStart) {
		this.rotationStart = rotationStart;
	}
	
	public Team getTeamToUpdate() {
		return teamToUpdate;
	}

	public void setTeamToUpdate(Team teamToUpdate) {
		this.teamToUpdate = teamToUpdate;
	}

	public SoapReturnStatus updateTeam() 
    {
        teamToUpdate.setDescription(team.getDescription());
        teamToUpdate.setType(getTeamType());
        teamToUpdate.setVisible(team.isReuse());
        teamToUpdate.setExternallyOwned(team.isExternallyOwned());
        
    	if(!StringUtility.isEmptyString(team.getName()))
    	{
    		teamToUpdate.setSubTargetName(team.getName());
    	}
    	
		// Setting the members acts as a circular-reference check. On an exception the method
		// returns before saving, but the fields copied above stay on teamToUpdate.
		try
		{
			teamToUpdate.setMembers(members);
		}
		catch (Exception e)
		{
			return SoapReturnStatus.CIRCULAR_TEAM_MEMBER_REFERENCE;
		}
		
		teamToUpdate.setMembers(null);
		// Replaces the escalation list with one default-type entry per delay, in member order; for
		// example, delays [0, 5, 10] give three entries.
		teamToUpdate.getEscalationList().clear();
        for(int delay : delayList)
        {
        	teamToUpdate.getEscalationList().add(new TeamEscalation(Integer.valueOf(delay), TeamEscalation.DEFAULT_TYPE));
        }
        // The interval is parsed again here, so validateRotation must have passed or parseInt
        // throws.
        if(teamToUpdate.getType().equals(TeamType.TIME_BASED_ROUND_ROBIN))
        {
        	teamToUpdate.setRotationStart(rotationStart);
        	teamToUpdate.setRotationIntervalUnits(getTimeUnit());
        	teamToUpdate.setRotationIntervalValue(Integer.parseInt(team.getRotationInterval()));
        	teamToUpdate.setInRotationList(inRotationList);
        }
        teamService.saveOrUpdateTeam(teamToUpdate, members);
        
        return null;
    }
}
