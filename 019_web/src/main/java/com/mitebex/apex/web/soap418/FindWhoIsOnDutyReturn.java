/*
 * Builds the reply to a find-who-is-on-duty call for one group over a date range. The constructor
 * fills the header fields from the group. When recipient details are requested, it walks the
 * group's membership depth first through recursiveGetRecipients, and every level of that walk
 * appends to the same five collections, each recipient once, in the order it is reached.
 * isDeviceScheduled filters devices during the walk. The collected model objects are then wrapped
 * in SOAP detail types, devices are split by type into eight arrays, and all of it is stored in
 * detailedRecipientList.
 */
package com.mitebex.apex.web.soap418;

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

public class FindWhoIsOnDutyReturn
{
	String status;
	String serverTimestamp;
	String groupName;
	boolean externallyOwned;

	SoapQueryGroupsSupervisorList supervisors;
	SoapGroupTimezone groupTimezone;
	SoapScheduleList scheduleList;
	SoapDetailedRecipientList detailedRecipientList;

	/**
	 * status and serverTimestamp must be non-null because both are dereferenced before any check.
	 * dateRange must be non-null whenever group is, since its start date is read straight away.
	 * GMTTimeZone is only passed on to SoapScheduleList.
	 */
	public FindWhoIsOnDutyReturn(Date serverTimestamp, SoapReturnStatus status, Group group, DateRange dateRange, TimeZone GMTTimeZone, boolean includeRecipientDetails)
	{

		// The pattern uses a 12-hour clock with an AM/PM marker whose text comes from the JVM's
		// default locale. With the zone pinned to GMT, an instant at 14:05:09 GMT is written as
		// 2:05:09 PM after the day/month/year part, whatever the server's own zone.
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
		formatter.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
		this.serverTimestamp = formatter.format(serverTimestamp);

		this.status = status.toString();
		if (group != null)
		{
			this.groupName = group.getTargetName();
			this.externallyOwned = group.isExternallyOwned();
			this.supervisors = new SoapQueryGroupsSupervisorList(group);
			// The group's timezone is described as of the start of the requested range.
			this.groupTimezone = new SoapGroupTimezone(group.getTimezone(), dateRange.getStartDate());
			this.scheduleList = new SoapScheduleList(group, dateRange, GMTTimeZone);

			// detailed recipient list
			if (includeRecipientDetails)
			{
				this.detailedRecipientList = new SoapDetailedRecipientList();

				// The walk fills these five collections in place. The ArrayLists keep discovery
				// order, and the contains checks in the walk keep each entry unique by equals.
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

				// findWhoIsOnDuty returns only groups that are members of the
				// group so the original group should be removed.
				recursiveGetRecipients(group, deviceList, userList, groupList, teamList, dynamicTeamList, dateRange, group.getId(), groupReplacementList);
				// remove drops only the first element equal to the root. The walk's contains check
				// means the root was added at most once, so one call is enough even when the group
				// is reached again through its members.
				groupList.remove(group);

				// for person
				for (Person personElement : userList)
				{
					soapDetailedUserList.add(new SoapDetailedUser(personElement));
				}

				// Each recipient kind is converted the same way: wrap each model object in its
				// SOAP detail type, then pass an exactly sized array. toArray with a zero-length
				// array allocates a new array of the right element type.
				SoapDetailedUserList u = new SoapDetailedUserList(soapDetailedUserList.toArray(new SoapDetailedUser[0]));
				this.detailedRecipientList.setUsers(u);

				// for group
				for (Group groupElement : groupList)
				{
					soapDetailedGroupList.add(new SoapDetailedGroup(groupElement));
				}

				SoapDetailedGroupList g = new SoapDetailedGroupList(soapDetailedGroupList.toArray(new SoapDetailedGroup[0]));
				this.detailedRecipientList.setGroups(g);

				// for team
				for (Team teamElement : teamList)
				{
					// Teams are the only recipients whose detail takes the date range, which is
					// handed on so their members are listed for it.
					soapDetailedTeamList.add(new SoapDetailedTeam(teamElement, dateRange));
				}

				SoapDetailedTeamList t = new SoapDetailedTeamList(soapDetailedTeamList.toArray(new SoapDetailedTeam[0]));
				this.detailedRecipientList.setTeams(t);

				// for dynamic team
				for (DynamicTeam dynTeam : dynamicTeamList)
				{
					soapDetailedDynamicTeamList.add(new SoapDetailedDynamicTeam(dynTeam));
				}

				SoapDetailedDynamicTeamList d = new SoapDetailedDynamicTeamList(soapDetailedDynamicTeamList.toArray(new SoapDetailedDynamicTeam[0]));
				this.detailedRecipientList.setDynamicTeams(d);

				// for device
				Collection<SoapDetailedBlackBerryDevice> blackberryDevices = new ArrayList<SoapDetailedBlackBerryDevice>();
				Collection<SoapDetailedEmailDevice> emailDevices = new ArrayList<SoapDetailedEmailDevice>();
				Collection<SoapDetailedIMDevice> imDevices = new ArrayList<SoapDetailedIMDevice>();
				Collection<SoapDetailedNumericPagerDevice> numericDevices = new ArrayList<SoapDetailedNumericPagerDevice>();
				Collection<SoapDetailedTextPagerDevice> textPagerDevices = new ArrayList<SoapDetailedTextPagerDevice>();
				Collection<SoapDetailedTextPhoneDevice> textPhoneDevices = new ArrayList<SoapDetailedTextPhoneDevice>();
				Collection<SoapDetailedVoiceDevice> voiceDevices = new ArrayList<SoapDetailedVoiceDevice>();
				Collection<SoapDetailedGenDevice> genericDevices = new ArrayList<SoapDetailedGenDevice>();

				// The type checks are separate ifs, so each device is tested against all eight
				// types. Each cast relies on the device's class matching its reported type,
				// otherwise a ClassCastException aborts the constructor. A device whose type
				// matches none of the eight is left out of the reply.
				for (Device device : deviceList)
				{
					if (device.getType().equals(DeviceType.BES))
					{
						blackberryDevices.add(new SoapDetailedBlackBerryDevice((BESDevice) device));
					}

					if (device.getType().equals(DeviceType.EMAIL))
					{
						emailDevices.add(new SoapDetailedEmailDevice((EmailDevice) device));
					}

					if (device.getType().equals(DeviceType.IM))
					{
						imDevices.add(new SoapDetailedIMDevice((InstantMsgDevice) device));
					}

					if (device.getType().equals(DeviceType.NUMERIC_PAGER))
					{
						numericDevices.add(new SoapDetailedNumericPagerDevice((NumericPagerDevice) device));
					}

					if (device.getType().equals(DeviceType.TEXT_PAGER))
					{
						textPagerDevices.add(new SoapDetailedTextPagerDevice((TextPagerDevice) device));
					}

					if (device.getType().equals(DeviceType.TEXT_PHONE))
					{
						textPhoneDevices.add(new SoapDetailedTextPhoneDevice((TextPhoneDevice) device));
					}

					if (device.getType().equals(DeviceType.VOICE))
					{
						voiceDevices.add(new SoapDetailedVoiceDevice((VoiceDevice) device));
					}

					if (device.getType().equals(DeviceType.GENERIC))
					{
						genericDevices.add(new SoapDetailedGenDevice((GenDevice) device));
					}
				}

				SoapDetailedBlackBerryDevice[] b = new SoapDetailedBlackBerryDevice[0];
				SoapDetailedEmailDevice[] e = new SoapDetailedEmailDevice[0];
				SoapDetailedIMDevice[] i = new SoapDetailedIMDevice[0];
				SoapDetailedNumericPagerDevice[] n = new SoapDetailedNumericPagerDevice[0];
				SoapDetailedTextPagerDevice[] te = new SoapDetailedTextPagerDevice[0];
				SoapDetailedTextPhoneDevice[] p = new SoapDetailedTextPhoneDevice[0];
				SoapDetailedVoiceDevice[] v = new SoapDetailedVoiceDevice[0];
				SoapDetailedGenDevice[] ge = new SoapDetailedGenDevice[0];

				// The argument order decides which array fills which slot of
				// SoapDetailedDeviceList, so it must stay in step with that constructor.
				this.detailedRecipientList.setDevices(new SoapDetailedDeviceList(blackberryDevices.toArray(b), emailDevices.toArray(e), imDevices.toArray(i),
						numericDevices.toArray(n), textPagerDevices.toArray(te), textPhoneDevices.toArray(p), voiceDevices.toArray(v), genericDevices.toArray(ge)));
			}

		}
		else
		{
			// Without a group, only status and serverTimestamp carry data. groupName, supervisors
			// and detailedRecipientList also stay null, and externallyOwned stays false.
			this.groupTimezone = null;
			this.scheduleList = null;
		}

	}

	/**
	 * Takes in a recipient and adds all of it's Devices, Users (persons), Groups, Teams, Dynmaic Teams to
	 * references in this method to the collections deviceList, userList, groupList, teamList, dynamicTeamList.
	 * These are lists that the method FindWhoIsOnDuty requires.
	 */
	private void recursiveGetRecipients(GroupableRecipient r, Collection<Device> deviceList, Collection<Person> userList, Collection<Group> groupList,
			Collection<Team> teamList, Collection<DynamicTeam> dynamicTeamList, DateRange dateRange, long groupId, Collection<Person> groupReplacementList)
	{

		// The kind checks are separate ifs rather than else-ifs, so a recipient reporting more
		// than one kind is handled by each matching block. The collections are shared by every
		// level of the recursion and are only ever appended to.
		if (r.isPerson())
		{
			Person p = (Person) r;
			// Replacements are looked up for the group whose schedule led here. groupId starts as
			// the root group's id and switches to each nested group's id when that group's worker
			// team is walked. The person enters userList only through the returned list. Each
			// newly added person's owned devices are walked next, so those devices pass through
			// the schedule filter below.
			List<Person> replacements = PersonReplacement.findReplacement(groupId, p, dateRange);

			// if the person is not already added to the list, continue
			for (Person replacement : replacements)
			{
				// The contains check also prevents walking a person's devices again when the same
				// person is reached through several teams or groups.
				if (!userList.contains(replacement))
				{
					userList.add(replacement);

					for (Device d : replacement.getOwnedDevices())
					{
						recursiveGetRecipients(d, deviceList, userList, groupList, teamList, dynamicTeamList, dateRange, groupId, groupReplacementList);
					}
				}
			}

		}

		// add the device if it is valid and not added already.
		if (r.isDevice() && this.isDeviceScheduled(dateRange, (Device) r))
		{
			// The && short-circuits, so the cast in the call runs only for devices. A device whose
			// schedule has no range inside dateRange is skipped entirely.
			if (!deviceList.contains((Device) r))
			{
				deviceList.add((Device) r);
			}
		}

		// Dynamic teams and teams are recorded once, but their members are walked every time the
		// team is reached. The contains checks still keep member persons and devices from being
		// added twice.
		if (r.isDynamicTeam())
		{
			if (!dynamicTeamList.contains((DynamicTeam) r))
			{
				dynamicTeamList.add((DynamicTeam) r);
			}

			for (GroupableRecipient mem : ((DynamicTeam) r).getMembers())
			{
				recursiveGetRecipients(mem, deviceList, userList, groupList, teamList, dynamicTeamList, dateRange, groupId, groupReplacementList);
			}
		}

		if (r.isTeam())
		{
			Team team = (Team) r;

			if (!teamList.contains(team))
			{
				teamList.add(team);
			}
			for (GroupableRecipient mem : team.getMembers())
			{
				recursiveGetRecipients(mem, deviceList, userList, groupList, teamList, dynamicTeamList, dateRange, groupId, groupReplacementList);
			}
		}

		// A nested group is always recorded. Its worker teams are walked only for schedules that
		// are on duty at some point in dateRange.
		if (r.isGroup())
		{
			Group nestedGroup = (Group) r;

			if (!groupList.contains(nestedGroup))
			{
				groupList.add(nestedGroup);
			}
			Set<CoverageTimeframe> schedules = nestedGroup.getSchedules();

			for (CoverageTimeframe cTimeframe : schedules)
			{
				// One-time and holiday-container schedules have fixed start and end dates, so they
				// are tested by overlap. For a range of 08:00 to 12:00 and a schedule of 11:00 to
				// 15:00, the intersection lasts one hour, which is above zero, so the worker team
				// is walked. A schedule whose overlap lasts zero is skipped.
				if (cTimeframe.isOneTimeSchedule() || cTimeframe.isHolidayContainerSchedule())
				{
					DateRange cTimeframeDateRange = new DateRangeImpl();
					cTimeframeDateRange.setStartDate(cTimeframe.getStartDate());
					cTimeframeDateRange.setEndDate(cTimeframe.getEndDate());

					// if the schedule overlaps with the current date range then include its worker team
					if (dateRange.intersection(cTimeframeDateRange).getDuration() > 0)
						recursiveGetRecipients(cTimeframe.getWorkerTeam(), deviceList, userList, groupList, teamList, dynamicTeamList, dateRange, nestedGroup.getId(),
								groupReplacementList);
				}
				else
				{
					// Every other schedule is treated as repeating, and the cast assumes
					// getRepeatingPattern returns a RepeatingPattern. The worker team is walked
					// when the pattern yields at least one occurrence inside dateRange.
					RepeatingPattern repeatingPattern = (RepeatingPattern) cTimeframe.getRepeatingPattern();
					Collection<DateRange> rdateRangeList = repeatingPattern.getDateRanges(dateRange);

					boolean addSubgroup = !rdateRangeList.isEmpty();

					if (addSubgroup)
					{
						recursiveGetRecipients(cTimeframe.getWorkerTeam(), deviceList, userList, groupList, teamList, dynamicTeamList, dateRange, nestedGroup.getId(),
								groupReplacementList);
					}
				}

			}
		} // end group if

	}

	/**
	 * Reports whether device d may be reached during dateRange. A device without a DeviceTimeframe
	 * always counts. Otherwise it counts only if its timeframe yields at least one range between
	 * the requested start and end dates, so a device whose schedule produces nothing in that
	 * window is dropped from the walk.
	 */
	private boolean isDeviceScheduled(DateRange dateRange, Device d)
	{
		DeviceTimeframe dt = d.getDeviceTimeframe();

		// if the device has not been associated to a device schedule then always return true
		if (dt == null)
		{
			return true;
		}

		Collection<DateRange> c;
		c = dt.getDateRanges(dateRange.getStartDate(), dateRange.getEndDate());
		if (!c.isEmpty())
		{
			return true;
		}

		return false;
	}

	// getter & setter
	public boolean isExternallyOwned()
	{
		// These are plain accessors. The setters overwrite what the constructor built and do no
		// checks.
		return externallyOwned;
	}

	public void setExternallyOwned(boolean externallyOwned)
	{
		this.externallyOwned = externallyOwned;
	}

	public SoapQueryGroupsSupervisorList getSupervisors()
	{
		return supervisors;
	}

	public void setSupervisors(SoapQueryGroupsSupervisorList supervisors)
	{
		this.supervisors = supervisors;
	}

	public SoapGroupTimezone getGroupTimezone()
	{
		return groupTimezone;
	}

	public void setGroupTimezone(SoapGroupTimezone groupTimezone)
	{
		this.groupTimezone = groupTimezone;
	}

	public String getServerTimestamp()
	{
		// The value is already formatted in the GMT pattern above. setServerTimestamp stores any
		// string as given, without reformatting.
		return serverTimestamp;
	}

	public void setServerTimestamp(String serverTimestamp)
	{
		this.serverTimestamp = serverTimestamp;
	}

	public String getStatus()
	{
		// Holds the toString form of the SoapReturnStatus, not the object itself.
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public SoapScheduleList getScheduleList()
	{
		return scheduleList;
	}

	public void setScheduleList(SoapScheduleList scheduleList)
	{
		this.scheduleList = scheduleList;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String name)
	{
		groupName = name;
	}

	public SoapDetailedRecipientList getDetailedRecipientList()
	{
		return detailedRecipientList;
	}

	public void setDetailedRecipientList(SoapDetailedRecipientList detailedRecipientList)
	{
		this.detailedRecipientList = detailedRecipientList;
	}
}
