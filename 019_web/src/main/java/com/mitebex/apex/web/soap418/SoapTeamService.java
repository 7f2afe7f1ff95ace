/*
 * Applies a SOAP team request to an existing Team entity. The request is held in team and read by
 * each validate and get method; validateTeamMembers also resolves every member and appends to
 * members, delayList and inRotationList, which updateTeam later copies onto teamToUpdate before
 * saving it. The services and organization must come from init or the setters, and group,
 * rotationStart and teamToUpdate from their setters, before validation and update run. The lists
 * only ever grow, so running member validation twice on one instance appends each member twice.
 */
package com.mitebex.apex.web.soap418;

import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.DynamicTeamImpl;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.RotationDirection;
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
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.SoapTeamMember;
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

	/**
	 * Incoming request that every validate and get method reads; it must be set before any of them
	 * is called.
	 */
	SoapTeam team;
	String group;
	Date rotationStart;
	/**
	 * For each accepted member of the five handled categories, one entry is added here and one to
	 * each of the two lists below, so their indexes line up in request order.
	 */
	List<GroupableRecipient> members = new ArrayList<GroupableRecipient>();
	List<Integer> delayList = new ArrayList<Integer>();
	List<Boolean> inRotationList = new ArrayList<Boolean>();

	Team teamToUpdate;

	public void init(Organization org, OrganizationService orgSvc, PersonService pSvc, GroupService gSvc, TeamService tSvc, AccessService aSvc, DynamicTeamService dSvc)
	{
		organization = org;
		organizationService = orgSvc;
		personService = pSvc;
		groupService = gSvc;
		teamService = tSvc;
		accessService = aSvc;
		dynamicTeamService = dSvc;
	}

	/**
	 * Accepts only months, weeks or days, compared case-insensitively, then resolves the constant
	 * by upper-casing the input, so "weeks" gives WEEKS; any other unit gives null. A null unit
	 * would fail on the first call, so callers check for empty first, as validateRotation does.
	 */
	public TimeUnit getTimeUnit()
	{
		if(team.getRotationUnit().equalsIgnoreCase(TimeUnit.MONTHS.getFormattedName())
				|| team.getRotationUnit().equalsIgnoreCase(TimeUnit.WEEKS.getFormattedName())
				|| team.getRotationUnit().equalsIgnoreCase(TimeUnit.DAYS.getFormattedName()))
			return TimeUnit.valueOf(team.getRotationUnit().toUpperCase());
		return null;
	}

	/**
	 * Only SECOND_TO_FIRST and LAST_TO_FIRST are accepted, matched case-insensitively against
	 * their toString; any other text yields null.
	 */
	public RotationDirection getRotationDirection()
	{
		if(team.getRotationDirection().equalsIgnoreCase(RotationDirection.SECOND_TO_FIRST.toString())
				|| team.getRotationDirection().equalsIgnoreCase(RotationDirection.LAST_TO_FIRST.toString()))
			return RotationDirection.valueOf(team.getRotationDirection().toUpperCase());
		return null;
	}

	/**
	 * Returns null when valid; otherwise the status names the first problem found. The other
	 * validate methods follow the same convention.
	 */
	public SoapReturnStatus validateRotationDirection()
	{
		if(StringUtility.isEmptyString(team.getRotationDirection()))
			return SoapReturnStatus.MISSING_ROTATION_DIRECTION;

		RotationDirection rotationDirection = getRotationDirection();
		if(rotationDirection == null)
			return SoapReturnStatus.INVALID_ROTATION_DIRECTION;

		return null;
	}

	public SoapReturnStatus validateRotation()
	{
		// Rotation
		if(StringUtility.isEmptyString(team.getRotationInterval()))
			return SoapReturnStatus.MISSING_ROTATION_INTERVAL;
		try
		{
			// "0" is rejected by the check below, and "abc" throws NumberFormatException, which
			// the catch maps to the same status.
			int rotation = Integer.parseInt(team.getRotationInterval());
			if(rotation <= 0)
				return SoapReturnStatus.INVALID_ROTATION_INTERVAL;
		}
		catch(Exception e)
		{
			return SoapReturnStatus.INVALID_ROTATION_INTERVAL;
		}

		if(StringUtility.isEmptyString(team.getRotationUnit()))
			return SoapReturnStatus.MISSING_ROTATION_UNIT;

		TimeUnit rotationUnit = getTimeUnit();
		if(rotationUnit == null)
			return SoapReturnStatus.INVALID_ROTATION_UNIT;

		// The start is only checked for presence here; the Date actually used comes from the
		// rotationStart field.
		if(StringUtility.isEmptyString(team.getRotationStart()))
			return SoapReturnStatus.MISSING_ROTATION_START;

		return null;
	}

	/**
	 * A missing or unrecognized type yields null rather than an error.
	 */
	public TeamType getTeamType()
	{
		if(team.getType() == null)
			return null;
		else if(team.getType().equalsIgnoreCase(TeamType.BASIC.getFormattedName()))
			return TeamType.BASIC;
		else if(team.getType().equalsIgnoreCase(TeamType.EVENT_BASED_ROUND_ROBIN.getFormattedName()))
			return TeamType.EVENT_BASED_ROUND_ROBIN;
		else if(team.getType().equalsIgnoreCase(TeamType.TIME_BASED_ROUND_ROBIN.getFormattedName()))
			return TeamType.TIME_BASED_ROUND_ROBIN;

		return null;
	}

	/**
	 * An empty or absent member list counts as valid and leaves the lists untouched. The loop
	 * stops at the first bad member, but members accepted before it stay in the lists.
	 */
	public SoapReturnStatus validateTeamMembers()
	{
		// Team Members
		if(team.getMembers() == null || team.getMembers().getMember() == null || team.getMembers().getMember().length == 0)
			return null;

		for(SoapTeamMember mTeamMember : team.getMembers().getMember())
		{
			RecipientCategory type = null;

			// Validate the delay
			int delay = 0;
			try
			{
				// Delay must parse to a non-negative integer; "-5" or "" both give
				// INVALID_DELAY_TIME.
				delay = Integer.parseInt(mTeamMember.getDelay());
				if(delay < 0)
					return SoapReturnStatus.INVALID_DELAY_TIME;
			}
			catch(Exception e)
			{
				return SoapReturnStatus.INVALID_DELAY_TIME;
			}

			// Validate the targetName
			try
			{
				// An unknown category name throws IllegalArgumentException and a null type throws
				// NullPointerException; both, and any exception from the lookups, are reported as
				// INVALID_MEMBER_TYPE.
				type = RecipientCategory.valueOf(mTeamMember.getType().toUpperCase());
				if(!validateTeamMembers(type, mTeamMember.getTargetName(), organization.getId()))
					return SoapReturnStatus.UNKNOWN_MEMBER;

				// Delay and rotation flag are recorded only after the lookup succeeded, keeping
				// them aligned with members.
				delayList.add(delay);
				inRotationList.add(mTeamMember.isInRotation());
			}
			catch(Exception e)
			{
				return SoapReturnStatus.INVALID_MEMBER_TYPE;
			}
		}
		return null;

	}

	/**
	 * Checks whether or not the members assigned to the team are duplicated
	 * 
	 * @return true if at least one member appears more than once with the
	 *         same target name and type.
	 */
	public boolean isDuplicatedMember()
	{
		if(team.getMembers() == null || team.getMembers().getMember() == null)
			return false;

		for(SoapTeamMember firstMember : team.getMembers().getMember())
		{
			// Each member also matches itself, so one match is expected and a second proves a
			// duplicate. Comparison is case-sensitive: "person" and "PERSON" with the same target
			// name are not counted as duplicates, though both parse to the same category.
			int duplicate = 0;
			for(SoapTeamMember secondMember : team.getMembers().getMember())
			{
				if(firstMember.getTargetName().equals(secondMember.getTargetName()) && firstMember.getType().equals(secondMember.getType()))
					duplicate++;
				if(duplicate > 1)
					return true;
			}
		}
		return false;
	}

	public Organization getOrganization()
	{
		return organization;
	}

	public void setOrganization(Organization organization)
	{
		this.organization = organization;
	}

	public OrganizationService getOrganizationService()
	{
		return organizationService;
	}

	public void setOrganizationService(OrganizationService organizationService)
	{
		this.organizationService = organizationService;
	}

	public PersonService getPersonService()
	{
		return personService;
	}

	public void setPersonService(PersonService personService)
	{
		this.personService = personService;
	}

	public SoapTeam getTeam()
	{
		return team;
	}

	public void setTeam(SoapTeam team)
	{
		this.team = team;
	}

	public List<GroupableRecipient> getMembers()
	{
		return members;
	}

	public void setMembers(List<GroupableRecipient> members)
	{
		this.members = members;
	}

	public String getGroup()
	{
		return group;
	}

	public void setGroup(String group)
	{
		this.group = group;
	}

	public List<Integer> getDelayList()
	{
		return delayList;
	}

	public void setDelayList(List<Integer> delayList)
	{
		this.delayList = delayList;
	}

	public List<Boolean> getInRotationList()
	{
		return inRotationList;
	}

	public void setInRotationList(List<Boolean> inRotationList)
	{
		this.inRotationList = inRotationList;
	}

	/**
	 * Looks the target name up for its category and appends the recipient to members on success.
	 * An empty name fails before any lookup; a category without a branch here returns true without
	 * adding anything.
	 */
	private boolean validateTeamMembers(RecipientCategory type, String targetName, long orgId)
	{
		if(StringUtility.isEmptyString(targetName))
			return false;

		if(type.equals(RecipientCategory.PERSON))
		{
			Person person = personService.getPersonByTargetNameInOrg(targetName, orgId);
			if(person == null)
				return false;
			members.add(person);
		}

		if(type.equals(RecipientCategory.GROUP))
		{
			Group coverage = groupService.getCoverageByTargetName(organization, targetName);
			if(coverage == null)
				return false;
			members.add(coverage);
		}

		if(type.equals(RecipientCategory.DEVICE))
		{
			Device device = (Device) accessService.getRecipientDeviceByTargetName(organization, targetName);
			if(device == null)
				return false;
			members.add(device);
		}

		if(type.equals(RecipientCategory.TEAM))
		{
			// Teams are looked up by group and target name joined with a pipe, e.g. group "Ops"
			// and target "OnCall" give "Ops|OnCall".
			Team aTeam = (Team) accessService.getGroupTeamRecipientByTargetName(organization, group + "|" + targetName);
			if(aTeam == null)
				return false;
			members.add(aTeam);
		}

		if(type.equals(RecipientCategory.DYNAMIC_TEAM))
		{
			Collection<DynamicTeam> dynamicTeams = new ArrayList<DynamicTeam>();
			dynamicTeams = dynamicTeamService.getDynamicTeams(organization);

			boolean validDynamicTeam = false;
			// Scans every dynamic team of the organization and takes the first whose target name
			// matches case-insensitively; the raw List cast lets a DynamicTeam go into the
			// GroupableRecipient list.
			for(DynamicTeam dynTeam : dynamicTeams)
			{
				if(dynTeam.getTargetName().equalsIgnoreCase(targetName))
				{
					validDynamicTeam = true;
					DynamicTeam aDynTeam = new DynamicTeamImpl();
					aDynTeam = dynTeam;
					((List) members).add(aDynTeam);
					break;
				}
			}
			return validDynamicTeam;
		}
		return true;
	}

	public Date getRotationStart()
	{
		return rotationStart;
	}

	public void setRotationStart(Date rotationStart)
	{
		this.rotationStart = rotationStart;
	}

	public Team getTeamToUpdate()
	{
		return teamToUpdate;
	}

	public void setTeamToUpdate(Team teamToUpdate)
	{
		this.teamToUpdate = teamToUpdate;
	}

	/**
	 * Copies the request onto teamToUpdate and persists it; validation is expected to have run
	 * first so the lists are filled. The name only overwrites subTargetName when non-empty, so an
	 * empty name keeps the old one.
	 */
	public SoapReturnStatus updateTeam()
	{
		/* update the team's attributes */
		teamToUpdate.setDescription(this.team.getDescription());
		teamToUpdate.setType(this.getTeamType());
		teamToUpdate.setVisible(this.team.isReuse());
		teamToUpdate.setExternallyOwned(this.team.isExternallyOwned());

		teamToUpdate.setRotationDirection(this.getRotationDirection());

		if(!StringUtility.isEmptyString(this.team.getName()))
			teamToUpdate.setSubTargetName(this.team.getName());

		// set the members list; a failure here means a circular member reference
		try
		{
			teamToUpdate.setMembers(members);
		}
		catch(Exception e)
		{
			return SoapReturnStatus.CIRCULAR_TEAM_MEMBER_REFERENCE;
		}

		// Undoes the trial assignment; the member list reaches persistence through
		// saveOrUpdateTeam below.
		teamToUpdate.setMembers(null);

		// The escalation list is rebuilt from scratch, one entry per delay in member order, so
		// delays 0, 5 and 10 give three escalations.
		teamToUpdate.getEscalationList().clear();

		for(int delay : delayList)
		{
			teamToUpdate.getEscalationList().add(new TeamEscalation(delay, TeamEscalation.DEFAULT_TYPE));
		}

		// Rotation settings are only written for time-based round robin; the interval is parsed
		// again and relies on validateRotation having accepted it.
		if(teamToUpdate.getType().equals(TeamType.TIME_BASED_ROUND_ROBIN))
		{
			teamToUpdate.setRotationStart(this.rotationStart);
			teamToUpdate.setRotationIntervalUnits(getTimeUnit());
			teamToUpdate.setRotationIntervalValue(Integer.parseInt(this.team.getRotationInterval()));
			teamToUpdate.setInRotationList(inRotationList);
		}

		teamService.saveOrUpdateTeam(teamToUpdate, members);

		// Reaching the end means success, signalled by null like the validate methods.
		return null;

	}
}
