/*
 * Builds the response to an on-duty query about one group: a GMT server timestamp, the status text
 * and, when a group is given, its name, ownership flag, supervisors, timezone and schedule for the
 * requested range. When recipient details are requested, the constructor walks the group's owned
 * teams and their members through recursiveGetRecipients. That walk fills plain collections of
 * people, devices, groups, teams and dynamic teams, and puts vacation replacements in place of
 * people who are away. The constructor then wraps each element in its Soap detail type and stores
 * typed arrays in detailedRecipientList. The remaining public methods are plain getters and
 * setters for the fields.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.devices.BESDevice;
import com.mitebex.apex.model.devices.EmailDevice;
import com.mitebex.apex.model.devices.GenDevice;
import com.mitebex.apex.model.devices.InstantMsgDevice;
import com.mitebex.apex.model.devices.NumericPagerDevice;
import com.mitebex.apex.model.devices.TextPagerDevice;
import com.mitebex.apex.model.devices.TextPhoneDevice;
import com.mitebex.apex.model.devices.VoiceDevice;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.DateRangeImpl;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacement;
import com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * This is the heading for information on groups on duty.
 */
public class FindWhoIsOnDutyReturn
{
    String status;
    String serverTimestamp;
    /**
     * groupName, externallyOwned and supervisors keep their defaults (null, false, null) when the
     * constructor receives no group.
     */
    String groupName;
    SoapScheduleList scheduleList;
    /**
     * Stays null unless a group is given and includeRecipientDetails is true, so callers must
     * expect it to be absent rather than empty.
     */
    SoapDetailedRecipientList detailedRecipientList;
    boolean externallyOwned;
    SoapQueryGroupsSupervisorList supervisors;
    SoapGroupTimezone groupTimezone;

    /**
     * Creates a FindWhoIsOnDutyReturning object.
     * @param serverTimestamp
     * @param status the return status of the query
     * @param group
     * @param dateRange
     * @param GMTTimeZone
     * @param includeRecipientDetails will turn on or off detailed reporting
     */
    public FindWhoIsOnDutyReturn( Date serverTimestamp, SoapReturnStatus status, Group group,
                                  DateRange dateRange, TimeZone GMTTimeZone,
                                  boolean includeRecipientDetails )
    {
        // The pattern uses a 12-hour clock with an AM/PM marker and is fixed to GMT, so a server
        // instant at 14:05:09 GMT has the time part "2:05:09 PM" whatever the server's default
        // zone is. Creating a formatter per call keeps the SimpleDateFormat, which is not
        // thread-safe, unshared between requests.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
        formatter.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        this.serverTimestamp = formatter.format(serverTimestamp);
        // status is dereferenced unconditionally, so it must be non-null even when group is null.
        this.status = status.toString();
        // With no group, only the timestamp and status are filled in and every other field stays
        // at its default or is set to null below.
        if ( group != null ) {
            this.groupName = group.getTargetName();
            this.externallyOwned = group.isExternallyOwned();
            this.supervisors = new SoapQueryGroupsSupervisorList(group);
            // The group timezone is resolved at the start of the requested range, so dateRange
            // must be non-null whenever group is.
            this.groupTimezone = new SoapGroupTimezone(group.getTimezone(), dateRange.getStartDate());
            this.scheduleList = new SoapScheduleList(group, dateRange, GMTTimeZone);
            // Detail collection happens only here; with includeRecipientDetails false,
            // detailedRecipientList stays null.
            if ( includeRecipientDetails ) {
                this.detailedRecipientList = new SoapDetailedRecipientList();

                Collection<Device> deviceList = new ArrayList<Device>();
                Collection<Person> userList = new ArrayList<Person>();
                Collection<Group> groupList = new ArrayList<Group>();
                Collection<Team> teamList = new ArrayList<Team>();
                Collection<DynamicTeam> dynamicTeamList = new ArrayList<DynamicTeam>();

                Collection<SoapDetailedUser> soapDetailedUserList  = new ArrayList<SoapDetailedUser>();
                Collection<SoapDetailedGroup> soapDetailedGroupList = new ArrayList<SoapDetailedGroup>();
                Collection<SoapDetailedTeam> soapDetailedTeamList = new ArrayList<SoapDetailedTeam>();
                Collection<SoapDetailedDynamicTeam> soapDetailedDynamicTeamList = new ArrayList<SoapDetailedDynamicTeam>();

                // Holds the people on the replacement chain that is currently being followed.
                // recursiveGetRecipients adds a person on entry and removes them on exit, so the
                // set is empty again once the top call returns.
                Set<Person> groupReplacementList = new HashSet<Person>();
                
                // The starting group's own id is the first coverage id that people's coverage
                // replacements are matched against; nested groups pass their own id down to their
                // teams.
                recursiveGetRecipients( group, deviceList, userList, groupList, teamList, dynamicTeamList, dateRange,
                                        group.getId(), groupReplacementList);

                // The walk adds the starting group to groupList on its first step, so it is
                // removed here to leave only groups found beneath it. The list holds it at most
                // once because every addition is guarded by contains.
                groupList.remove(group);
                for ( Person personElement : userList ) {
                    SoapDetailedUser addMe = new SoapDetailedUser(personElement);
                    soapDetailedUserList.add(addMe);
                }
                // toArray with a zero-length array yields an array of the right element type sized
                // to the collection. An empty collection gives an empty array, not null, so every
                // sub-list is always set.
                SoapDetailedUserList u = new SoapDetailedUserList(
                    soapDetailedUserList.toArray(new SoapDetailedUser[0]));
                this.detailedRecipientList.setUsers(u);

                for ( Group groupElement : groupList ) {
                    soapDetailedGroupList.add(new SoapDetailedGroup(groupElement));
                }
                SoapDetailedGroupList g = new SoapDetailedGroupList(
                    soapDetailedGroupList.toArray(new SoapDetailedGroup[0]));
                this.detailedRecipientList.setGroups(g);

                for ( Team teamElement : teamList ) {
                    soapDetailedTeamList.add(new SoapDetailedTeam(teamElement));
                }
                SoapDetailedTeamList t = new SoapDetailedTeamList(soapDetailedTeamList.toArray
                    (new SoapDetailedTeam[0]));
                this.detailedRecipientList.setTeams(t);

                for ( DynamicTeam dynTeam : dynamicTeamList ) {
                    soapDetailedDynamicTeamList.add(new SoapDetailedDynamicTeam(dynTeam));
                }
                SoapDetailedDynamicTeamList d = new SoapDetailedDynamicTeamList(
                    soapDetailedDynamicTeamList.toArray
                        (new SoapDetailedDynamicTeam[0]));
                this.detailedRecipientList.setDynamicTeams(d);

                Collection<com.mitebex.apex.web.soap.SoapDetailedBlackBerryDevice>
                    blackberryDevices = new ArrayList
                    <com.mitebex.apex.web.soap.SoapDetailedBlackBerryDevice>();
                Collection<com.mitebex.apex.web.soap.SoapDetailedEmailDevice> emailDevices =
                    new ArrayList<com.mitebex.apex.web.soap.SoapDetailedEmailDevice>();
                Collection<com.mitebex.apex.web.soap.SoapDetailedIMDevice> imDevices = new ArrayList
                    <com.mitebex.apex.web.soap.SoapDetailedIMDevice>();
                Collection<com.mitebex.apex.web.soap.SoapDetailedNumericPagerDevice> numericDevices =
                    new ArrayList
                        <com.mitebex.apex.web.soap.SoapDetailedNumericPagerDevice>();
                Collection<com.mitebex.apex.web.soap.SoapDetailedTextPagerDevice> textPagerDevices =
                    new ArrayList
                        <com.mitebex.apex.web.soap.SoapDetailedTextPagerDevice>();
                Collection<com.mitebex.apex.web.soap.SoapDetailedTextPhoneDevice> textPhoneDevices =
                    new ArrayList
                        <com.mitebex.apex.web.soap.SoapDetailedTextPhoneDevice>();
                Collection<com.mitebex.apex.web.soap.SoapDetailedVoiceDevice> voiceDevices = new ArrayList
                    <com.mitebex.apex.web.soap.SoapDetailedVoiceDevice>();
                Collection<com.mitebex.apex.web.soap.SoapDetailedGenDevice> genericDevices =
                    new ArrayList
                        <com.mitebex.apex.web.soap.SoapDetailedGenDevice>();
                // Each device is sorted into one list by its DeviceType and cast to the matching
                // model class. A device whose type is none of the eight listed is left out of the
                // response.
                for ( Device device : deviceList ) {
                    if ( device.getType().equals(com.mitebex.apex.model.devices.DeviceType.BES) ) {
                        blackberryDevices.add
                            (new com.mitebex.apex.web.soap.SoapDetailedBlackBerryDevice
                            ((BESDevice)device));
                    }
                    if ( device.getType().equals(com.mitebex.apex.model.devices.DeviceType.EMAIL ) ) {
                        emailDevices.add(new com.mitebex.apex.web.soap.SoapDetailedEmailDevice
                            ((EmailDevice)device));
                    }
                    if ( device.getType().equals(com.mitebex.apex.model.devices.DeviceType.IM ) ) {
                        imDevices.add(new com.mitebex.apex.web.soap.SoapDetailedIMDevice
                            ((InstantMsgDevice)device));
                    }
                    if ( device.getType().equals(com.mitebex.apex.model.devices.DeviceType.NUMERIC_PAGER ) ) {
                        numericDevices.add(new com.mitebex.apex.web.soap
                                .SoapDetailedNumericPagerDevice((NumericPagerDevice)device));
                    }
                    if ( device.getType().equals(com.mitebex.apex.model.devices.DeviceType.TEXT_PAGER ) ) {
                        textPagerDevices.add(new com.mitebex.apex.web.soap
                            .SoapDetailedTextPagerDevice((TextPagerDevice)device));
                    }
                    if ( device.getType().equals(com.mitebex.apex.model.devices.DeviceType.TEXT_PHONE ) ) {
                        textPhoneDevices.add(new com.mitebex.apex.web.soap
                            .SoapDetailedTextPhoneDevice((TextPhoneDevice)device));
                    }
                    if ( device.getType().equals(com.mitebex.apex.model.devices.DeviceType.VOICE ) ) {
                        voiceDevices.add(new com.mitebex.apex.web.soap.SoapDetailedVoiceDevice
                            ((VoiceDevice)device));
                    }
                    if ( device.getType().equals(com.mitebex.apex.model.devices.DeviceType.GENERIC ) ) {
                        genericDevices.add(new com.mitebex.apex.web.soap.SoapDetailedGenDevice
                            ((GenDevice)device));
                    }
                }
                // These empty arrays only supply the element type to toArray, which allocates a
                // new array of the right size when the collection is non-empty.
                SoapDetailedBlackBerryDevice[] b = {};
                SoapDetailedEmailDevice[] e = {};
                SoapDetailedIMDevice[] i = {};
                SoapDetailedNumericPagerDevice[] n = {};
                SoapDetailedTextPagerDevice[] te = {};
                SoapDetailedTextPhoneDevice[] p = {};
                SoapDetailedVoiceDevice[] v = {};
                SoapDetailedGenDevice[] ge = {};
                // SoapDetailedDeviceList receives the eight typed arrays by position, in the same
                // order as the lists declared above with generic devices last, so this order must
                // match its constructor.
                this.detailedRecipientList.setDevices(new SoapDetailedDeviceList(blackberryDevices.toArray(b),
                        emailDevices.toArray(e), imDevices.toArray(i), numericDevices.toArray(n),
                        textPagerDevices.toArray(te), textPhoneDevices.toArray(p), voiceDevices.toArray(v),
                        genericDevices.toArray(ge)));
            }
        }
        else {
            // Explicitly clears both fields in the no-group case; the other optional fields are
            // left at their null or false defaults.
            this.groupTimezone = null;
            this.scheduleList = null;
        }
    }

    /**
	 * A recursive function that acts as a input to the next recursive function that collects the
	 * devices, users, groups, teams, and dynamic teams that make up the group it was called on
     *
     * @param recipient The group we are getting recipients for
     * @param deviceList Collection or devices found as a part of the group
     * @param userList Collection of people found as part of the group
     * @param groupList Collection of groups found as part of the group
     * @param teamList Collection of teams found as part of the group
     * @param dynamicTeamList Collection of dynamic teams found as part of the group
     * @param dateRange The date range of the period we are checking for
     * @param groupId The Id of the group we are checking for.
     * @param groupReplacementList Collection passed along through the recursion.
	 */

    private void recursiveGetRecipients ( GroupableRecipient recipient, Collection<Device> deviceList,
                                          Collection<Person> userList, Collection<Group> groupList,
                                          Collection<Team> teamList, Collection<DynamicTeam> dynamicTeamList,
                                          DateRange dateRange, long groupId, Collection<Person> groupReplacementList )
    {
        // Coverage replacements for the current group take precedence. Global replacements are
        // consulted only when no coverage replacement applies. The person and their devices are
        // included only when no replacement applies at all. The member graph must not contain
        // cycles, because nothing stops a recipient from being visited again; a replacement already
        // on the chain of replacements being followed (groupReplacementList) is skipped.
        if ( recipient.isPerson() ) {
            Person person = (Person)recipient;
            // Pushes this person onto the replacement chain before any replacement is followed, so
            // a replacement that leads back to them is rejected by the contains checks below.
            groupReplacementList.add(person);
            Set<GlobalVacationReplacement> globalReplacements = person.getGlobalVacationReplacements();
            Set<CoverageVacationReplacement> coverageReplacements = person.getCoverageVacationReplacements();
            boolean foundCoverageReplacement = false;
            boolean foundGlobalReplacement = false;
            // A person can have several coverage replacements for this group. Every one that
            // qualifies is expanded, so more than one replacement may be added for the same
            // person.
            for ( CoverageVacationReplacement coverageReplacement : coverageReplacements ) {
                // Only coverage replacements whose coverage id equals groupId apply, and groupId
                // is the id of the nearest enclosing group in the walk.
                if ( groupId == coverageReplacement.getCoverage().getId() ) {
                    /* default the date range to null */
                    DateRange checkDateRange = new DateRangeImpl();
                    // A replacement period with a null start keeps the default range, so that
                    // replacement is skipped. Otherwise the code treats a non-null start of the
                    // intersection with the query range as overlap: for a query of days 1 to 10
                    // and a replacement period of days 5 to 15, the intersection starts on day 5
                    // and the replacement applies.
                    if ( coverageReplacement.getReplacementPeriod().getStartDate() != null )
                        checkDateRange = dateRange.intersection(coverageReplacement.getReplacementPeriod());
                    // The same dateRange and groupId are passed on, so a replacement is in turn
                    // checked for replacements of their own in this group.
                    if ( checkDateRange.getStartDate() != null && !groupReplacementList.contains(coverageReplacement.getReplacement()) ) {
                        foundCoverageReplacement = true;
                        recursiveGetRecipients(coverageReplacement.getReplacement(), deviceList, userList, groupList,
                                teamList, dynamicTeamList, dateRange, groupId, groupReplacementList);
                    }
                }
            }
            // The global loop applies the same overlap and chain checks but compares no coverage
            // id, so a global replacement covers the person in every group.
            if ( !foundCoverageReplacement ) {
                for ( GlobalVacationReplacement globalReplacement : globalReplacements ) {
                    /* default the date range to null */
                    DateRange checkDateRange = new DateRangeImpl();
                    if ( globalReplacement.getReplacementPeriod().getStartDate() != null )
                        checkDateRange = dateRange.intersection(globalReplacement.getReplacementPeriod());
                    if ( checkDateRange.getStartDate() != null && !groupReplacementList.contains(globalReplacement.getReplacement()) ) {
                        foundGlobalReplacement = true;
                        recursiveGetRecipients(globalReplacement.getReplacement(), deviceList, userList, groupList,
                                teamList, dynamicTeamList, dateRange, groupId, groupReplacementList);
                    }
                }
            }

            // When any replacement was followed, this person and their devices are left out
            // entirely, even if the replacement was in turn replaced by someone else.
            if ( !foundCoverageReplacement && !foundGlobalReplacement ) {
                // userList is not guarded by contains, so a person reached through two teams is
                // listed once per path.
                userList.add(person);
                // Owned devices go through the device branch below, which adds each device at most
                // once.
                for ( Device device : person.getOwnedDevices() ) {
                    recursiveGetRecipients(device, deviceList, userList, groupList, teamList, dynamicTeamList,
                        dateRange, groupId, groupReplacementList);
                }
            }
            // Pops the person so that a later, separate path may still use them as a replacement;
            // the set then holds only the chain above this call.
            groupReplacementList.remove(person);
        }
        if ( recipient.isDevice() ) {
            // Devices, dynamic teams, teams and groups are each added at most once using contains,
            // which relies on their equals. Members of a team seen before are still walked again.
            if ( !deviceList.contains((Device)recipient) ) {
                deviceList.add((Device)recipient);
            }
        }
        if ( recipient.isDynamicTeam() ) {
            if ( !dynamicTeamList.contains((DynamicTeam)recipient) ) {
                dynamicTeamList.add((DynamicTeam)recipient);
            }
            // Dynamic team members are walked with the same groupId, so coverage replacements are
            // matched against the enclosing group.
            for ( GroupableRecipient mem : ((DynamicTeam)recipient).getMembers() ) {
                recursiveGetRecipients(mem, deviceList, userList, groupList, teamList, dynamicTeamList,
                    dateRange, groupId, groupReplacementList);
            }
        }
        if ( recipient.isTeam() ) {
            Team team = (Team)recipient;
            if ( !teamList.contains(team) ) {
                teamList.add(team);
            }
            for ( GroupableRecipient mem : team.getMembers() ) {
                recursiveGetRecipients(mem, deviceList, userList, groupList, teamList, 
                    dynamicTeamList, dateRange, groupId, groupReplacementList);
            }
        }
        // Groups contribute only their owned teams to the walk; nothing else a group holds is
        // reached through this branch.
        if ( recipient.isGroup() ) {
            Group groupElement = (Group)recipient;
            if ( !groupList.contains(groupElement) ) {
                groupList.add(groupElement);
            }
            // Each owned team is walked with this group's id, so coverage replacements inside it
            // are matched against this inner group rather than the starting one.
            for ( Team team : groupElement.getOwnedTeams() ) {
                recursiveGetRecipients(team, deviceList, userList, groupList, teamList, dynamicTeamList,
                    dateRange, groupElement.getId(), groupReplacementList);
            }
        }
    }

    public boolean isExternallyOwned() {
        return externallyOwned;
    }

    public void setExternallyOwned(boolean externallyOwned) {
        this.externallyOwned = externallyOwned;
    }

    public SoapQueryGroupsSupervisorList getSupervisors() {
        return supervisors;
    }

    public void setSupervisors(SoapQueryGroupsSupervisorList supervisors) {
        this.supervisors = supervisors;
    }

    public SoapGroupTimezone getGroupTimezone() {
        return groupTimezone;
    }

    public void setGroupTimezone(SoapGroupTimezone groupTimezone) {
        this.groupTimezone = groupTimezone;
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

    public void setStatus( String status ) {
        this.status = status;
    }

    public SoapScheduleList getScheduleList() {
        return scheduleList;
    }

    public void setScheduleList(SoapScheduleList scheduleList) {
        this.scheduleList = scheduleList;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String name) {
        this.groupName = name;
    }

    public SoapDetailedRecipientList getDetailedRecipientList() {
        return detailedRecipientList;
    }

    public void setDetailedRecipientList(
        SoapDetailedRecipientList detailedRecipientList) {
        this.detailedRecipientList = detailedRecipientList;
    }
}
