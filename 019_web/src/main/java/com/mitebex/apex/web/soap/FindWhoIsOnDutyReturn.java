/*
 * Builds the SOAP reply to a who-is-on-duty query for one group over a date range. The constructor
 * formats the timestamp and status. If a group was found, it also fills the name,
 * external-ownership flag, supervisors, timezone and schedule list from helper SOAP types. When
 * recipient details are requested, recursiveGetRecipients walks the group's schedules, teams,
 * dynamic teams, people and devices into shared collections, which the constructor then converts
 * into typed detail arrays. isDeviceScheduled keeps out devices with no availability in the range.
 */
package com.mitebex.apex.web.soap;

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
import com.mitebex.apex.model.time.DeviceTimeframe;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.time.RepeatingPattern;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FindWhoIsOnDutyReturn {
	// Status of the query
	String status;

	// Server Timestamp
	String serverTimestamp;

	// Requested Group Name
	String groupName;

	// Externally Owned flag
	boolean externallyOwned;

	// Supervisor list
	SoapQueryGroupsSupervisorList supervisors;

	// Group timezone
	SoapGroupTimezone groupTimezone;

	// Schedule list
	SoapScheduleList scheduleList;

	// Detailed recipient list
	SoapDetailedRecipientList detailedRecipientList;

	/**
	 * When group is null, only the timestamp and status are set, and every other field keeps its
	 * default of null, or false for externallyOwned. With a group, dateRange must be non-null
	 * because its start date is read for the timezone. status must be non-null in every case
	 * because toString is called on it.
	 */
	public FindWhoIsOnDutyReturn(Date serverTimestamp, SoapReturnStatus status, Group group, DateRange dateRange,
			TimeZone GMTTimeZone, boolean includeRecipientDetails) {
		// Timestamp
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
		// java.util.TimeZone is written out in full because the imported TimeZone is the model
		// class used for the GMTTimeZone parameter.
		formatter.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
		this.serverTimestamp = formatter.format(serverTimestamp);

		// Status
		this.status = status.toString();

		// if group is not found, do not do any sub processing
		if (group != null) {

			// Group name
			this.groupName = group.getTargetName();

			// External owned flag
			this.externallyOwned = group.isExternallyOwned();

			// Supervisor list
			this.supervisors = new SoapQueryGroupsSupervisorList(group);

			// Group Timezone
			this.groupTimezone = new SoapGroupTimezone(group.getTimezone(), dateRange.getStartDate());

			// Schedule list
			this.scheduleList = new SoapScheduleList(group, dateRange, GMTTimeZone);
			
			// Detailed recipient list
			if (includeRecipientDetails) {
				// The detail list must exist before the getDetailedRecipientList() calls below,
				// since each section is set on this one object.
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

				Set<Person> groupReplacementList = new HashSet<Person>();

				// The walk starts at the queried group and uses its id for replacement lookups;
				// nested groups switch to their own id further down. All five collections are
				// filled in place, in the order the walk first reaches each recipient.
				recursiveGetRecipients(group, deviceList, userList, groupList, teamList, dynamicTeamList, dateRange,
						group.getId(), groupReplacementList);

				// remove current group from group list
				groupList.remove(group);

				// User list -> Detailed user list - User
				for (Person p : userList) {
					// Each person, group, team and dynamic team is converted one for one in the
					// order found; an empty list still gives an empty array, not null.
					soapDetailedUserList.add(new SoapDetailedUser(p));
				}
				SoapDetailedUserList u = new SoapDetailedUserList(soapDetailedUserList
						.toArray(new SoapDetailedUser[0]));
				this.getDetailedRecipientList().setUsers(u);

				// Group list -> Detailed group list - Group
				for (Group gp : groupList) {
					soapDetailedGroupList.add(new SoapDetailedGroup(gp));
				}
				SoapDetailedGroupList g = new SoapDetailedGroupList(soapDetailedGroupList
						.toArray(new SoapDetailedGroup[0]));
				this.getDetailedRecipientList().setGroups(g);

				// Team list -> Detailed team list - Team
				for (Team t : teamList) {
					// Teams are the only detail type that is also given the date range.
					soapDetailedTeamList.add(new SoapDetailedTeam(t, dateRange));
				}
				SoapDetailedTeamList t = new SoapDetailedTeamList(soapDetailedTeamList
						.toArray(new SoapDetailedTeam[0]));
				this.getDetailedRecipientList().setTeams(t);

				// Dynamic Team list -> Detailed dynamic team list - Dynamic
				// Team
				for (DynamicTeam dt : dynamicTeamList) {
					soapDetailedDynamicTeamList.add(new SoapDetailedDynamicTeam(dt));
				}
				SoapDetailedDynamicTeamList d = new SoapDetailedDynamicTeamList(soapDetailedDynamicTeamList
						.toArray(new SoapDetailedDynamicTeam[0]));
				this.getDetailedRecipientList().setDynamicTeams(d);

				Collection<SoapDetailedBlackBerryDevice> blackberryDevices = new ArrayList<SoapDetailedBlackBerryDevice>();
				Collection<SoapDetailedEmailDevice> emailDevices = new ArrayList<SoapDetailedEmailDevice>();
				Collection<SoapDetailedIMDevice> imDevices = new ArrayList<SoapDetailedIMDevice>();
				Collection<SoapDetailedNumericPagerDevice> numericDevices = new ArrayList<SoapDetailedNumericPagerDevice>();
				Collection<SoapDetailedTextPagerDevice> textPagerDevices = new ArrayList<SoapDetailedTextPagerDevice>();
				Collection<SoapDetailedTextPhoneDevice> textPhoneDevices = new ArrayList<SoapDetailedTextPhoneDevice>();
				Collection<SoapDetailedVoiceDevice> voiceDevices = new ArrayList<SoapDetailedVoiceDevice>();
				Collection<SoapDetailedGenDevice> genericDevices = new ArrayList<SoapDetailedGenDevice>();

				// Each device is tested against the eight type constants in turn, and each cast
				// relies on the type value agreeing with the device's class. A device whose type
				// matches none of the constants is left out of the reply.
				for (Device d1 : deviceList) {
					if (d1.getType().equals(DeviceType.BES)) {
						blackberryDevices.add(new SoapDetailedBlackBerryDevice((BESDevice) d1));
					}
					if (d1.getType().equals(DeviceType.EMAIL)) {
						emailDevices.add(new SoapDetailedEmailDevice((EmailDevice) d1));
					}
					if (d1.getType().equals(DeviceType.IM)) {
						imDevices.add(new SoapDetailedIMDevice((InstantMsgDevice) d1));
					}
					if (d1.getType().equals(DeviceType.NUMERIC_PAGER)) {
						numericDevices.add(new SoapDetailedNumericPagerDevice((NumericPagerDevice) d1));
					}
					if (d1.getType().equals(DeviceType.TEXT_PAGER)) {
						textPagerDevices.add(new SoapDetailedTextPagerDevice((TextPagerDevice) d1));
					}
					if (d1.getType().equals(DeviceType.TEXT_PHONE)) {
						textPhoneDevices.add(new SoapDetailedTextPhoneDevice((TextPhoneDevice) d1));
					}
					if (d1.getType().equals(DeviceType.VOICE)) {
						voiceDevices.add(new SoapDetailedVoiceDevice((VoiceDevice) d1));
					}
					if (d1.getType().equals(DeviceType.GENERIC)) {
						genericDevices.add(new SoapDetailedGenDevice((GenDevice) d1));
					}
				}

				// These zero-length arrays only tell toArray the element type; toArray allocates
				// correctly sized arrays, so empty categories become empty arrays.
				SoapDetailedBlackBerryDevice[] b = new SoapDetailedBlackBerryDevice[0];
				SoapDetailedEmailDevice[] e = new SoapDetailedEmailDevice[0];
				SoapDetailedIMDevice[] i = new SoapDetailedIMDevice[0];
				SoapDetailedNumericPagerDevice[] n = new SoapDetailedNumericPagerDevice[0];
				SoapDetailedTextPagerDevice[] te = new SoapDetailedTextPagerDevice[0];
				SoapDetailedTextPhoneDevice[] p = new SoapDetailedTextPhoneDevice[0];
				SoapDetailedVoiceDevice[] v = new SoapDetailedVoiceDevice[0];
				SoapDetailedGenDevice[] ge = new SoapDetailedGenDevice[0];
				// now dump the objects into the arrays
				this.getDetailedRecipientList().setDevices(
						new SoapDetailedDeviceList(blackberryDevices.toArray(b), emailDevices.toArray(e), imDevices
								.toArray(i), numericDevices.toArray(n), textPagerDevices.toArray(te), textPhoneDevices
								.toArray(p), voiceDevices.toArray(v), genericDevices.toArray(ge)));

			}
		} else {
			// if no group's passed in, then set the list to null...
			this.groupTimezone = null;
			this.scheduleList = null;
		}

	}

	/**
	 * Recursively collects the users, devices, groups, teams and dynamic teams reachable from the given recipient
	 * within the given date range.
	 * 
	 * @param recipient
	 * @param deviceList
	 * @param userList
	 * @param groupList
	 * @param teamList
	 * @param dynamicTeamList
	 * @param dateRange
	 * @param groupId
	 * @param groupReplacementList
	 */
	private void recursiveGetRecipients(GroupableRecipient recipient, Collection<Device> deviceList,
			Collection<Person> userList, Collection<Group> groupList, Collection<Team> teamList,
			Collection<DynamicTeam> dynamicTeamList, DateRange dateRange, long groupId,
			Collection<Person> groupReplacementList) {

		// look for replacement of the user using this group replacement
		// exclusively
		if (recipient.isPerson()) {
			// A person is never added directly. Only the people returned by the replacement lookup
			// for the current group id go into userList, so whether the original person appears
			// depends on that lookup.
			Person person = (Person) recipient;
			List<Person> replacements = PersonReplacement.findReplacement(groupId, person, dateRange);
			for (Person replacement : replacements) {
				// The contains check both avoids duplicates and stops the same person's devices
				// from being walked twice; each owned device goes through the device branch below.
				if (!userList.contains(replacement)) {
					userList.add(replacement);
					for (Device device : replacement.getOwnedDevices()) {
						recursiveGetRecipients(device, deviceList, userList, groupList, teamList, dynamicTeamList,
								dateRange, groupId, groupReplacementList);
					}
				}
			}
		}

		// A device is kept only if isDeviceScheduled finds availability in the range. contains is
		// a linear scan that relies on Device equality.
		if (recipient.isDevice() && isDeviceScheduled(dateRange, (Device) recipient)) {
			if (!deviceList.contains((Device) recipient))
				deviceList.add((Device) recipient);
		}

		if (recipient.isDynamicTeam()) {
			// Dynamic teams and teams are listed only once, but their members are walked every
			// time the team is reached, so repeats are filtered only by the contains checks on
			// each list.
			if (!dynamicTeamList.contains((DynamicTeam) recipient))
				dynamicTeamList.add((DynamicTeam) recipient);
			// go through the child
			for (GroupableRecipient mem : ((DynamicTeam) recipient).getMembers()) {
				recursiveGetRecipients(mem, deviceList, userList, groupList, teamList, dynamicTeamList, dateRange,
						groupId, groupReplacementList);
			}
		}

		if (recipient.isTeam()) {
			Team team = (Team) recipient;
			if (!teamList.contains(team))
				teamList.add(team);
			// go through the child
			for (GroupableRecipient mem : team.getMembers()) {
				recursiveGetRecipients(mem, deviceList, userList, groupList, teamList, dynamicTeamList, dateRange,
						groupId, groupReplacementList);
			}
		}

		if (recipient.isGroup()) {
			Group nestedGroup = (Group) recipient;
			if (!groupList.contains(nestedGroup))
				groupList.add(nestedGroup);

			// group is a special case.  we have to go through all the recipients in those schedules
			Set<CoverageTimeframe> schedules = nestedGroup.getSchedules();
			// The worker team of every matching schedule is walked with this nested group's id, so
			// replacements are looked up against the group that owns the schedule.
			for (CoverageTimeframe timeframe : schedules) {
				// Holiday container schedules are treated like one-time schedules, using their
				// fixed start and end dates rather than a pattern.
				if (timeframe.isOneTimeSchedule() || timeframe.isHolidayContainerSchedule()) {
					// this is a one-time schedule.  we need to look up if this falls within our current date range.
					// if it does, we need to go through its worker team
					DateRange timeframeDateRange = new DateRangeImpl();
					timeframeDateRange.setStartDate(timeframe.getStartDate());
					timeframeDateRange.setEndDate(timeframe.getEndDate());
					// The schedule counts only if its span overlaps the query range by a positive
					// duration; spans that merely touch at an endpoint give zero and are skipped.
					if (dateRange.intersection(timeframeDateRange).getDuration() > 0) {
						recursiveGetRecipients(timeframe.getWorkerTeam(), deviceList, userList, groupList, teamList,
								dynamicTeamList, dateRange, nestedGroup.getId(), groupReplacementList);
					}
				} else {
					// Any other schedule is read as repeating. The pattern expands the query range
					// into occurrences, and any returned range makes the worker team count.
					RepeatingPattern pattern = (RepeatingPattern) timeframe.getRepeatingPattern();
					Collection<DateRange> ranges = pattern.getDateRanges(dateRange);
					// if the pattern occurs within the date range, go through its worker team
					if (!ranges.isEmpty()) {
						recursiveGetRecipients(timeframe.getWorkerTeam(), deviceList, userList, groupList, teamList,
								dynamicTeamList, dateRange, nestedGroup.getId(), groupReplacementList);
					}
				}
			}

		}
	}

	/**
	 * this function will return true if the device is scheduled within the date range
	 * 
	 * @param dateRange
	 * @param device
	 * @return
	 */
	private boolean isDeviceScheduled(DateRange dateRange, Device device) {
		// A device with no timeframe counts as always available. Otherwise it is scheduled when
		// its timeframe yields at least one range between the query's start and end dates.
		DeviceTimeframe timeframe = device.getDeviceTimeframe();
		if (timeframe == null)
			return true;
		if (timeframe.getDateRanges(dateRange.getStartDate(), dateRange.getEndDate()).isEmpty()) {
			// device is not scheduled for any time during the schedule
			return false;
		}
		return true;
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

	public void setStatus(String status) {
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

	public void setDetailedRecipientList(SoapDetailedRecipientList detailedRecipientList) {
		this.detailedRecipientList = detailedRecipientList;
	}

}
