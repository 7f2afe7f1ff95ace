/*
 * Validates a SOAP team request and applies it to an existing team entity. The services and
 * organization are set by init or setters, and the request goes in through setTeam, setGroup,
 * setRotationStart and setTeamToUpdate. validateRotation and isDuplicatedMember only check the
 * request. validateTeamMembers resolves each member against the organization and fills three
 * parallel lists: recipients, delays and rotation flags. updateTeam then copies the request fields
 * and those lists onto teamToUpdate and saves it through TeamService, so the lists must be filled
 * before it runs.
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
	/**
	 * Scopes every member lookup: person lookups use its id, and group, device, team and dynamic
	 * team lookups pass the object itself.
	 */
	Organization organization;
	OrganizationService organizationService;
	PersonService personService;
	GroupService groupService;
	TeamService teamService;
	AccessService accessService;
	DynamicTeamService dynamicTeamService;
	
	/**
	 * The incoming request; group is prefixed to team member names for lookup, and rotationStart
	 * is applied by updateTeam as given rather than parsed from the request's rotation start
	 * string.
	 */
	SoapTeam team;
	String group;
	Date rotationStart;
	
	/**
	 * Filled together by validateTeamMembers so that index k in each list refers to the same
	 * member. Nothing clears them, so a second validation run appends to the earlier entries.
	 */
	List<GroupableRecipient> members = new ArrayList<GroupableRecipient>();
	List<Integer> delayList = new ArrayList<Integer>();
	List<Boolean> inRotationList = new ArrayList<Boolean>();
	
	/**
	 * The persisted team that updateTeam overwrites and saves; it must be set before updateTeam is
	 * called.
	 */
	Team teamToUpdate;
	
	public void init(Organization organization, OrganizationService organizationService,
			PersonService personService, GroupService groupService, TeamService teamService, AccessService accessService,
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
	 * Accepts only the formatted names of MONTHS, WEEKS and DAYS, ignoring case, and returns null
	 * for any other unit. The unit must be non-null, which validateRotation checks before calling
	 * this.
	 */
	public TimeUnit getTimeUnit()
	{
		if (team.getRotationUnit().equalsIgnoreCase(TimeUnit.MONTHS.getFormattedName()) ||
		    team.getRotationUnit().equalsIgnoreCase(TimeUnit.WEEKS.getFormattedName()) ||
		    team.getRotationUnit().equalsIgnoreCase(TimeUnit.DAYS.getFormattedName()))
		{
			return TimeUnit.valueOf(team.getRotationUnit().toUpperCase());
		}
		return null;
	}
	
	/**
	 * Checks interval, unit and start in that order and returns the first failure status, or null
	 * when all three pass.
	 */
	public SoapReturnStatus validateRotation()
	{
		// valid rotation interval
		if (StringUtility.isEmptyString(team.getRotationInterval()))
			return SoapReturnStatus.MISSING_ROTATION_INTERVAL;
		try
		{
			// For example, "3" passes, while "0", "-2" and "abc" all give
			// INVALID_ROTATION_INTERVAL; the parse failure is caught below.
			int rotationInterval = Integer.parseInt(team.getRotationInterval());
			if (rotationInterval <= 0)
				return SoapReturnStatus.INVALID_ROTATION_INTERVAL;
		} catch (Exception e)
		{
			return SoapReturnStatus.INVALID_ROTATION_INTERVAL;
		}
		
		// valid rotation unit
		if (StringUtility.isEmptyString(team.getRotationUnit()))
			return SoapReturnStatus.MISSING_ROTATION_UNIT;
		TimeUnit timeUnit = getTimeUnit();
		if (timeUnit == null)
			return SoapReturnStatus.INVALID_ROTATION_UNIT;
		
		// rotation start
		if (StringUtility.isEmptyString(team.getRotationStart()))
			return SoapReturnStatus.MISSING_ROTATION_START;
		
		// The start is only checked for presence, not parsed; updateTeam uses the separately set
		// rotationStart date.
		return null;
	}
	
	/**
	 * Maps the request type to a TeamType by formatted name, ignoring case; a null or unrecognised
	 * type yields null.
	 */
	public TeamType getTeamType()
	{
		if (team.getType() == null)
			return null;
		else if (team.getType().equalsIgnoreCase(TeamType.BASIC.getFormattedName()))
			return TeamType.BASIC;
		else if (team.getType().equalsIgnoreCase(TeamType.EVENT_BASED_ROUND_ROBIN.getFormattedName()))
			return TeamType.EVENT_BASED_ROUND_ROBIN;
		else if (team.getType().equalsIgnoreCase(TeamType.TIME_BASED_ROUND_ROBIN.getFormattedName()))
			return TeamType.TIME_BASED_ROUND_ROBIN;
		else
			return null;	
	}
	
	/**
	 * Returns null when there are no members or all resolve. Otherwise it stops at the first bad
	 * member, leaving the lists holding the members accepted before it.
	 */
	public SoapReturnStatus validateTeamMembers()
	{
		// no team members to validate
		if (team.getMembers() == null || team.getMembers().getMember() == null ||
			team.getMembers().getMember().length == 0)
			return null;
		
		for (SoapTeamMember teamMember : team.getMembers().getMember())
		{
			RecipientCategory category = null;
			
			// valid delay
			int delay = 0;
			try
			{
				// A delay of "0" is accepted; "-1" or a non-numeric value returns
				// INVALID_DELAY_TIME.
				delay = Integer.parseInt(teamMember.getDelay());
				if (delay < 0)
					return SoapReturnStatus.INVALID_DELAY_TIME;
			} catch (Exception e)
			{
				return SoapReturnStatus.INVALID_DELAY_TIME;
			}
			
			// valid member type
			try
			{
				// An unknown type makes valueOf throw, giving INVALID_MEMBER_TYPE. Any exception
				// thrown by the lookup inside this try also maps to that status.
				category = RecipientCategory.valueOf(teamMember.getType().toUpperCase());
				if (validateTeamMembers(category, teamMember.getTargetName(), organization.getId()))
				{
					// Appended only after the recipient has been added to members, which keeps the
					// three lists aligned.
					delayList.add(delay);
					inRotationList.add(teamMember.inRotation); 
				}
				else
				{
					return SoapReturnStatus.UNKNOWN_MEMBER;
				}
			} catch (Exception e)
			{
				return SoapReturnStatus.INVALID_MEMBER_TYPE;
			}
		}
		
		return null;
	}
	
	/**
	 * Reports true when two members share both target name and type, compared case-sensitively.
	 * For example, ("ann","PERSON") twice is a duplicate, but ("ann","PERSON") and ("ann","GROUP")
	 * is not.
	 */
	public boolean isDuplicatedMember()
	{
		// no team members to validate
		if (team.getMembers() == null || team.getMembers().getMember() == null)
			return false;
		
		for (SoapTeamMember teamMember : team.getMembers().getMember()) {
			int duplicatedMember = 0;
			for (SoapTeamMember eachTeamMember : team.getMembers().getMember()) {
				// The inner loop also matches the member against itself, so a count of 1 is
				// expected and only a second match means a duplicate.
				if (teamMember.getTargetName().equals(eachTeamMember.getTargetName())
						&& teamMember.getType().equals(eachTeamMember.getType())) {
					duplicatedMember = duplicatedMember + 1;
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

	/**
	 * Returns the live list that validateTeamMembers appends to and updateTeam saves.
	 */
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
	 * Resolves one member in the organization and adds it to members on success. Returns false for
	 * an empty target name or a failed lookup.
	 */
	private boolean validateTeamMembers(RecipientCategory type, String targetName, long orgId) {
		if (StringUtility.isEmptyString(targetName)) {
			return false;
		}
		else {
			// The category checks are independent ifs. A category outside these five returns true
			// without adding a recipient.
			if (type.equals(RecipientCategory.PERSON)) {
				Person person = personService.getPersonByTargetNameInOrg(targetName, orgId);
				if (person == null)
					return false;
				else
					members.add(person);
			}

			if (type.equals(RecipientCategory.GROUP)) {
				Group group = groupService.getCoverageByTargetName(
						this.organization, targetName);
				if (group == null)
					return false;
				else
					members.add(group);
			}

			if (type.equals(RecipientCategory.DEVICE)) {
				Device device = (Device) accessService.getRecipientDeviceByTargetName(
						this.organization, targetName);
				if (device == null)
					return false;
				else
					members.add(device);
			}

			if (type.equals(RecipientCategory.TEAM)) {
				// Team members are looked up by group and name joined with a bar; group "Ops" and
				// target "Night" give "Ops|Night".
				Team aTeam = (Team) accessService.getGroupTeamRecipientByTargetName(
						this.organization, this.group+"|"+targetName);
				if (aTeam == null)
					return false;
				else
					members.add(aTeam);
			}
			
			if (type.equals(RecipientCategory.DYNAMIC_TEAM)) {
				Collection<DynamicTeam> dynamicTeams = new ArrayList<DynamicTeam>();
				dynamicTeams = this.dynamicTeamService.getDynamicTeams(organization);
				boolean validDynamicTeam = false;
				// Dynamic teams are matched by a case-insensitive scan of every dynamic team in
				// the organization, and the first match is added.
				for (DynamicTeam dynTeam : dynamicTeams) {
					if (dynTeam.getTargetName().equalsIgnoreCase(targetName)) {
						validDynamicTeam = true;
						DynamicTeam aDynTeam = new DynamicTeamImpl();
						aDynTeam = dynTeam;
						members.add(aDynTeam);
						break;
					}
				}
				return validDynamicTeam;
			}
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
	
	/**
	 * Copies the request onto teamToUpdate and saves it with the resolved members. Returns
	 * CIRCULAR_TEAM_MEMBER_REFERENCE if the member assignment throws, or null after saving.
	 */
	public SoapReturnStatus updateTeam()
	{
		teamToUpdate.setDescription(team.getDescription());
		teamToUpdate.setType(getTeamType());
		teamToUpdate.setVisible(team.isReuse());
		teamToUpdate.setExternallyOwned(team.isExternallyOwned());
		// An empty name leaves the existing sub target name unchanged.
		if (!StringUtility.isEmptyString(team.getName()))
		{
			teamToUpdate.setSubTargetName(team.getName());
		}
		// Rotation settings are written only for time-based round robin teams; other types keep
		// whatever rotation values the entity already had.
		if (teamToUpdate.getType().equals(TeamType.TIME_BASED_ROUND_ROBIN))
		{
			teamToUpdate.setRotationStart(rotationStart);
			teamToUpdate.setRotationIntervalUnits(getTimeUnit());
			// Parsed again here, so this relies on validateRotation having accepted the interval;
			// otherwise NumberFormatException propagates.
			teamToUpdate.setRotationIntervalValue(Integer.parseInt(team.getRotationInterval()));
			teamToUpdate.setInRotationList(inRotationList);
		}
		
		// Any exception from this trial assignment is reported as a circular reference. The field
		// changes made above stay on the entity, but this method does not save it.
		try
		{
			teamToUpdate.setMembers(members);
		} catch (Exception e)
		{
			return SoapReturnStatus.CIRCULAR_TEAM_MEMBER_REFERENCE;
		}
		// The member list is cleared on the entity and passed to saveOrUpdateTeam as a separate
		// argument instead.
		teamToUpdate.setMembers(null);
		
		// Rebuilds escalations as one default-type entry per member delay, in member order; delays
		// [0, 5, 10] give three escalations.
		teamToUpdate.getEscalationList().clear();
		for (int delay : delayList)
		{
			teamToUpdate.getEscalationList().add(new TeamEscalation(delay, TeamEscalation.DEFAULT_TYPE));
		}
	
		teamService.saveOrUpdateTeam(teamToUpdate, members);
		return null;
	}
}
