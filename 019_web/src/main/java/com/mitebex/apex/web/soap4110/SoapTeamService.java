/*
 * Validates a SOAP team-update request and applies it to an existing Team. A caller first supplies
 * the organization and services through init, then the request through setTeam, the group name for
 * team lookups through setGroup, the target entity through setTeamToUpdate and any parsed rotation
 * dates through their setters. Each validate method returns null when its field is acceptable and
 * a SoapReturnStatus naming the problem otherwise. validateTeamMembers also resolves each member
 * and fills lists of recipients, delays and rotation flags. updateTeam then copies the request
 * onto the target, rebuilds escalations from those lists, keeps only the rotation settings the
 * team type uses and saves it.
 */
package com.mitebex.apex.web.soap4110;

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
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.services.view.AccessService;
import com.mitebex.apex.services.view.DynamicTeamService;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.services.view.TeamService;
import com.mitebex.apex.web.services.WebServiceHelper416;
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
    /**
     * Organization that scopes every member lookup, by its id for persons and by the object for
     * the other categories; set by init or setOrganization.
     */
    Organization organization;
    OrganizationService organizationService;
    PersonService personService;
    GroupService groupService;
    TeamService teamService;
    AccessService accessService;
    DynamicTeamService dynamicTeamService;

    /**
     * The incoming request; the validate methods and the type, unit, direction and coverage
     * getters read it, so it must be set before any of them is called.
     */
    SoapTeam team;
    /**
     * Group name joined as group|target when resolving TEAM members; if it is never set, the
     * lookup key starts with the text null.
     */
    String group;
    /**
     * Dates are not parsed in this class: the caller supplies them already converted, and
     * updateTeam copies them only for the team types that use them.
     */
    Date rotationStart;
    Date nextRotation;

    /**
     * Filled by validateTeamMembers in request order: members receives each resolved recipient,
     * and delayList and inRotationList receive that member's delay and flag. Nothing here clears
     * them, so validating twice on one instance repeats entries.
     */
    List<GroupableRecipient> members = new ArrayList<>();
    List<Integer> delayList = new ArrayList<>();
    List<Boolean> inRotationList = new ArrayList<>();

    /**
     * Existing team entity that updateTeam mutates and saves; it must be set before updateTeam
     * runs.
     */
    Team teamToUpdate;

    /**
     * Call this before validateTeamMembers, getRotationCoverage or updateTeam, since those
     * dereference the services and organization stored here.
     */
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
     * Accepts only days, weeks or months, compared case-insensitively with their formatted names;
     * anything else gives null. A null unit would throw at the first comparison, which is why
     * validateRotationUnit checks for empty text first.
     */
    public TimeUnit getTimeUnit()
    {
        if (!team.getRotationUnit().equalsIgnoreCase(TimeUnit.MONTHS.getFormattedName())
                && !team.getRotationUnit().equalsIgnoreCase(TimeUnit.WEEKS.getFormattedName())
                && !team.getRotationUnit().equalsIgnoreCase(TimeUnit.DAYS.getFormattedName()))
        {
            return null;
        }

        // Converts by upper-casing the request text and looking it up as an enum constant name, so
        // weeks becomes WEEKS.
        return TimeUnit.valueOf(team.getRotationUnit().toUpperCase());
    }

    /**
     * Accepts only SECOND_TO_FIRST and LAST_TO_FIRST, matched case-insensitively against their
     * toString text; any other value gives null.
     */
    public RotationDirection getRotationDirection()
    {
        if (!team.getRotationDirection().equalsIgnoreCase(RotationDirection.SECOND_TO_FIRST.toString())
                && !team.getRotationDirection().equalsIgnoreCase(RotationDirection.LAST_TO_FIRST.toString()))
        {
            return null;
        }

        return RotationDirection.valueOf(team.getRotationDirection().toUpperCase());
    }

    /**
     * Tells an absent direction (MISSING) apart from one that maps to no accepted constant
     * (INVALID).
     */
    public SoapReturnStatus validateRotationDirection()
    {
        if (StringUtility.isEmptyString(team.getRotationDirection()))
        {
            return SoapReturnStatus.MISSING_ROTATION_DIRECTION;
        }

        RotationDirection rotationDirection = getRotationDirection();
        if (rotationDirection == null)
        {
            return SoapReturnStatus.INVALID_ROTATION_DIRECTION;
        }
        return null;
    }

    public SoapReturnStatus validateRotationInterval()
    {
        if (StringUtility.isEmptyString(team.getRotationInterval()))
        {
            return SoapReturnStatus.MISSING_ROTATION_INTERVAL;
        }

        // Non-numeric text such as two throws from parseInt and, like zero or negative values such
        // as 0 or -3, yields INVALID_ROTATION_INTERVAL; 4 passes.
        try
        {
            int rotationInterval = Integer.parseInt(team.getRotationInterval());
            if (rotationInterval <=0)
            {
                return SoapReturnStatus.INVALID_ROTATION_INTERVAL;
            }
        }
        catch (Exception e)
        {
            return SoapReturnStatus.INVALID_ROTATION_INTERVAL;
        }
        return null;
    }

    /**
     * Checks presence only; the text is not parsed here, and the Date used later comes from
     * setRotationStart.
     */
    public SoapReturnStatus validateRotationStart()
    {
        if (StringUtility.isEmptyString(team.getRotationStart()))
        {
            return SoapReturnStatus.MISSING_ROTATION_START;
        }

        return null;
    }

    /**
     * Next rotation is optional, so empty text passes. Text that is present must parse through the
     * helper and must not fall before the current instant. Any parse failure is reported as
     * INVALID_NEXT_ROTATION. The parsed date is not kept; updateTeam uses the nextRotation field
     * set by the caller.
     */
    public SoapReturnStatus validateNextRotation(WebServiceHelper416 webServiceHelper)
    {
        if (!StringUtility.isEmptyString(team.getNextRotation()))
        {
            try
            {
                Date nextRotationDate = webServiceHelper.getDateOnlyFromString(team.getNextRotation());
                Date now = new Date();

                if (nextRotationDate.before(now))
                {
                    return SoapReturnStatus.NEXT_ROTATION_IN_THE_PAST;
                }
                else
                {
                    return null;
                }
            }
            catch (Exception ex)
            {
                return SoapReturnStatus.INVALID_NEXT_ROTATION;
            }
        }
        return null;
    }

    public SoapReturnStatus validateRotationUnit()
    {
        if (StringUtility.isEmptyString(team.getRotationUnit()))
        {
            return SoapReturnStatus.MISSING_ROTATION_UNIT;
        }
        TimeUnit timeUnit = getTimeUnit();
        if (timeUnit == null)
        {
            return SoapReturnStatus.INVALID_ROTATION_UNIT;
        }
        return null;
    }

    /**
     * Resolves the schedule by name through groupService; empty text returns null without a
     * lookup.
     */
    public CoverageTimeframe getRotationCoverage()
    {
        if (StringUtility.isEmptyString(team.getRotationCoverage()))
        {
            return null;
        }
        return groupService.getScheduleByName(team.getRotationCoverage());
    }

    /**
     * An empty name and a name that matches no schedule both yield UNKNOWN_COVERAGE, since both
     * make getRotationCoverage return null.
     */
    public SoapReturnStatus validateRotationCoverage()
    {
        CoverageTimeframe c = getRotationCoverage();
        if (c == null)
        {
            return SoapReturnStatus.UNKNOWN_COVERAGE;
        }
        return null;
    }


    /**
     * Maps the type text to one of four TeamType values by case-insensitive comparison with their
     * formatted names; null or unmatched text gives null.
     */
    public TeamType getTeamType()
    {
        if(team.getType()==null)
        {
            return null;
        }

        if (team.getType().equalsIgnoreCase(TeamType.BASIC.getFormattedName()))
        {
            return TeamType.BASIC;
        }
        else if (team.getType().equalsIgnoreCase(TeamType.EVENT_BASED_ROUND_ROBIN.getFormattedName()))
        {
            return TeamType.EVENT_BASED_ROUND_ROBIN;
        }
        else if (team.getType().equalsIgnoreCase(TeamType.TIME_BASED_ROUND_ROBIN.getFormattedName()))
        {
            return TeamType.TIME_BASED_ROUND_ROBIN;
        }
        else if (team.getType().equalsIgnoreCase(TeamType.COVERAGE_BASED_ROTATION.getFormattedName()))
        {
            return TeamType.COVERAGE_BASED_ROTATION;
        }
        return null;
    }

    public SoapReturnStatus validateTeamMembers()
    {
        // An absent or empty member array counts as valid and leaves the lists empty.
        if (team.getMembers() != null && team.getMembers().getMember() != null
                && team.getMembers().getMember().length != 0)
        {
            // Returns at the first bad member; entries already appended for earlier members stay
            // in the lists.
            for (SoapTeamMember teamMember2 : team.getMembers().getMember())
            {
                RecipientCategory rc = null;
                int delay = 0;
                try
                {
                    // The delay must parse as a non-negative int: 0 and 15 pass, while -1 and
                    // empty text fail with INVALID_DELAY_TIME.
                    delay = Integer.parseInt(teamMember2.getDelay());
                    if (delay < 0)
                    {
                        return SoapReturnStatus.INVALID_DELAY_TIME;
                    }
                }
                catch (Exception e)
                {
                    return SoapReturnStatus.INVALID_DELAY_TIME;
                }

                // Any exception in this block is reported as INVALID_MEMBER_TYPE, not only an
                // unknown category from valueOf; that includes a null type and failures inside the
                // lookups.
                try
                {
                    rc = RecipientCategory.valueOf(teamMember2.getType().toUpperCase());
                    // The private overload appends the resolved recipient to members. Delay and
                    // flag are appended only after it succeeds, so a member that fails to resolve
                    // adds nothing to delayList or inRotationList.
                    if (validateTeamMembers(rc, teamMember2.getTargetName(), organization.getId()))
                    {
                        delayList.add(delay);
                        inRotationList.add(teamMember2.isInRotation());
                    }
                    else
                    {
                        return SoapReturnStatus.UNKNOWN_MEMBER;
                    }
                }
                catch (Exception e)
                {
                    return SoapReturnStatus.INVALID_MEMBER_TYPE;
                }
            }
        }
        return null;
    }

    public boolean isDuplicatedMember()
    {
        // Return true if same member is present more then once
        if (team.getMembers() != null && team.getMembers().getMember() != null)
        {
            // Compares every pair, including each entry with itself, so the self-match brings the
            // count to 1 and it passes 1 only when another entry shares both target name and type
            // text. The match is exact and case-sensitive, so (ann, PERSON) and (ann, person) do
            // not count as the same, although both resolve to the PERSON category later.
            for (SoapTeamMember teamMemberOne : team.getMembers().getMember())
            {
                int countOfDuplicates = 0;

                for (SoapTeamMember teamMemberTwo : team.getMembers().getMember())
                {
                    if (teamMemberOne.getTargetName().equals(teamMemberTwo.getTargetName()))
                    {
                        if (teamMemberOne.getType().equals(teamMemberTwo.getType()))
                        {
                            countOfDuplicates++;

                            if (countOfDuplicates > 1)
                            {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        else
        {
            return false;
        }

        // This means there is no duplicate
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
     * Resolves one member by category and appends it to members on success. It returns false for
     * an empty target name or a failed lookup. A category outside the five handled here returns
     * true and adds nothing.
     */
    private boolean validateTeamMembers(RecipientCategory type,
                                        String targetName, long orgId)
    {
        if (StringUtility.isEmptyString(targetName))
        {
            return false;
        }

        if (type.equals(RecipientCategory.PERSON))
        {
            Person person = personService.getPersonByTargetNameInOrg(
                    targetName, orgId);

            if (person == null)
            {
                return false;
            }
            members.add(person);
        }
        if (type.equals(RecipientCategory.GROUP))
        {
            Group group = groupService
                    .getCoverageByTargetName(organization, targetName);
            if (group == null)
            {
                return false;
            }
            members.add(group);
        }
        if (type.equals(RecipientCategory.DEVICE))
        {
            // Device and team lookups return a more general type and are cast; a non-null result
            // of another type throws ClassCastException, which the caller reports as
            // INVALID_MEMBER_TYPE.
            Device device = (Device) accessService
                    .getRecipientDeviceByTargetName(organization, targetName);
            if (device == null)
            {
                return false;
            }
            members.add(device);
        }
        if (type.equals(RecipientCategory.TEAM))
        {
            // Team names are qualified by the group field, so group ops and target db give the key
            // ops|db.
            Team aTeam = (Team) accessService.getGroupTeamRecipientByTargetName(
                    organization, this.group + "|"
                            + targetName);
            if (aTeam == null)
            {
                return false;
            }
            members.add(aTeam);
        }
        if (type.equals(RecipientCategory.DYNAMIC_TEAM))
        {
            Collection<DynamicTeam> dynamicTeams = new ArrayList<>();
            // Dynamic teams are found by scanning all of the organization's dynamic teams for a
            // case-insensitive name match; the first match is added and this branch returns its
            // result directly.
            dynamicTeams = dynamicTeamService.getDynamicTeams(organization);
            boolean validDynamicTeam = false;
            for (DynamicTeam dynTeam : dynamicTeams) {
                if (dynTeam.getTargetName().equalsIgnoreCase(targetName))
                {
                    validDynamicTeam = true;
                    DynamicTeam aDynTeam = new DynamicTeamImpl();
                    aDynTeam = dynTeam;
                    members.add(aDynTeam);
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

    public Date getNextRotation()
    {
        return nextRotation;
    }

    public void setNextRotation(Date nextRotation)
    {
        this.nextRotation = nextRotation;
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
     * Preconditions: teamToUpdate is set, validateTeamMembers has already filled the lists, and
     * the request type resolves, since the type set here is dereferenced at the branch below.
     * Time-based and coverage teams also need an interval that parses as an int.
     */
    public SoapReturnStatus updateTeam()
    {
        teamToUpdate.setDescription(team.getDescription());
        teamToUpdate.setType(getTeamType());
        teamToUpdate.setVisible(team.isReuse());
        teamToUpdate.setExternallyOwned(team.isExternallyOwned());

        if (!StringUtility.isEmptyString(team.getName()))
        {
            teamToUpdate.setSubTargetName(team.getName());
        }

        // Assigning members acts as a check: any exception is taken as a circular reference, and
        // the method returns before escalations or rotation settings change. The description,
        // type, visibility, ownership and name set above stay on the object but are not saved
        // here.
        try
        {
            teamToUpdate.setMembers(members);
        }
        catch (Exception e)
        {
            return SoapReturnStatus.CIRCULAR_TEAM_MEMBER_REFERENCE;
        }

        // Members are cleared from the entity again after the check and passed separately to
        // saveOrUpdateTeam.
        teamToUpdate.setMembers(null);
        teamToUpdate.getEscalationList().clear();
        // Escalations are rebuilt in member order, one per delay with the default type, so delays
        // 0, 5 and 10 give three escalations.
        for (int delay : delayList)
        {
            teamToUpdate.getEscalationList().add(new TeamEscalation(delay, TeamEscalation.DEFAULT_TYPE));
        }

        // Each branch keeps only the rotation settings its type uses and sets the rest to null;
        // BASIC keeps none.
        if (teamToUpdate.getType().equals(TeamType.BASIC))
        {
            teamToUpdate.setRotationCoverage(null);
            teamToUpdate.setNextRotation(null);
            teamToUpdate.setRotationStart(null);
            teamToUpdate.setRotationIntervalUnits(null);
            teamToUpdate.setRotationIntervalValue(null);
            teamToUpdate.setRotationDirection(null);
            teamToUpdate.setInRotationList(null);
        }
        else if (teamToUpdate.getType()
                .equals(TeamType.EVENT_BASED_ROUND_ROBIN))
        {
            // Event-based round robin keeps the direction and in-rotation flags but no schedule,
            // start or interval.
            teamToUpdate.setRotationCoverage(null);
            teamToUpdate.setNextRotation(null);
            teamToUpdate.setRotationStart(null);
            teamToUpdate.setRotationIntervalUnits(null);
            teamToUpdate.setRotationIntervalValue(null);
            teamToUpdate.setRotationDirection(getRotationDirection());
            teamToUpdate.setInRotationList(inRotationList);
        }
        else if (teamToUpdate.getType().equals(TeamType.TIME_BASED_ROUND_ROBIN))
        {
            // nextRotation is not assigned in this branch, so the entity keeps whatever value it
            // already holds.
            teamToUpdate.setRotationCoverage(null);
            teamToUpdate.setRotationStart(rotationStart);
            teamToUpdate.setRotationIntervalUnits(getTimeUnit());
            teamToUpdate.setRotationIntervalValue(
                    Integer.parseInt(team.getRotationInterval()));
            teamToUpdate.setRotationDirection(getRotationDirection());
            teamToUpdate.setInRotationList(inRotationList);
        }
        else if (teamToUpdate.getType()
                .equals(TeamType.COVERAGE_BASED_ROTATION))
        {
            // The coverage is looked up by name again rather than taken from validation, and the
            // interval value is stored while its unit is cleared.
            teamToUpdate.setRotationCoverage(getRotationCoverage());
            teamToUpdate.setNextRotation(nextRotation);
            teamToUpdate.setRotationStart(null);
            teamToUpdate.setRotationIntervalUnits(null);
            teamToUpdate.setRotationIntervalValue(
                    Integer.parseInt(team.getRotationInterval()));
            teamToUpdate.setRotationDirection(getRotationDirection());
            teamToUpdate.setInRotationList(inRotationList);
        }

        // Saves with the resolved member list; the null return signals success, as it does for the
        // validators.
        teamService.saveOrUpdateTeam(teamToUpdate, members);

        return null;
    }
}
