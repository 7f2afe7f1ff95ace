/*
 * Builds the answer to a who-is-on-duty query for one group over a date range. The constructor
 * formats the server time and copies the status. When the group exists, it also fills the group
 * name, ownership flag, supervisors, time zone and schedule. When recipient details are requested,
 * recursiveGetRecipients first walks the group's teams, members, vacation replacements and devices
 * into plain collections. isScheduled then keeps only those named in a schedule that falls in the
 * range, and they are sorted into typed SOAP lists. isScheduled caches its answer in
 * scheduledRecipients on first use, so every call on one object must pass the same group and
 * range, as the constructor does.
 */
package com.mitebex.apex.web.soap416;

import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.devices.BESDevice;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.EmailDevice;
import com.mitebex.apex.model.devices.GenDevice;
import com.mitebex.apex.model.devices.InstantMsgDevice;
import com.mitebex.apex.model.devices.NumericPagerDevice;
import com.mitebex.apex.model.devices.TextPagerDevice;
import com.mitebex.apex.model.devices.TextPhoneDevice;
import com.mitebex.apex.model.devices.VoiceDevice;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.DateRangeImpl;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacement;
import com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacement;
import com.mitebex.apex.web.soap.SoapDetailedBlackBerryDevice;
import com.mitebex.apex.web.soap.SoapDetailedDynamicTeam;
import com.mitebex.apex.web.soap.SoapDetailedDynamicTeamList;
import com.mitebex.apex.web.soap.SoapDetailedEmailDevice;
import com.mitebex.apex.web.soap.SoapDetailedGenDevice;
import com.mitebex.apex.web.soap.SoapDetailedGroup;
import com.mitebex.apex.web.soap.SoapDetailedGroupList;
import com.mitebex.apex.web.soap.SoapDetailedIMDevice;
import com.mitebex.apex.web.soap.SoapDetailedNumericPagerDevice;
import com.mitebex.apex.web.soap.SoapDetailedTeam;
import com.mitebex.apex.web.soap.SoapDetailedTeamList;
import com.mitebex.apex.web.soap.SoapDetailedTextPagerDevice;
import com.mitebex.apex.web.soap.SoapDetailedUser;
import com.mitebex.apex.web.soap.SoapDetailedUserList;
import com.mitebex.apex.web.soap.SoapDetailedVoiceDevice;
import com.mitebex.apex.web.soap.SoapGroupTimezone;
import com.mitebex.apex.web.soap.SoapQueryGroupsSupervisorList;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.SoapScheduleList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * this is a basic answer type for the findWhoIsOnDuty call
 * it collects all the necessary info for a group.
 */
public class FindWhoIsOnDutyReturn {

    /**
     * Holds the toString text of the SoapReturnStatus given to the constructor.
     */
    String status;
    /**
     * Holds time text made in GMT by the constructor, not a Date.
     */
    String serverTimestamp;
    String groupName;
    boolean externallyOwned;
    SoapQueryGroupsSupervisorList supervisors;
    SoapGroupTimezone groupTimezone;
    /**
     * Null when the group was not found.
     */
    SoapScheduleList scheduleList;
    /**
     * Null when the group was not found or includeRecipientDetails was false.
     */
    SoapDetailedRecipientList detailedRecipientList;

    /** cached list of recipients scheduled in the requested date range */
    List<GroupableRecipient> scheduledRecipients;

    /**
     * constructor, to populate the class
     */
    public FindWhoIsOnDutyReturn(Date serverTimestamp, SoapReturnStatus status, Group group, DateRange dateRange, TimeZone GMTTimeZone,
            boolean includeRecipientDetails) {
        super();
        // The pattern gives day/month/year and a 12-hour clock with an AM/PM marker. For example,
        // 14:05:09 GMT prints its time part as 2:05:09 PM in an English locale, since the marker
        // text follows the default locale.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
        // Fixing GMT makes the text independent of the server's own zone.
        formatter.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        
        this.serverTimestamp = formatter.format(serverTimestamp);
        // Both status and serverTimestamp must be non-null, because toString and format are called
        // on them.
        this.status = status.toString();

        // With a null group only the timestamp and status are set, and dateRange is never read.
        if (group != null) {
            this.groupName = group.getTargetName();
            this.externallyOwned = group.isExternallyOwned();
            this.supervisors = new SoapQueryGroupsSupervisorList(group);
            // The group's time zone is described as of the start of the requested range.
            this.groupTimezone = new SoapGroupTimezone(group.getTimezone(), dateRange.getStartDate());
            this.scheduleList = new SoapScheduleList(group, dateRange, GMTTimeZone);

            if (includeRecipientDetails) {
                // Each of its five parts is set below, to an empty list rather than null when
                // nothing qualifies.
                this.detailedRecipientList = new SoapDetailedRecipientList();
                Collection<Device> deviceList = new ArrayList<Device>();
                Collection<Person> userList = new ArrayList<Person>();
                Collection<Group> groupList = new ArrayList<Group>();
                Collection<Team> teamList = new ArrayList<Team>();
                Collection<DynamicTeam> dynamicTeamList = new ArrayList<DynamicTeam>();

                Collection<SoapDetailedUser> soapDetailedUserList = new ArrayList<SoapDetailedUser>();
                Collection<SoapDetailedGroup> soapDetailedGroupList = new ArrayList<SoapDetailedGroup>();
                Collection<SoapDetailedTeam> soapDetailedTeamList = new ArrayList<SoapDetailedTeam>();
                Collection<SoapDetailedDynamicTeam> soapDetailedDynamicTeamList = new ArrayList<SoapDetailedDynamicTeam>();

                // Holds the persons on the replacement chain currently being followed. Each person
                // is removed on the way back out, so the set is empty again after the walk.
                Set<Person> groupReplacementList = new HashSet<Person>();

                // The walk starts from the group itself, so the group lands in groupList and its
                // owned teams are walked with its id as the coverage whose replacements apply.
                recursiveGetRecipients(group, deviceList, userList, groupList, teamList, dynamicTeamList, dateRange, group.getId(), groupReplacementList);
                // Drops the queried group, so only nested groups reached as team members remain.
                groupList.remove(group);

                // load the user list
                for (Person personElement : userList) {
                    // A user is kept only if one of the group's schedules in the range names them
                    // directly, as a worker or as the worker team. Being a member of a scheduled
                    // team is not enough by itself.
                    if (isScheduled(group, dateRange, personElement)) {
                        soapDetailedUserList.add(new SoapDetailedUser(personElement));
                    }
                }
                // toArray with a zero-length array returns a new array of the right element type,
                // sized to the content.
                SoapDetailedUserList u = new SoapDetailedUserList(soapDetailedUserList.toArray(new SoapDetailedUser[0]));
                this.detailedRecipientList.setUsers(u);

                // load the group list
                for (Group groupElement : groupList) {
                    // Nested groups are checked against the queried group's schedules, not their
                    // own.
                    if (isScheduled(group, dateRange, groupElement)) {
                        soapDetailedGroupList.add(new SoapDetailedGroup(groupElement));
                    }
                }
                SoapDetailedGroupList g = new SoapDetailedGroupList(soapDetailedGroupList.toArray(new SoapDetailedGroup[0]));
                this.detailedRecipientList.setGroups(g);
                
                // load the team list
                for (Team teamElement : teamList) {
                    if (isScheduled(group, dateRange, teamElement)) {
                        soapDetailedTeamList.add(new SoapDetailedTeam(teamElement));
                    }
                }
                SoapDetailedTeamList t = new SoapDetailedTeamList(soapDetailedTeamList.toArray(new SoapDetailedTeam[0]));
                this.detailedRecipientList.setTeams(t);

                // load the dynamic team list
                for(DynamicTeam dynTeam: dynamicTeamList) {
                	if (isScheduled(group, dateRange, dynTeam)) {
                        soapDetailedDynamicTeamList.add(new SoapDetailedDynamicTeam(dynTeam));
                    }
                }
                SoapDetailedDynamicTeamList d = new SoapDetailedDynamicTeamList(soapDetailedDynamicTeamList.toArray(new SoapDetailedDynamicTeam[0]));
                this.detailedRecipientList.setDynamicTeams(d);

                // load the device list
                Collection<SoapDetailedBlackBerryDevice> blackberryDevices = new ArrayList<SoapDetailedBlackBerryDevice>();
                Collection<SoapDetailedEmailDevice> emailDevices = new ArrayList<SoapDetailedEmailDevice>();
                Collection<SoapDetailedIMDevice> imDevices = new ArrayList<SoapDetailedIMDevice>();
                Collection<SoapDetailedNumericPagerDevice> numericDevices = new ArrayList<SoapDetailedNumericPagerDevice>();
                Collection<SoapDetailedTextPagerDevice> textPagerDevices = new ArrayList<SoapDetailedTextPagerDevice>();
                Collection<SoapDetailedTextPhoneDevice> textPhoneDevices = new ArrayList<SoapDetailedTextPhoneDevice>();
                Collection<SoapDetailedVoiceDevice> voiceDevices = new ArrayList<SoapDetailedVoiceDevice>();
                Collection<SoapDetailedGenDevice> genericDevices = new ArrayList<SoapDetailedGenDevice>();

                // Each scheduled device is compared with eight types, and the cast in each branch
                // relies on the type matching the device's class. A device whose type is none of
                // the eight is dropped.
                for (Device device : deviceList) {
                    if (isScheduled(group, dateRange, device)) {
                        if (device.getType().equals(DeviceType.BES)) {
                            blackberryDevices.add(new SoapDetailedBlackBerryDevice((BESDevice) device));
                        }
                        if (device.getType().equals(DeviceType.EMAIL)) {
                            emailDevices.add(new SoapDetailedEmailDevice((EmailDevice) device));
                        }
                        if (device.getType().equals(DeviceType.IM)) {
                            imDevices.add(new SoapDetailedIMDevice((InstantMsgDevice) device));
                        }
                        if (device.getType().equals(DeviceType.NUMERIC_PAGER)) {
                            numericDevices.add(new SoapDetailedNumericPagerDevice((NumericPagerDevice) device));
                        }
                        if (device.getType().equals(DeviceType.TEXT_PAGER)) {
                            textPagerDevices.add(new SoapDetailedTextPagerDevice((TextPagerDevice) device));
                        }
                        if (device.getType().equals(DeviceType.TEXT_PHONE)) {
                            textPhoneDevices.add(new SoapDetailedTextPhoneDevice((TextPhoneDevice) device));
                        }
                        if (device.getType().equals(DeviceType.VOICE)) {
                            voiceDevices.add(new SoapDetailedVoiceDevice((VoiceDevice) device));
                        }
                        if (device.getType().equals(DeviceType.GENERIC)) {
                            genericDevices.add(new SoapDetailedGenDevice((GenDevice) device));
                        }
                    }
                }

                // These zero-length arrays only fix the element type for the toArray calls below.
                SoapDetailedBlackBerryDevice[] b = new SoapDetailedBlackBerryDevice[0];
                SoapDetailedEmailDevice[] e = new SoapDetailedEmailDevice[0];
                SoapDetailedIMDevice[] i = new SoapDetailedIMDevice[0];
                SoapDetailedNumericPagerDevice[] n = new SoapDetailedNumericPagerDevice[0];
                SoapDetailedTextPagerDevice[] te = new SoapDetailedTextPagerDevice[0];
                SoapDetailedTextPhoneDevice[] p = new SoapDetailedTextPhoneDevice[0];
                SoapDetailedVoiceDevice[] v = new SoapDetailedVoiceDevice[0];
                SoapDetailedGenDevice[] ge = new SoapDetailedGenDevice[0];

                // The argument order must match the SoapDetailedDeviceList constructor:
                // BlackBerry, email, IM, numeric pager, text pager, text phone, voice, generic.
                this.detailedRecipientList
                        .setDevices(new SoapDetailedDeviceList(blackberryDevices.toArray(b), emailDevices.toArray(e), imDevices.toArray(i), numericDevices
                                .toArray(n), textPagerDevices.toArray(te), textPhoneDevices.toArray(p), voiceDevices.toArray(v), genericDevices.toArray(ge)));
            }
        } else {
            // Indicate that the group was not found
            this.groupTimezone = null;
            // groupName, supervisors and detailedRecipientList also stay null on this path, and
            // externallyOwned stays false.
            this.scheduleList = null;
        }
    }

    /**
     * Depth-first walk that fills the five collections, with contains checks keeping each entry
     * once. groupId is the coverage whose replacements apply, and it switches to a nested group's
     * id when that group's teams are walked. dateRange narrows to the overlap with each
     * replacement period that is followed, and later replacements are judged against that narrower
     * range.
     */
    private void recursiveGetRecipients(GroupableRecipient recipient, Collection<Device> deviceList, Collection<Person> userList, Collection<Group> groupList,
            Collection<Team> teamList, Collection<DynamicTeam> dynamicTeamList, DateRange dateRange, long groupId, Collection<Person> groupReplacementList) {
        // process the main group's added members
        // if user, add and recurse into devices
        if (recipient.isPerson()) {

            // check for vacation replacements! A replacement already on the chain being followed
            // (groupReplacementList) is skipped.
            Person person = (Person) recipient;
            // Puts the person on the current chain so a replacement pointing back is skipped. For
            // example, if A is replaced by B and B by A, walking B finds A on the chain, so B has
            // no usable replacement and is listed.
            groupReplacementList.add(person);
            Set<GlobalVacationReplacement> globalReplacements = person.getGlobalVacationReplacements();
            Set<CoverageVacationReplacement> coverageReplacements = person.getCoverageVacationReplacements();

            boolean foundCoverageReplacement = false;
            boolean foundGlobalReplacement = false;

            // coverage has predicence over global
            for (CoverageVacationReplacement coverageReplacement : coverageReplacements) {
                // Only replacements tied to the coverage currently being walked count here.
                if (groupId == coverageReplacement.getCoverage().getId()) {
                    DateRange checkDateRange = new DateRangeImpl();
                    // The range is narrowed only when the replacement period has a start date.
                    if (coverageReplacement.getReplacementPeriod().getStartDate() != null) {
                        checkDateRange = dateRange.intersection(coverageReplacement.getReplacementPeriod());
                    }
                    // The replacement is followed only when the checked range has a start date and
                    // the replacement is not already on the chain.
                    if (checkDateRange.getStartDate() != null && !groupReplacementList.contains(coverageReplacement.getReplacement())) {
                        foundCoverageReplacement = true;
                        recursiveGetRecipients(coverageReplacement.getReplacement(), deviceList, userList, groupList, teamList, dynamicTeamList, checkDateRange,
                                groupId, groupReplacementList);
                    }
                }
            }

            // Global replacements are considered only when no coverage replacement was followed.
            if (!foundCoverageReplacement) {
                for (GlobalVacationReplacement globalReplacement : globalReplacements) {
                    DateRange checkDateRange = new DateRangeImpl();
                    if (globalReplacement.getReplacementPeriod().getStartDate() != null) {
                        checkDateRange = dateRange.intersection(globalReplacement.getReplacementPeriod());
                    }
                    if (checkDateRange.getStartDate() != null && !groupReplacementList.contains(globalReplacement.getReplacement())) {
                        foundGlobalReplacement = true;
                        recursiveGetRecipients(globalReplacement.getReplacement(), deviceList, userList, groupList, teamList, dynamicTeamList, checkDateRange,
                                groupId, groupReplacementList);
                    }
                }
            }

            // if no replacements found, only proceed if not already added
            if (!foundCoverageReplacement && !foundGlobalReplacement) {
                // When any replacement was followed, the person and their devices are left out.
                // For example, A with a coverage replacement B overlapping the range yields B and
                // B's devices but not A. A person already in userList is not walked again.
                if (!userList.contains(person)) {
                    userList.add(person);
                    // Devices are walked with the same range and go no deeper.
                    for (Device device : person.getOwnedDevices()) {
                        recursiveGetRecipients(device, deviceList, userList, groupList, teamList, dynamicTeamList, dateRange, groupId, groupReplacementList);
                    }
                }
            }
            // Removing on exit makes the set track the current path, not every visited person, so
            // one person can still be reached through another branch.
            groupReplacementList.remove(person);

        }

        // if device, add and do not recurse further.
        if (recipient.isDevice() && !deviceList.contains((Device) recipient)) {
            // Devices are leaves and are only added once.
            deviceList.add((Device) recipient);
        }

        if (recipient.isDynamicTeam()) {
            // The dynamic team is added once, but its members are walked each time it is reached.
            if (!dynamicTeamList.contains((DynamicTeam) recipient)) {
                dynamicTeamList.add((DynamicTeam) recipient);
            }
            // Members may be any recipient kind, and persons among them go through the replacement
            // checks above.
            for (GroupableRecipient mem : ((DynamicTeam) recipient).getMembers()) {
                recursiveGetRecipients(mem, deviceList, userList, groupList, teamList, dynamicTeamList, dateRange, groupId, groupReplacementList);
            }
        }

        if (recipient.isTeam()) {
            Team team = (Team) recipient;
            if (!teamList.contains(team)) {
                teamList.add(team);
            }
            // Team members are walked each time the team is reached, even when the team is already
            // listed.
            for (GroupableRecipient mem : team.getMembers()) {
                recursiveGetRecipients(mem, deviceList, userList, groupList, teamList, dynamicTeamList, dateRange, groupId, groupReplacementList);
            }
        }

        // process the sub groups
        if (recipient.isGroup()) {
            Group nestedGroup = (Group) recipient;
            if (!groupList.contains(nestedGroup)) {
                groupList.add(nestedGroup);
            }
            // Only a group's owned teams are walked. Passing the nested group's id makes
            // replacements match that group's coverage.
            for (Team team : nestedGroup.getOwnedTeams()) {
                recursiveGetRecipients(team, deviceList, userList, groupList, teamList, dynamicTeamList, dateRange, nestedGroup.getId(), groupReplacementList);
            }
        }

    }

    /**
     * On the first call, builds a list of every worker and worker team from the group's schedules
     * that touch dateRange. Later calls reuse that list and ignore their group and dateRange
     * arguments. The result is true when the recipient equals any entry.
     */
    private boolean isScheduled(Group group, DateRange dateRange, GroupableRecipient recipient) {
        if (scheduledRecipients == null) {
            scheduledRecipients = new ArrayList<GroupableRecipient>();
            Set<CoverageTimeframe> schedules = group.getSchedules();
            for (CoverageTimeframe timeframe : schedules) {
                // Repeating schedules ask their pattern for occurrences in the range. One-time and
                // holiday-container schedules are compared by their own start and end.
                if (!timeframe.isOneTimeSchedule() && !timeframe.isHolidayContainerSchedule()) {
                    RepeatingPattern pattern = (RepeatingPattern) timeframe.getRepeatingPattern();
                    // Any occurrence returned for the range counts the schedule as on duty.
                    Collection<DateRange> ranges = pattern.getDateRanges(dateRange);
                    if (!ranges.isEmpty()) {
                        // The worker team and each worker are added, and duplicates across
                        // schedules do no harm to contains.
                        scheduledRecipients.add(timeframe.getWorkerTeam());
                        scheduledRecipients.addAll(timeframe.getWorkers());
                    }
                } else {
                    DateRange timeframeDateRange = new DateRangeImpl();
                    timeframeDateRange.setStartDate(timeframe.getStartDate());
                    timeframeDateRange.setEndDate(timeframe.getEndDate());
                    // The overlap must have positive length, so an overlap of zero length does not
                    // count.
                    if (dateRange.intersection(timeframeDateRange).getDuration() > 0) {
                        scheduledRecipients.add(timeframe.getWorkerTeam());
                        scheduledRecipients.addAll(timeframe.getWorkers());
                    }
                }
            }
        }

        // This is a linear search by equals over the cached list.
        return scheduledRecipients.contains(recipient);
    }
    /**
     * @return Returns the externallyOwned.
     */
    public boolean isExternallyOwned() {
        // Stays false when the group was not found.
        return externallyOwned;
    }

    /**
     * @param externallyOwned
     *            The externallyOwned to set.
     */
    public void setExternallyOwned(boolean externallyOwned) {
        this.externallyOwned = externallyOwned;
    }

    /**
     * @return Returns the supervisors.
     */
    public SoapQueryGroupsSupervisorList getSupervisors() {
        // Null when the group was not found.
        return supervisors;
    }

    /**
     * @param supervisors
     *            The supervisors to set.
     */
    public void setSupervisors(SoapQueryGroupsSupervisorList supervisors) {
        this.supervisors = supervisors;
    }

    /**
     * @return Returns the groupTimezone.
     */
    public SoapGroupTimezone getGroupTimezone() {
        // Null when the group was not found.
        return groupTimezone;
    }

    /**
     * @param groupTimezone
     *            The groupTimezone to set.
     */
    public void setGroupTimezone(SoapGroupTimezone groupTimezone) {
        this.groupTimezone = groupTimezone;
    }

    /**
     * @return Returns the serverTimestamp.
     */
    public String getServerTimestamp() {
        // Returns the GMT text built in the constructor.
        return serverTimestamp;
    }

    /**
     * @param serverTimestamp
     *            The serverTimestamp to set.
     */
    public void setServerTimestamp(String serverTimestamp) {
        this.serverTimestamp = serverTimestamp;
    }

    /**
     * @return Returns the status.
     */
    public String getStatus() {
        return status;
    }

    /**
     * @param status
     *            The status to set.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * @return Returns the scheduleList.
     */
    public SoapScheduleList getScheduleList() {
        // Null when the group was not found.
        return scheduleList;
    }

    /**
     * @param scheduleList
     *            The scheduleList to set.
     */
    public void setScheduleList(SoapScheduleList scheduleList) {
        this.scheduleList = scheduleList;
    }

    public String getGroupName() {
        // Null when the group was not found.
        return groupName;
    }

    public void setGroupName(String name) {
        groupName = name;
    }

    public SoapDetailedRecipientList getDetailedRecipientList() {
        // Non-null only when the group was found and details were requested.
        return detailedRecipientList;
    }

    public void setDetailedRecipientList(SoapDetailedRecipientList detailedRecipientList) {
        this.detailedRecipientList = detailedRecipientList;
    }

}
