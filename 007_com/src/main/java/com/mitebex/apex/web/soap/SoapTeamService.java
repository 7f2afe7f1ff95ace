/*
 * Checks a SOAP team request held in team and copies it onto an existing Team. After init supplies
 * the organization and services, a caller sets team and group, then validateTeamMembers resolves
 * each requested member through the person, group, access or dynamic-team service, appending the
 * recipient to members and its delay and rotation flag to delayList and inRotationList.
 * validateRotation and isDuplicatedMember check the rest of the request, each validation returning
 * null when it passes. updateTeam then reads these lists together with rotationStart and
 * teamToUpdate, both set by the caller, and saves through the team service. The three lists are
 * only appended to here, never cleared.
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

/**
 * This class contains various methods which are used to aid in performing soap operations relating to teams.
 * An instance is set up through the init method.
 *
 */
public class SoapTeamService { 

    /**
     * Scopes every member lookup; the person lookup uses its id, the other lookups pass the object
     * itself.
     */
    Organization organization;
    OrganizationService organizationService;
    PersonService personService;
    GroupService groupService;
    TeamService teamService;
    AccessService accessService;
    DynamicTeamService dynamicTeamService;

    /**
     * Incoming request; every validation and updateTeam read it, so it must be set before any of
     * them.
     */
    SoapTeam team;
    /**
     * Prefix for TEAM member lookups, which search for group + "|" + targetName.
     */
    String group;
    /**
     * Used only for time-based round robins; validateRotation checks just that the request's start
     * string is present, not this Date.
     */
    Date rotationStart;

    /**
     * Filled by validateTeamMembers in request order; updateTeam hands members to the team
     * service, turns delayList into the escalation list and copies inRotationList for time-based
     * round robins.
     */
    List<GroupableRecipient> members = new ArrayList<GroupableRecipient>();
    List<Integer> delayList = new ArrayList<Integer>();
    List<Boolean> inRotationList = new ArrayList<Boolean>();

    Team teamToUpdate;

    /**
     * Must run before validateTeamMembers or updateTeam, which call these services.
     */
    public void init(Organization organization, OrganizationService organizationService, PersonService personService, GroupService groupService, TeamService teamService, AccessService accessService, DynamicTeamService dynamicTeamService) {
        this.organization = organization;
        this.organizationService = organizationService;
        this.personService = personService;
        this.groupService = groupService;
        this.teamService = teamService;
        this.accessService = accessService;
        this.dynamicTeamService = dynamicTeamService;
    }

    public TimeUnit getTimeUnit() {
        // Only months, weeks and days are accepted, matched case-insensitively against their
        // formatted names. The matching string is upper-cased and passed to valueOf, so each
        // formatted name, upper-cased, must equal its constant name.
        if (team.getRotationUnit().equalsIgnoreCase(TimeUnit.MONTHS.getFormattedName()) || team.getRotationUnit().equalsIgnoreCase(TimeUnit.WEEKS.getFormattedName())
                || team.getRotationUnit().equalsIgnoreCase(TimeUnit.DAYS.getFormattedName())) {
            return TimeUnit.valueOf(team.getRotationUnit().toUpperCase());
        } else return null;
    }

    /**
     * Checks run in a fixed order and the first failure is returned; null means the rotation
     * fields are usable. Example: interval "0" gives INVALID_ROTATION_INTERVAL before the unit is
     * looked at, and "abc" fails parseInt with the same status.
     */
    public SoapReturnStatus validateRotation() {
        if (StringUtility.isEmptyString(team.getRotationInterval())) return SoapReturnStatus.MISSING_ROTATION_INTERVAL;
        else {
            try {
                int rotationInterval = Integer.parseInt(team.getRotationInterval());
                if (rotationInterval <= 0) return SoapReturnStatus.INVALID_ROTATION_INTERVAL;
            } catch (Exception e) {
                // handled exceptions are logged by the ExceptionLogging aspect
                return SoapReturnStatus.INVALID_ROTATION_INTERVAL;
            }
        }

        // The empty check comes first so getTimeUnit only sees a non-empty unit.
        if (StringUtility.isEmptyString(team.getRotationUnit())) return SoapReturnStatus.MISSING_ROTATION_UNIT;
        else if (getTimeUnit() == null) return SoapReturnStatus.INVALID_ROTATION_UNIT;

        // Ensure team rotation start exists
        if (StringUtility.isEmptyString(team.getRotationStart())) return SoapReturnStatus.MISSING_ROTATION_START;
        return null;
    }

    /**
     * Maps the request type case-insensitively to one of three TeamType values; anything else,
     * including null, gives null.
     */
    public TeamType getTeamType() {
        if (team.getType() == null) return null;
        else if (team.getType().equalsIgnoreCase(TeamType.BASIC.getFormattedName())) return TeamType.BASIC;
        else if (team.getType().equalsIgnoreCase(TeamType.EVENT_BASED_ROUND_ROBIN.getFormattedName())) return TeamType.EVENT_BASED_ROUND_ROBIN;
        else if (team.getType().equalsIgnoreCase(TeamType.TIME_BASED_ROUND_ROBIN.getFormattedName())) return TeamType.TIME_BASED_ROUND_ROBIN;
        else return null;
    }

    /**
     * With no members in the request, nothing is added and null is returned. Otherwise members are
     * checked in order and the first failure stops the loop, leaving entries already appended for
     * earlier members in the lists.
     */
    public SoapReturnStatus validateTeamMembers() {
        if (team.getMembers() != null && team.getMembers().getMember() != null && team.getMembers().getMember().length != 0) {
            for (SoapTeamMember teamMember : team.getMembers().getMember()) {
                int delay = 0;
                RecipientCategory category = null;
                try {
                    // parseInt rejects null, blanks and non-digits with NumberFormatException;
                    // "-1" parses but is below zero, so both give INVALID_DELAY_TIME.
                    delay = Integer.parseInt(teamMember.getDelay());
                    if (delay < 0) return SoapReturnStatus.INVALID_DELAY_TIME;
                } catch (Exception e) {
                    return SoapReturnStatus.INVALID_DELAY_TIME;
                }
                try {
                    // valueOf throws for an unknown type name and a null type fails on
                    // toUpperCase; this catch also takes any exception from the helper's service
                    // lookups, all reported as INVALID_MEMBER_TYPE.
                    category = RecipientCategory.valueOf(teamMember.getType().toUpperCase());
                    if (validateTeamMembers(category, teamMember.getTargetName(), organization.getId())) {
                        delayList.add(delay);
                        inRotationList.add(teamMember.inRotation);
                    } else return SoapReturnStatus.UNKNOWN_MEMBER;
                } catch (Exception e) {
                    return SoapReturnStatus.INVALID_MEMBER_TYPE;
                }
            }
        }
        return null;
    }

    /**
     * For each inbound teamMember, compare it against every other team Member for duplication. If more than 1 instance
     * is found, report status duplicated.
     *
     * @return boolean
     */
    public boolean isDuplicatedMember() {
        // Each member is compared with every member, itself included, so the count reaches 1 on
        // the self-match and 2 only when another entry has the same targetName and type. Example:
        // A, B, A gives 2 on the first A. The comparison is case-sensitive, so "person" and
        // "PERSON" are not duplicates here.
        int duplicatedMember = 0;
        boolean isDuplicatedMember = false;
        for (SoapTeamMember teamMember : team.getMembers().getMember()) {
            for (SoapTeamMember eachTeamMember : team.getMembers().getMember()) {
                if (teamMember.getTargetName().equals(eachTeamMember.getTargetName()) && teamMember.getType().equals(eachTeamMember.getType())) {
                    duplicatedMember++;
                    if (duplicatedMember > 1) {
                        isDuplicatedMember = true;
                        // The break leaves only the inner loop; the outer loop keeps going but the
                        // flag is never reset.
                        break;
                    }
                }
            }
            duplicatedMember = 0;
        }
        return isDuplicatedMember;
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

    /*************** Helper Methods *********************/


    /*
        Note: This method populates the member list and validates users. In the case of dynamic teams,
         it checks whether the dynamic team is contained in the list of saved (preexisting) dynamic teams.
     */
    private boolean validateTeamMembers(RecipientCategory type, String targetName, long orgId) {
        // Each category branch looks up the recipient and appends it to members on success,
        // returning false if none is found; a category matching none of the five branches returns
        // true without appending.
        if (StringUtility.isEmptyString(targetName)) return false;

        if (type.equals(RecipientCategory.PERSON)) {
            Person person = personService.getPersonByTargetNameInOrg(targetName, orgId);
            if (person == null) return false;
            else members.add(person);
        }

        if (type.equals(RecipientCategory.GROUP)) {
            Group group = groupService.getCoverageByTargetName(organization, targetName);
            if (group == null) return false;
            else members.add(group);
        }
        if (type.equals(RecipientCategory.DEVICE)) {
            Device device = (Device) accessService.getRecipientDeviceByTargetName(organization, targetName);
            if (device == null) return false;
            else members.add(device);
        }

        if (type.equals(RecipientCategory.TEAM)) {

            // Teams are looked up by a combined key, so group must be set before validation; with
            // group null the key starts with "null|".
            Team aTeam = (Team) accessService.getGroupTeamRecipientByTargetName(organization, this.group + "|" + targetName);
            if (aTeam == null) return false;
            else {
                members.add(aTeam);
            }
        }
        if (type.equals(RecipientCategory.DYNAMIC_TEAM)) {
            boolean validDynamicTeam = false;

            Collection<DynamicTeam> dynamicTeams = new ArrayList<DynamicTeam>();
            // The organization's saved dynamic teams are scanned and the first whose target name
            // matches case-insensitively is appended.
            dynamicTeams = dynamicTeamService.getDynamicTeams(organization);
            // Compare incoming targetname against internal list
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
        return true;
    }

    /*****************************Update Team Endpoint*****************************************/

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
     * Expects validation to have passed and teamToUpdate to be set; returns null on success.
     * Description, type, visibility and ownership are always overwritten, while the name is only
     * replaced when the request supplies one.
     */
    public SoapReturnStatus updateTeam() {
        // Set parameters common to all team types
        teamToUpdate.setDescription(team.getDescription());
        teamToUpdate.setType(getTeamType());
        teamToUpdate.setVisible(team.isReuse());
        teamToUpdate.setExternallyOwned(team.isExternallyOwned());
        if (!StringUtility.isEmptyString(team.getName())) teamToUpdate.setSubTargetName(team.getName());

        // Set parameters that only apply to time based round robins
        if (teamToUpdate.getType().equals(TeamType.TIME_BASED_ROUND_ROBIN)) {
            teamToUpdate.setRotationStart(rotationStart);
            teamToUpdate.setRotationIntervalUnits(getTimeUnit());

            // Relies on validateRotation having accepted the interval; an unparsable value would
            // throw here.
            teamToUpdate.setRotationIntervalValue(Integer.parseInt(team.getRotationInterval()));
            teamToUpdate.setInRotationList(inRotationList);
        }

        // Cannot add ourselves to our own list of members
        try {
            // setMembers doubles as a check: any exception it throws is reported as a circular
            // reference.
            teamToUpdate.setMembers(members);
        } catch (Exception e) {
            return SoapReturnStatus.CIRCULAR_TEAM_MEMBER_REFERENCE;
        }
        // Members are handed to the team service on save instead
        teamToUpdate.setMembers(null);
        // The escalation list is rebuilt from delayList, one default-type escalation per delay in
        // order; delays 0 and 5 give two escalations.
        teamToUpdate.getEscalationList().clear();
        for (int delay : delayList) {
            teamToUpdate.getEscalationList().add(new TeamEscalation(delay, TeamEscalation.DEFAULT_TYPE));
        }
        teamService.saveOrUpdateTeam(teamToUpdate, members);
        return null;
    }

}
