/*
 * Assembles the reply to an on-duty query for one group over a date range. The constructor formats
 * the server time in GMT and records the group's name, ownership, supervisors, time zone and
 * schedules. When recipient details are requested, it walks the group's membership recursively to
 * gather persons, nested groups, teams, dynamic teams and devices, putting vacation replacements
 * in place of absent persons for the overlapping period. Each gathered recipient is kept only if
 * isScheduled finds it among the entries of a schedule active in the range, and the survivors are
 * wrapped into per-kind detailed lists.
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
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacement;
import com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacement;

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
   * Filled by the first isScheduled call and reused by every later one; holds the worker teams and
   * workers of schedules active in the query range, repeats included.
   */
  List<GroupableRecipient> scheduledRecipients;

  /**
   * A null group leaves every group-derived property null. Recipient details are built only when
   * includeRecipientDetails is true; otherwise detailedRecipientList stays null. dateRange is used
   * unguarded once a group is given. GMTTimeZone is the model's time zone type and goes only to
   * the schedule list, while the timestamp formatter uses the JDK GMT zone.
   */
  public FindWhoIsOnDutyReturn(Date serverTimestamp, SoapReturnStatus status, Group group, DateRange dateRange, TimeZone GMTTimeZone, boolean includeRecipientDetails)
  {
    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
    formatter.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
    this.serverTimestamp = formatter.format(serverTimestamp);
    this.status = status.toString();

    if (group != null)
    {
      this.groupName = group.getTargetName();
      this.externallyOwned = group.isExternallyOwned();
      this.supervisors = new SoapQueryGroupsSupervisorList(group);
      this.groupTimezone = new SoapGroupTimezone(group.getTimezone(), dateRange.getStartDate());
      this.scheduleList = new SoapScheduleList(group, dateRange, GMTTimeZone);

      if (includeRecipientDetails)
      {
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

        // Holds only the persons on the replacement chain currently being followed, not every
        // person seen; recursiveGetRecipients adds and removes entries around each person.
        Set<Person> groupReplacementList = new HashSet<Person>();

        // The walk starts at the group itself with its own id, so coverage replacements tied to
        // this group apply. The group lands in groupList as a side effect and is removed on the
        // next line, leaving only nested groups to report.
        recursiveGetRecipients(group, deviceList, userList, groupList, teamList, dynamicTeamList, dateRange, group.getId(), groupReplacementList);
        groupList.remove(group);

        // Recipients
        for (Person personElement : userList)
        {
          // A recipient is kept only if it equals an entry gathered from this group's active
          // schedules, either a worker team or a worker.
          if (this.isScheduled(group, dateRange, personElement))
          {
            soapDetailedUserList.add(new SoapDetailedUser(personElement));
          }
        }
        // The list is wrapped even when empty, so each recipient kind appears in the reply as a
        // possibly empty array.
        SoapDetailedUserList u = new SoapDetailedUserList(soapDetailedUserList.toArray(new SoapDetailedUser[0]));
        this.detailedRecipientList.setUsers(u);

        for (Group groupElement : groupList)
        {
          if (this.isScheduled(group, dateRange, groupElement))
          {
            soapDetailedGroupList.add(new SoapDetailedGroup(groupElement));
          }
        }
        SoapDetailedGroupList g = new SoapDetailedGroupList(soapDetailedGroupList.toArray(new SoapDetailedGroup[0]));
        this.detailedRecipientList.setGroups(g);

        for (Team teamElement : teamList)
        {
          if (this.isScheduled(group, dateRange, teamElement))
          {
            soapDetailedTeamList.add(new SoapDetailedTeam(teamElement));
          }
        }
        SoapDetailedTeamList t = new SoapDetailedTeamList(soapDetailedTeamList.toArray(new SoapDetailedTeam[0]));
        this.detailedRecipientList.setTeams(t);

        for(DynamicTeam dynTeam: dynamicTeamList) {
            if (this.isScheduled(group, dateRange, dynTeam)) {
                soapDetailedDynamicTeamList.add(new SoapDetailedDynamicTeam(dynTeam));
            }
        }
        SoapDetailedDynamicTeamList d = new SoapDetailedDynamicTeamList(soapDetailedDynamicTeamList.toArray(new SoapDetailedDynamicTeam[0]));
        this.detailedRecipientList.setDynamicTeams(d);

        // Devices
        Collection<SoapDetailedBlackBerryDevice> blackberryDevices = new ArrayList<SoapDetailedBlackBerryDevice>();
        Collection<SoapDetailedEmailDevice> emailDevices = new ArrayList<SoapDetailedEmailDevice>();
        Collection<SoapDetailedIMDevice> imDevices = new ArrayList<SoapDetailedIMDevice>();
        Collection<SoapDetailedNumericPagerDevice> numericDevices = new ArrayList<SoapDetailedNumericPagerDevice>();
        Collection<SoapDetailedTextPagerDevice> textPagerDevices = new ArrayList<SoapDetailedTextPagerDevice>();
        Collection<SoapDetailedTextPhoneDevice> textPhoneDevices = new ArrayList<SoapDetailedTextPhoneDevice>();
        Collection<SoapDetailedVoiceDevice> voiceDevices = new ArrayList<SoapDetailedVoiceDevice>();
        Collection<SoapDetailedGenDevice> genericDevices = new ArrayList<SoapDetailedGenDevice>();
        // Devices pass the same isScheduled check before being sorted by type; the type checks are
        // independent ifs, and a type outside the eight constants is dropped.
        for (Device device : deviceList)
        {
          if (this.isScheduled(group, dateRange, device))
          {
            if (device.getType().equals(DeviceType.BES))
            {
              blackberryDevices.add(new SoapDetailedBlackBerryDevice((BESDevice)device));
            }
            if (device.getType().equals(DeviceType.EMAIL))
            {
              emailDevices.add(new SoapDetailedEmailDevice((EmailDevice)device));
            }
            if (device.getType().equals(DeviceType.IM))
            {
              imDevices.add(new SoapDetailedIMDevice((InstantMsgDevice)device));
            }
            if (device.getType().equals(DeviceType.NUMERIC_PAGER))
            {
              numericDevices.add(new SoapDetailedNumericPagerDevice((NumericPagerDevice)device));
            }
            if (device.getType().equals(DeviceType.TEXT_PAGER))
            {
              textPagerDevices.add(new SoapDetailedTextPagerDevice((TextPagerDevice)device));
            }
            if (device.getType().equals(DeviceType.TEXT_PHONE))
            {
              textPhoneDevices.add(new SoapDetailedTextPhoneDevice((TextPhoneDevice)device));
            }
            if (device.getType().equals(DeviceType.VOICE))
            {
              voiceDevices.add(new SoapDetailedVoiceDevice((VoiceDevice)device));
            }
            if (device.getType().equals(DeviceType.GENERIC))
            {
              genericDevices.add(new SoapDetailedGenDevice((GenDevice)device));
            }
          }
        }

        // These zero-length arrays only carry the element type; toArray sizes the result, so empty
        // buckets become empty arrays.
        SoapDetailedBlackBerryDevice[] b = new SoapDetailedBlackBerryDevice[0];
        SoapDetailedEmailDevice[] e = new SoapDetailedEmailDevice[0];
        SoapDetailedIMDevice[] i = new SoapDetailedIMDevice[0];
        SoapDetailedNumericPagerDevice[] n = new SoapDetailedNumericPagerDevice[0];
        SoapDetailedTextPagerDevice[] te = new SoapDetailedTextPagerDevice[0];
        SoapDetailedTextPhoneDevice[] p = new SoapDetailedTextPhoneDevice[0];
        SoapDetailedVoiceDevice[] v = new SoapDetailedVoiceDevice[0];
        SoapDetailedGenDevice[] ge = new SoapDetailedGenDevice[0];
        this.detailedRecipientList.setDevices(new SoapDetailedDeviceList(blackberryDevices.toArray(b),
                                                                         emailDevices.toArray(e),
                                                                         imDevices.toArray(i),
                                                                         numericDevices.toArray(n),
                                                                         textPagerDevices.toArray(te),
                                                                         textPhoneDevices.toArray(p),
                                                                         voiceDevices.toArray(v),
                                                                         genericDevices.toArray(ge)));
      }
    }
    else
    {
      // The other group-derived fields are already null by default; only these two are cleared
      // explicitly.
      this.groupTimezone = null;
      this.scheduleList = null;
    }
  }

  /*
   * Recursively iterate over a group of recipients, filling in the
   * lists of recipient objects that are passed in.  Person vacation
   * replacements are also taken into account
   */
  private void recursiveGetRecipients(GroupableRecipient recipient, Collection<Device> deviceList,
                                      Collection<Person> userList, Collection<Group> groupList, Collection<Team> teamList,Collection<DynamicTeam> dynamicTeamList,
                                      DateRange dateRange, long groupId, Collection<Person> groupReplacementList)
  {
    // Set when a coverage replacement is followed for a person; it then suppresses the global
    // replacements and keeps the person out of userList.
    boolean foundCoverageReplacement = false;

    // The recipient is tested against each kind with independent ifs, so the branches below run
    // one after another rather than as alternatives.
    if(recipient.isPerson())
    {
      Person person = (Person)recipient;

      Set<GlobalVacationReplacement> globalReplacements = person.getGlobalVacationReplacements();
      Set<CoverageVacationReplacement> coverageReplacements = person.getCoverageVacationReplacements();

      boolean foundGlobalReplacement = false;
      // A person already on the current replacement chain is not replaced again.
      boolean visiting = groupReplacementList.add(person);

      // A coverage replacement applies only when it belongs to the group being walked and the
      // person is not already on the chain. Example: with A covered by B and B covered by A,
      // walking A pushes A and then B. The inner visit to A finds A already on the chain, so no
      // replacement applies and A is added with its devices, while B is not added because it found
      // a replacement.
      for (CoverageVacationReplacement coverageReplacement : coverageReplacements)
      {
        if (visiting && groupId == coverageReplacement.getCoverage().getId())
        {
          // If the replacement period has no start date, checkDateRange stays a fresh
          // DateRangeImpl; otherwise it becomes the overlap with the query range. Either way the
          // replacement is followed only when that range has a start date.
          DateRange checkDateRange = new DateRangeImpl();
          if(coverageReplacement.getReplacementPeriod().getStartDate() != null)
          {
            checkDateRange = dateRange.intersection(coverageReplacement.getReplacementPeriod());
          }
          if (checkDateRange.getStartDate() != null)
          {
            foundCoverageReplacement = true;
            // The replacement is walked with the narrowed range, so its own replacements are
            // matched against the overlap only; every matching coverage replacement is followed,
            // not just the first.
            recursiveGetRecipients(coverageReplacement.getReplacement(), deviceList, userList, groupList, teamList, dynamicTeamList, checkDateRange, groupId, groupReplacementList);
          }
        }
      }

      // Global replacements are consulted only when no coverage replacement for this group
      // applied, so a group-specific cover takes precedence over a general one.
      if (foundCoverageReplacement == false && visiting)
      {
        for (GlobalVacationReplacement globalReplacement : globalReplacements)
        {
          DateRange checkDateRange = new DateRangeImpl();
          if(globalReplacement.getReplacementPeriod().getStartDate() != null)
          {
            checkDateRange = dateRange.intersection(globalReplacement.getReplacementPeriod());
          }
          if (checkDateRange.getStartDate() != null)
          {
            foundGlobalReplacement = true;
            recursiveGetRecipients(globalReplacement.getReplacement(), deviceList, userList, groupList, teamList, dynamicTeamList, checkDateRange, groupId, groupReplacementList);
          }
        }
      }

      // Removing the person on the way back out limits the set to the current chain, so the same
      // person reached through another path is again eligible for replacement.
      if (visiting)
      {
        groupReplacementList.remove(person);
      }

      // A replaced person contributes neither themself nor their devices. Otherwise the person is
      // added once, and their owned devices are walked only on that first addition, with the range
      // this call received.
      if (foundCoverageReplacement == false && foundGlobalReplacement == false)
      {
        if (userList.contains(person) == false)
        {
          userList.add(person);
          for (Device device : person.getOwnedDevices())
          {
            recursiveGetRecipients(device, deviceList, userList, groupList, teamList, dynamicTeamList, dateRange, groupId, groupReplacementList);
          }
        }
      }
    }

    // Each device is collected once; the membership test relies on the model's equals.
    if(recipient.isDevice())
    {
      if(deviceList.contains((Device)recipient) == false)
      {
        deviceList.add((Device)recipient);
      }
    }

    // Dynamic teams, like teams below, are listed once, but their members are walked every time
    // the team is reached, with the list checks doing the deduplication.
    if(recipient.isDynamicTeam()) {
        if(dynamicTeamList.contains((DynamicTeam)recipient) == false)
        {
            dynamicTeamList.add((DynamicTeam)recipient);
        }
        for (GroupableRecipient mem : ((DynamicTeam)recipient).getMembers())
        {
            recursiveGetRecipients(mem, deviceList, userList, groupList, teamList, dynamicTeamList, dateRange, groupId, groupReplacementList);
        }
    }

    if(recipient.isTeam())
    {
      Team team = (Team)recipient;
      if(teamList.contains(team) == false)
      {
        teamList.add(team);
      }
      for (GroupableRecipient mem : team.getMembers())
      {
        recursiveGetRecipients(mem, deviceList, userList, groupList, teamList, dynamicTeamList, dateRange, groupId, groupReplacementList);
      }
    }

    // Only a nested group's owned teams are walked, under the nested group's id, so coverage
    // replacements inside it match that group rather than the outer one.
    if(recipient.isGroup())
    {
      Group nestedGroup = (Group)recipient;

      if(groupList.contains(nestedGroup) == false)
      {
        groupList.add(nestedGroup);
      }
      for (Team team : nestedGroup.getOwnedTeams())
      {
        recursiveGetRecipients(team, deviceList, userList, groupList, teamList, dynamicTeamList, dateRange, nestedGroup.getId(), groupReplacementList);
      }
    }
  }

  /**
   * Answers from a list built on the first call from that call's group and dateRange; later calls
   * reuse it whatever arguments they pass. A one-time or holiday-container schedule counts when
   * its start-to-end span overlaps the range. A repeating schedule counts when its pattern yields
   * at least one range within the query range. Either way its worker team and all its workers are
   * recorded.
   */
  private boolean isScheduled(Group group, DateRange dateRange, GroupableRecipient recipient)
  {
    if (this.scheduledRecipients == null)
    {
      this.scheduledRecipients = new ArrayList<GroupableRecipient>();

      Set<CoverageTimeframe> schedules = group.getSchedules();
      for (CoverageTimeframe timeframe : schedules)
      {
        if (timeframe.isOneTimeSchedule() || timeframe.isHolidayContainerSchedule())
        {
          DateRange timeframeDateRange = new DateRangeImpl();
          timeframeDateRange.setStartDate(timeframe.getStartDate());
          timeframeDateRange.setEndDate(timeframe.getEndDate());
          // The overlap must have a strictly positive duration; a zero-length intersection
          // schedules no one.
          if (dateRange.intersection(timeframeDateRange).getDuration() > 0)
          {
            this.scheduledRecipients.add(timeframe.getWorkerTeam());
            this.scheduledRecipients.addAll(timeframe.getWorkers());
          }
        }
        else
        {
          // The cast expects every schedule that is neither one-time nor holiday-container to
          // carry a RepeatingPattern.
          RepeatingPattern pattern = (RepeatingPattern)timeframe.getRepeatingPattern();
          Collection<DateRange> ranges = pattern.getDateRanges(dateRange);
          if (!ranges.isEmpty())
          {
            this.scheduledRecipients.add(timeframe.getWorkerTeam());
            this.scheduledRecipients.addAll(timeframe.getWorkers());
          }
        }
      }
    }
    // Matching uses the recipients' equals; repeated entries do not change the answer.
    return this.scheduledRecipients.contains(recipient);
  }

  public boolean isExternallyOwned()
  {
    return this.externallyOwned;
  }

  public void setExternallyOwned(boolean externallyOwned)
  {
    this.externallyOwned = externallyOwned;
  }

  public SoapQueryGroupsSupervisorList getSupervisors()
  {
    return this.supervisors;
  }

  public void setSupervisors(SoapQueryGroupsSupervisorList supervisors)
  {
    this.supervisors = supervisors;
  }

  public SoapGroupTimezone getGroupTimezone()
  {
    return this.groupTimezone;
  }

  public void setGroupTimezone(SoapGroupTimezone groupTimezone)
  {
    this.groupTimezone = groupTimezone;
  }

  public String getServerTimestamp() {
    return this.serverTimestamp;
  }

  public void setServerTimestamp(String serverTimestamp) {
    this.serverTimestamp = serverTimestamp;
  }

  public String getStatus() {
    return this.status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public SoapScheduleList getScheduleList() {
    return this.scheduleList;
  }

  public void setScheduleList(SoapScheduleList scheduleList)
  {
    this.scheduleList = scheduleList;
  }

  public String getGroupName()
  {
    return this.groupName;
  }

  public void setGroupName(String name)
  {
    this.groupName = name;
  }

  public SoapDetailedRecipientList getDetailedRecipientList()
  {
    return this.detailedRecipientList;
  }

  public void setDetailedRecipientList(SoapDetailedRecipientList detailedRecipientList)
  {
    this.detailedRecipientList = detailedRecipientList;
  }
}
