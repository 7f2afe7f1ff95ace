/*
 * Builds the "who is on duty" response for one group over a date range. The constructor formats
 * the server time in GMT, stores the status text and copies the group's name, ownership flag,
 * supervisors, timezone and schedule. When recipient details are requested, recursiveGetRecipients
 * walks the group's recipient graph and fills shared collections of devices, people, groups, teams
 * and dynamic teams. The constructor then wraps each collected object in its SOAP detail type and
 * splits the devices into one array per device type. isDeviceScheduled drops devices whose
 * timeframe has no occurrence in the range, and bean-style accessors expose every field.
 */
package com.mitebex.apex.web.soap4110;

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
import com.mitebex.apex.web.soap.PersonReplacement;
import com.mitebex.apex.web.soap.SoapDetailedBlackBerryDevice;
import com.mitebex.apex.web.soap.SoapDetailedDynamicTeam;
import com.mitebex.apex.web.soap.SoapDetailedDynamicTeamList;
import com.mitebex.apex.web.soap.SoapDetailedEmailDevice;
import com.mitebex.apex.web.soap.SoapDetailedGenDevice;
import com.mitebex.apex.web.soap.SoapDetailedGroup;
import com.mitebex.apex.web.soap.SoapDetailedGroupList;
import com.mitebex.apex.web.soap.SoapDetailedIMDevice;
import com.mitebex.apex.web.soap.SoapDetailedNumericPagerDevice;
import com.mitebex.apex.web.soap.SoapDetailedTextPagerDevice;
import com.mitebex.apex.web.soap.SoapDetailedUser;
import com.mitebex.apex.web.soap.SoapDetailedUserList;
import com.mitebex.apex.web.soap.SoapDetailedVoiceDevice;
import com.mitebex.apex.web.soap.SoapGroupTimezone;
import com.mitebex.apex.web.soap.SoapQueryGroupsSupervisorList;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.SoapScheduleList;
import com.mitebex.apex.web.soap416.SoapDetailedDeviceList;
import com.mitebex.apex.web.soap416.SoapDetailedTextPhoneDevice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FindWhoIsOnDutyReturn {

	/**
	 * Holds the text of the SoapReturnStatus passed to the constructor, produced by its toString.
	 */
	String status; //SoapReturnStatus
	String serverTimestamp;
	String groupName;
	/**
	 * Copied from the group; it stays false when no group is given.
	 */
	boolean externallyOwned; //see Group
	SoapQueryGroupsSupervisorList supervisors;
	SoapGroupTimezone groupTimezone; //Group.getTimezone
	SoapScheduleList scheduleList;
	/**
	 * Set only when a group is given and includeRecipientDetails is true; otherwise it stays null.
	 */
	SoapDetailedRecipientList detailedRecipientList;
	
	public FindWhoIsOnDutyReturn(Date serverTimestamp, SoapReturnStatus status, Group group, DateRange dateRange,
			TimeZone GMTTimeZone, boolean includeRecipientDetails) {
		// The pattern gives a day-first date and a 12-hour clock with an AM/PM marker. The
		// formatter is pinned to GMT so the text does not depend on the server's default zone.
		// SimpleDateFormat is not thread-safe, so a fresh local instance avoids sharing one
		// between calls.
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
		formatter.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
		this.serverTimestamp = formatter.format(serverTimestamp);
		// status is dereferenced before the group check, so it must be non-null even when group is
		// null.
		this.status = status.toString();
		if (group != null) {
			this.groupName = group.getTargetName();
			this.externallyOwned = group.isExternallyOwned();
			this.supervisors = new SoapQueryGroupsSupervisorList(group);
			// The timezone is resolved at the start of the range, so dateRange must be non-null
			// whenever a group is given.
			this.groupTimezone = new SoapGroupTimezone(group.getTimezone(), dateRange.getStartDate());
			this.scheduleList = new SoapScheduleList(group, dateRange, GMTTimeZone);
			if (includeRecipientDetails) {
				this.detailedRecipientList = new SoapDetailedRecipientList();
				// These accumulators are shared by every level of the recursion. Each add is
				// guarded by a contains check, so entries are unique by equals and keep the order
				// in which they were first reached.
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
				// The walk starts from the group itself, with its own id as the group context, so
				// replacements for people found directly under it are looked up against this
				// group.
				recursiveGetRecipients(group, deviceList, userList, groupList, teamList, dynamicTeamList, dateRange, group.getId(), groupReplacementList);
				
				// Don't return the current group twice
				groupList.remove(group);

				// First the soap detailed users
				for (Person personElement : userList)
					soapDetailedUserList.add(new SoapDetailedUser(personElement));
				// toArray with a zero-length template sizes the result to the collection. An empty
				// collection yields an empty array rather than null, so users, groups, teams and
				// dynamic teams are always set in this branch.
				SoapDetailedUserList u = new SoapDetailedUserList(soapDetailedUserList.toArray(new SoapDetailedUser[0]));
				this.detailedRecipientList.setUsers(u);

				// Groups
				for (Group groupElement : groupList)
					soapDetailedGroupList.add(new SoapDetailedGroup(groupElement));
				SoapDetailedGroupList g = new SoapDetailedGroupList(soapDetailedGroupList.toArray(new SoapDetailedGroup[0]));
				this.detailedRecipientList.setGroups(g);
				
				// Teams
				for (Team teamElement : teamList)
					soapDetailedTeamList.add(new SoapDetailedTeam(teamElement, dateRange));
				// Teams are the only recipients converted with the date range as well as the
				// entity.
				SoapDetailedTeamList t = new SoapDetailedTeamList(soapDetailedTeamList.toArray(new SoapDetailedTeam[0]));
				this.detailedRecipientList.setTeams(t);

				// Dynamic Teams
				for (DynamicTeam dynTeam : dynamicTeamList) {
					soapDetailedDynamicTeamList.add(new SoapDetailedDynamicTeam(dynTeam));
				}					
				SoapDetailedDynamicTeamList d = new SoapDetailedDynamicTeamList(soapDetailedDynamicTeamList.toArray(new SoapDetailedDynamicTeam[0]));
				this.detailedRecipientList.setDynamicTeams(d);
								
				// Now the soap detailed devices
				Collection<SoapDetailedBlackBerryDevice> blackberryDevices = new ArrayList<SoapDetailedBlackBerryDevice>();
				Collection<SoapDetailedEmailDevice> emailDevices = new ArrayList<SoapDetailedEmailDevice>();
				Collection<SoapDetailedIMDevice> imDevices = new ArrayList<SoapDetailedIMDevice>();
				Collection<SoapDetailedNumericPagerDevice> numericDevices = new ArrayList<SoapDetailedNumericPagerDevice>();
				Collection<SoapDetailedTextPagerDevice> textPagerDevices = new ArrayList<SoapDetailedTextPagerDevice>();
				Collection<SoapDetailedTextPhoneDevice> textPhoneDevices = new ArrayList<SoapDetailedTextPhoneDevice>();
				Collection<SoapDetailedVoiceDevice> voiceDevices = new ArrayList<SoapDetailedVoiceDevice>();
				Collection<SoapDetailedGenDevice> genericDevices = new ArrayList<SoapDetailedGenDevice>();
				
				// The checks are independent ifs, so a device whose type matches none of the eight
				// kinds is silently dropped. Each cast assumes that the reported type matches the
				// concrete device class; a mismatch throws ClassCastException.
				for (Device device : deviceList) {
					if (device.getType().equals(DeviceType.BES))
						blackberryDevices.add(new SoapDetailedBlackBerryDevice((BESDevice)device));
					if (device.getType().equals(DeviceType.EMAIL))
						emailDevices.add(new SoapDetailedEmailDevice((EmailDevice)device));
					if (device.getType().equals(DeviceType.IM))
						imDevices.add(new SoapDetailedIMDevice((InstantMsgDevice)device));
					if (device.getType().equals(DeviceType.NUMERIC_PAGER))
						numericDevices.add(new SoapDetailedNumericPagerDevice((NumericPagerDevice)device));
					if (device.getType().equals(DeviceType.TEXT_PAGER))
						textPagerDevices.add(new SoapDetailedTextPagerDevice((TextPagerDevice)device));
					if (device.getType().equals(DeviceType.TEXT_PHONE))
						textPhoneDevices.add(new SoapDetailedTextPhoneDevice((TextPhoneDevice)device));
					if (device.getType().equals(DeviceType.VOICE))
						voiceDevices.add(new SoapDetailedVoiceDevice((VoiceDevice)device));
					if (device.getType().equals(DeviceType.GENERIC))
						genericDevices.add(new SoapDetailedGenDevice((GenDevice)device));
				}
				// Empty typed arrays act as toArray templates, giving each device kind a correctly
				// typed result even when none were found.
				SoapDetailedBlackBerryDevice[] b = new SoapDetailedBlackBerryDevice[0];
				SoapDetailedEmailDevice[] e = new SoapDetailedEmailDevice[0];
				SoapDetailedIMDevice[] i = new SoapDetailedIMDevice[0];
				SoapDetailedNumericPagerDevice[] n = new SoapDetailedNumericPagerDevice[0];
				SoapDetailedTextPagerDevice[] te = new SoapDetailedTextPagerDevice[0];
				SoapDetailedTextPhoneDevice[] p = new SoapDetailedTextPhoneDevice[0];
				SoapDetailedVoiceDevice[] v = new SoapDetailedVoiceDevice[0];
				SoapDetailedGenDevice[] ge = new SoapDetailedGenDevice[0];
				// The arguments go to SoapDetailedDeviceList in this fixed order: BES, email, IM,
				// numeric pager, text pager, text phone, voice, generic.
				this.detailedRecipientList.setDevices(new SoapDetailedDeviceList(blackberryDevices.toArray(b), emailDevices.toArray(e), imDevices.toArray(i), numericDevices.toArray(n), textPagerDevices.toArray(te), textPhoneDevices.toArray(p), voiceDevices.toArray(v), genericDevices.toArray(ge)));				
			}
		}
		else {
			// Only these two are reset explicitly; groupName, supervisors and
			// detailedRecipientList also stay null, and externallyOwned stays false.
			this.groupTimezone = null;
			this.scheduleList = null;			
		}
	}
	
	/**
	 * Dispatches on the recipient's kind through separate checks. A person contributes its
	 * replacements and their devices, a device is kept if scheduled, and teams and dynamic teams
	 * recurse into their members. A group recurses into the worker team of each schedule that is
	 * active in the range. groupId is the nearest enclosing group: it switches to the nested
	 * group's id on descending through a group, so replacement lookups use the group that owns the
	 * schedule.
	 */
	private void recursiveGetRecipients(GroupableRecipient recipient, Collection<Device> deviceList, 
			Collection<Person> userList, Collection<Group> groupList, Collection<Team> teamList, Collection<DynamicTeam> dynamicTeamList, DateRange dateRange,
			long groupId, Collection<Person> groupReplacementList) {

		// Users
 		if (recipient.isPerson()) {
			Person person = (Person)recipient;
			// The person itself is recorded only if findReplacement returns it. Otherwise only the
			// returned replacements appear in userList.
			List<Person> replacements = PersonReplacement.findReplacement(groupId, person, dateRange);
			for (Person replacement : replacements) {
				// A replacement that is already collected is skipped together with its devices, so
				// the same person's devices are not walked again.
				if (!userList.contains(replacement)) {
					userList.add(replacement);
					// Owned devices go back through the recursion so that they pass the schedule
					// filter in the device branch.
					for(Device device : replacement.getOwnedDevices())
						recursiveGetRecipients(device, deviceList, userList, groupList, teamList, dynamicTeamList, dateRange, groupId, groupReplacementList);
				}
    		}			
		}
		
		// Devices
		if (recipient.isDevice()) {
			// A device is kept only if its own timeframe allows the range and it is not already
			// collected.
			if (isDeviceScheduled(dateRange, (Device) recipient))
	    		if (!deviceList.contains((Device) recipient))
	    			deviceList.add((Device) recipient);
		}
		
		// Dynamic teams
		if (recipient.isDynamicTeam()) {
			// The dynamic team is recorded once, but its members are walked on every visit.
			if (!dynamicTeamList.contains((DynamicTeam)recipient))
				dynamicTeamList.add((DynamicTeam)recipient);
			for (GroupableRecipient mem : ((DynamicTeam)recipient).getMembers())
				recursiveGetRecipients(mem, deviceList, userList, groupList, teamList, dynamicTeamList, dateRange, groupId, groupReplacementList);
		}
					
		// Teams
		if (recipient.isTeam()) {
			Team team = (Team)recipient;
			if (!teamList.contains(team))
				teamList.add(team);
			// As with dynamic teams, members are walked each time the team is reached, even when
			// it is already listed.
			for (GroupableRecipient mem : team.getMembers())
				recursiveGetRecipients(mem, deviceList, userList, groupList, teamList, dynamicTeamList, dateRange, groupId, groupReplacementList);
		}

		// Groups
		if (recipient.isGroup()) {
			Group nestedGroup = (Group)recipient;
			if (!groupList.contains(nestedGroup))
				groupList.add(nestedGroup);
			Set<CoverageTimeframe> schedules = nestedGroup.getSchedules();
			for (CoverageTimeframe timeframe : schedules) {
				// One-time and holiday schedules have fixed start and end dates, so they are
				// tested by overlap. All other schedules are tested through their repeating
				// pattern.
				if (timeframe.isOneTimeSchedule() || timeframe.isHolidayContainerSchedule()) {
					DateRange timeframeDateRange = new DateRangeImpl();
					timeframeDateRange.setStartDate(timeframe.getStartDate());
					timeframeDateRange.setEndDate(timeframe.getEndDate());
					// The overlap must have positive length. A range from 08:00 to 17:00 and a
					// timeframe from 17:00 to 20:00 only touch, giving zero, so that team is
					// skipped. A timeframe from 16:00 to 20:00 overlaps by one hour, so its worker
					// team is walked.
					if (dateRange.intersection(timeframeDateRange).getDuration() > 0)
						recursiveGetRecipients(timeframe.getWorkerTeam(), deviceList, userList, groupList, teamList, dynamicTeamList, dateRange, nestedGroup.getId(), groupReplacementList);
				}
				else {
					// The cast requires a non-null RepeatingPattern for every schedule that is
					// neither one-time nor holiday.
					RepeatingPattern pattern = (RepeatingPattern)timeframe.getRepeatingPattern();
					Collection<DateRange> ranges = pattern.getDateRanges(dateRange);
					// At least one occurrence of the pattern inside the range is enough to treat
					// the worker team as on duty for the whole request.
					if (!ranges.isEmpty())
							recursiveGetRecipients(timeframe.getWorkerTeam(), deviceList, userList, groupList, teamList, dynamicTeamList, dateRange, nestedGroup.getId(), groupReplacementList);
				}
			}
		}
	}	
	
	/**
	 * A device with no timeframe counts as always available. Otherwise it needs at least one
	 * timeframe occurrence between the range's start and end.
	 */
	private boolean isDeviceScheduled(DateRange dateRange, Device device) {
		DeviceTimeframe timeframe = device.getDeviceTimeframe();
		if (timeframe == null)
			return true;

		if (!timeframe.getDateRanges(dateRange.getStartDate(), dateRange.getEndDate()).isEmpty())
			return true;
		else
			return false;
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
