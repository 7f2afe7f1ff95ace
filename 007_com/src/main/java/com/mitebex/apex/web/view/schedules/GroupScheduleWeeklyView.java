package com.mitebex.apex.web.view.schedules;

import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.CoverageTimeframeComparator;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.DateRangeImpl;
import com.mitebex.apex.model.time.DateUtil;
import com.mitebex.apex.model.time.Group;
import com.mitebex.foundation.utility.JDOMUtility;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Weekly schedule view of a coverage group. It builds and caches shift, team, member and
 * per-schedule views for the displayed week, and every cache is dropped and rebuilt whenever
 * setSchedules runs.
 */
public class GroupScheduleWeeklyView extends AbstractScheduleView {

  /** The maximum number of members we will still display */
  public static Integer FILTER_BY_MEMEBER_MAX_COUNT = 15; 
  
  
  /** Id of the currently displayed recipient */
  protected String currentRecipientId;

  /** All of the schedules for the currently displayed week */
  protected List<CoverageTimeframe> schedules;

  /** Org-level timezone (specific to the coverage) to use for the coverage schedule */
  protected OrgTimeZone coverageTimeZone;

  /** Flag for each Schedule Permanently expanded */
  private HashMap<String, Boolean> scheduleViewExpandedMap;
  
  /** Flag for each Member Permanently expanded */
  private HashMap<String, Boolean> memberViewExpandedMap;

  /** Flag for the permanently expanded state of the "all" Schedule */
  private HashMap<String, Boolean> allScheduleViewExpandedMap;

  /** Monthly View that can be used in conjunction with this weekly view */
  private MonthlyScheduleView monthlyScheduleView;

  /** The set of date ranges for the team schedule gap bar. */
  private SortedSet<DateRange> dateRangesForGapBar;

  /**
   * These caches are filled lazily by their getters and reset to null in setSchedules.
   */
  protected List<GroupScheduleShiftView> allShifts;
  protected List<GroupScheduleTeamWeeklyView> teamShifts;
  protected HashMap<Integer, List<GroupScheduleShiftView>> scheduleShifts;
  protected List<GroupScheduleCoalesecedWeeklyView> coalesecedWeeklyShifts;
  protected HashMap<Integer, List<GroupScheduleShiftView>> allScheduleShifts;
  protected List<GroupScheduleCoalesecedWeeklyView> allCoalesecedShifts;
  protected List<GroupScheduleMemberWeeklyView> allScheduleMemberViews;
  
  public GroupScheduleWeeklyView() {
    super();
  }

  public GroupScheduleWeeklyView(Calendar date, Group group, OrgTimeZone tz) {
    super(date, group, tz);
    // Moves the calendar to Monday of its current week before the coverage timezone is read.
    // getCoverage must not be null here.
    getCalendar().set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
    setCoverageTimeZone(getCoverage().getTimezone());
  }

  protected GroupScheduleWeeklyView(Calendar date, Group group, OrgTimeZone tz, boolean noSchedules) {
    super(date, group, tz);
    getCalendar().set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
    setCoverageTimeZone(getCoverage().getTimezone());
  }

  /** Returns null when the coverage timezone is the coverage's own timezone */
  public OrgTimeZone getCoverageTimeZone() {
    // Throws NullPointerException if no coverage timezone has been set.
    if (coverageTimeZone.equals(getCoverage().getTimezone())) {
      return null;
    }
    return coverageTimeZone;
  }

  public void setCoverageTimeZone(OrgTimeZone tz) {
    this.coverageTimeZone = tz;
  }

  public Long getCoverageTimeZoneId() {
    return coverageTimeZone.getId();
  }

  public void setCoverageTimeZoneId(Long tzId) {
    // tzId must not be null, since it is unboxed here.
    OrgTimeZone tz = this.getTimeZone(tzId.longValue());
    if (this.coverageTimeZone == null || !this.coverageTimeZone.equals(tz)) {
      this.coverageTimeZone = tz;
    }
  }

  public Long getFilterTimeZone() {
    if (this.getOrgTimeZone() != null) {
      return this.getOrgTimeZone().getId();
    }
    return null;
  }

  public void setFilterTimeZone(Long tzId) {
    // A null id leaves the timezone unchanged. setOrgTimeZone is called only when the zone
    // differs, because it reloads the week's schedules.
    if (tzId != null) {
      OrgTimeZone tz = this.getTimeZone(tzId.longValue());
      if (this.getTimeZone() == null) {
        this.setOrgTimeZone(tz);
      } else if (!this.getTimeZone().equals(tz)) {
        this.setOrgTimeZone(tz);
      }
    }
  }

  /**
   * 
   * Returns the id of the recipient currently being displayed
   * 
   * @return String, the id of the recipient
   */
  public String getCurrentRecipientId() {
    return currentRecipientId;
  }

  /**
   * Setter for currentRecipientId
   * 
   * @param currentRecipientId the id of the recipient who is currently being displayed
   */
  public void setCurrentRecipientId(String currentRecipientId) {
    this.currentRecipientId = currentRecipientId;
  }

  public boolean hasSchedules() {
    // Null-safe, unlike the methods that iterate getSchedules directly; those need setSchedules to
    // have run first.
    if (schedules == null || schedules.isEmpty()) {
      return false;
    }
    return true;
  }

  public List<CoverageTimeframe> getSchedules() {
    return schedules;
  }

  public void setSchedules(Collection<CoverageTimeframe> schedules) {
    this.setSchedules(schedules, true);
  }
  public void setSchedules(Collection<CoverageTimeframe> schedules,
    boolean sortSchedules) {
    // The collection is copied, so sorting and the later views never change the caller's
    // collection.
    this.schedules = new ArrayList<CoverageTimeframe>(schedules);
    if (sortSchedules) {
      Collections.sort(this.schedules, new CoverageTimeframeComparator());
    }

    // since we change schedules, kill any we may have already made
    allShifts = null;
    teamShifts = null;
    allScheduleMemberViews = null;
    
    
    coalesecedWeeklyShifts = null;
    scheduleShifts = null;
    allScheduleShifts = null;
    allCoalesecedShifts = null;
    dateRangesForGapBar = null;

    // The caches are rebuilt right away in this order. getScheduleViews and getScheduleShifts pick
    // one-time schedules by reading startDate and endDate, so callers must set the date range
    // before calling setSchedules. getAllShifts also merges ranges into the gap bar set, which is
    // cleared above.
    this.getAllShifts();
    this.getAllScheduleViews();
    this.getAllScheduleShifts();
    this.getScheduleViews();
    this.getScheduleShifts();
    this.getTeamShifts();
  }

  // TODO: rename this, it's confusing.
  @Override
  public void setCoverage(Group group) {
    // super.setCoverage runs first so that getCoverage returns the new group when its timezone and
    // schedules are read.
    super.setCoverage(group);
    this.setCoverageTimeZone(this.getCoverage().getTimezone());
    this.setSchedules(group.getSchedulesForWeekOf(this.getDate(), this.getTimeZone()));
  }
  
  @Override
  public void setOrgTimeZone(OrgTimeZone tz) {
    super.setOrgTimeZone(tz);
    // Reloads the schedules for the current time with the new timezone
    this.setSchedules(getCoverage().getSchedulesForWeekOf(this.getDate(), this.getTimeZone()));
  }

  /**
   * 
   * Generates and returns a sorted set of the date ranges for the coverage gap bar.
   * 
   * @return SortedSet<DateRange>, the set with the date ranges for the coverage
   */
  public SortedSet<DateRange> getCoalescedDateRangesWithGaps() {
    SortedSet<DateRange> ranges = new TreeSet<DateRange>();
    if (this.getSchedules() == null || this.getSchedules().isEmpty()) {
      return new TreeSet<DateRange>();
    }
    for (CoverageTimeframe schedule : this.getSchedules()) {
      ranges = normalizer.addDateRanges(ranges, schedule.getPeriodDateRanges());
    }
    // The ranges of all schedules are merged first, then the first schedule computes the gaps over
    // the merged set. With no schedules there is no schedule to ask, hence the early empty result.
    return this.getSchedules().get(0).getDateRangesWithGaps(ranges);
  }

  /**
   * Get all shifts of the displayed schedules for the weekly view page.
   * @return a sorted list of GroupScheduleShiftView objects.
   */
  public List<GroupScheduleShiftView> getAllShifts() {
    // store in memory cache so we don't need to re-calculate this
    if (allShifts == null) {
      allShifts = new ArrayList<GroupScheduleShiftView>();
      for (CoverageTimeframe schedule : this.getSchedules()) {
        //Prep for gap bar
        SortedSet<DateRange> periodDateRanges = schedule.getPeriodDateRanges();
        // Each schedule feeds the gap bar with its own timezone, so the DST adjustment is removed
        // per schedule.
        this.setDateRangesForGapBar(
          periodDateRanges,
          schedule.getTimeZone().getTimeZone());
        for (DateRange shift: periodDateRanges) {
          allShifts.add(
            new GroupScheduleShiftView(
              schedule,
              shift,
              this.getOrgTimeZone(),
              this.getCoverage()));
        }
      }
      Collections.sort(allShifts);
    }
    return allShifts;
  }

  /**
   * Get things for the "team view" bar on the weekly view page.
   * @return a sorted list of GroupScheduleTeamWeeklyView objects.
   */
  public List<GroupScheduleTeamWeeklyView> getTeamShifts() {
    // store in memory cache so we don't need to re-calculate this
    if (teamShifts == null) {
      teamShifts = new ArrayList<GroupScheduleTeamWeeklyView>();
      // Go through all teams
      for(Team team : getCoverage().getOwnedTeams()) {
            teamShifts.add(
              new GroupScheduleTeamWeeklyView(
                team,
                getSchedulesForTeam(team),
                this.getOrgTimeZone()));
      }
              
      Collections.sort(teamShifts);
    }
    return teamShifts;
  }
  /**
   * Get a single list element from team shift.
   * @param index of the list.
   * @return a specific element (i.e. GroupScheduleTeamWeeklyView) from the list of all team scheduled.
   */
  public GroupScheduleTeamWeeklyView getTeamShift(int index) {
    // Throws IndexOutOfBoundsException for an index outside the team list.
    return getTeamShifts().get(index);
  }

  public HashMap<Integer, List<GroupScheduleShiftView>> getScheduleShifts() {
    // store in memory cache so we don't need to re-calculate this
    if (scheduleShifts == null) {
      scheduleShifts = new HashMap<Integer, List<GroupScheduleShiftView>>();
      int i=0;

      // recurring first
      List<CoverageTimeframe> recurringSchedules = this.getRecurringSchedules();
      for (CoverageTimeframe schedule : recurringSchedules) {
        List<GroupScheduleShiftView> shifts = new ArrayList<GroupScheduleShiftView>();
        for (DateRange shift : schedule.getPeriodDateRanges()) {
          shifts.add(new GroupScheduleShiftView(schedule, shift, this.getOrgTimeZone(), this.getCoverage()));
        }
        Collections.sort(shifts);
        scheduleShifts.put(i++, shifts);
      }

      // then 1-times
      List<GroupScheduleShiftView> shifts = new ArrayList<GroupScheduleShiftView>();
      List<CoverageTimeframe> onetimeSchedules = this.getOneTimeSchedules();
      for (CoverageTimeframe schedule : onetimeSchedules) {
        for (DateRange shift : schedule.getPeriodDateRanges()) {
          shifts.add(new GroupScheduleShiftView(schedule, shift, this.getOrgTimeZone(), this.getCoverage()));
        }
      }
      Collections.sort(shifts);
      // The one-time shifts always take the key after the last recurring schedule, so the map is
      // never empty once built. With 3 recurring schedules, keys 0 to 2 hold their shifts and key
      // 3 holds all one-time shifts, matching the order of getScheduleViews.
      scheduleShifts.put(i++, shifts);

    }

    return scheduleShifts;
  }

  public List<GroupScheduleShiftView> getShifts(int index) {
    // Because getScheduleShifts always holds the one-time entry, this branch does not run. An
    // index with no key gets null from the HashMap rather than an empty list.
    if (this.getScheduleShifts().isEmpty()) {
      return new ArrayList<GroupScheduleShiftView>();
    }
    return this.getScheduleShifts().get(index);
  }

  public List<GroupScheduleCoalesecedWeeklyView> getScheduleViews() {
    // store in memory cache so we don't need to re-calculate this
    if (coalesecedWeeklyShifts == null) {
      coalesecedWeeklyShifts = new ArrayList<GroupScheduleCoalesecedWeeklyView>();

      // recurring first
      List<CoverageTimeframe> recurringSchedules = this.getRecurringSchedules();
      for (CoverageTimeframe schedule : recurringSchedules) {
        coalesecedWeeklyShifts.add(
          new GroupScheduleCoalesecedWeeklyView(schedule, this.getOrgTimeZone(), this.getCoverage()));
      }

      // then 1-times: display one-time schedules that occur for the week as their own view
      coalesecedWeeklyShifts.add(
        new GroupOneTimeSchedulesCoalesecedWeeklyView(this.getOneTimeSchedules(),
                                                      this.getOrgTimeZone(),
                                                      this.getCoverage()));
    }

    return coalesecedWeeklyShifts;
  }

  public GroupScheduleCoalesecedWeeklyView getScheduleView(int index) {
    return getScheduleViews().get(index);
  }

  public HashMap<Integer, List<GroupScheduleShiftView>> getAllScheduleShifts() {
    // store in memory cache so we don't need to re-calculate this
    if (allScheduleShifts == null) {
      allScheduleShifts = new HashMap<Integer, List<GroupScheduleShiftView>>();
      int i=0;

      for (CoverageTimeframe schedule : this.getSchedules()) {
        List<GroupScheduleShiftView> shifts = new ArrayList<GroupScheduleShiftView>();
        for (DateRange shift : schedule.getPeriodDateRanges()) {
          shifts.add(new GroupScheduleShiftView(schedule, shift, this.getOrgTimeZone(), this.getCoverage()));
        }
        Collections.sort(shifts);
        allScheduleShifts.put(i++, shifts);
      }
    }

    return allScheduleShifts;
  }

  public List<GroupScheduleShiftView> getAllScheduleShifts(int index) {
    if (this.getAllScheduleShifts().isEmpty()) {
      return new ArrayList<GroupScheduleShiftView>();
    }
    // With no schedules the map is empty and an empty list is returned. Otherwise an index without
    // a key gives null.
    return this.getAllScheduleShifts().get(index);
  }

  public List<GroupScheduleCoalesecedWeeklyView> getAllScheduleViews() {
    // store in memory cache so we don't need to re-calculate this
    if (allCoalesecedShifts == null) {
      allCoalesecedShifts = new ArrayList<GroupScheduleCoalesecedWeeklyView>();

      for (CoverageTimeframe schedule : this.getSchedules()) {
        allCoalesecedShifts.add(
          new GroupScheduleCoalesecedWeeklyView(schedule, this.getOrgTimeZone(), this.getCoverage()));
      }
    }

    return allCoalesecedShifts;
  }

  public GroupScheduleCoalesecedWeeklyView getAllScheduleView(int index) {
    return getAllScheduleViews().get(index);
  }

  /**
   * 
   * @return List<GroupScheduleMemberWeeklyView> - the list of all member views 
   */
  public List<GroupScheduleMemberWeeklyView> getAllScheduleMemberViews() {
    if (allScheduleMemberViews == null) {
      // If the team has more members than we want to display, then return an empty list
      // so we don't have to generate every member schedule view
      if (this.getAllMembersCount() > FILTER_BY_MEMEBER_MAX_COUNT.intValue()) {
        return new ArrayList<GroupScheduleMemberWeeklyView>();
      }

      allScheduleMemberViews = new ArrayList<GroupScheduleMemberWeeklyView>();

      for (GroupableRecipient recipient : this.getAllMembers()) {
        allScheduleMemberViews.add(
            new GroupScheduleMemberWeeklyView(recipient,
                                              this.getSchedulesForMember(recipient),
                                              this.getOrgTimeZone()));
      }
      Collections.sort(allScheduleMemberViews);
    }

    return allScheduleMemberViews;
  }

  public GroupScheduleMemberWeeklyView getScheduleMemberView(int index) {
    return getAllScheduleMemberViews().get(index);
  }


  public GroupScheduleMemberWeeklyView getScheduleMemberView() {
    String id = getCurrentRecipientId();
    if (id != null) {
      // Long.valueOf throws NumberFormatException for an id that is not a number.
      long recipientId = Long.valueOf(id);
      for (GroupScheduleMemberWeeklyView sview : getAllScheduleMemberViews()) {
        if (sview.getRecipient().getId() == recipientId) {
          return sview;
        }
      }
    }
    // An empty view is returned when no id is set, when no member matches, or when the member list
    // was hidden by the size limit.
    return new GroupScheduleMemberWeeklyView();
  }


  /**
   * 
   * Returns the set of all members who have an assigned shift within the displayed schedules.
   * 
   * @return Set<GroupableRecipient>, the workers who have an assigned shift in the displayed schedules
   */
  public Set<GroupableRecipient> getAllMembers() {
    // A HashSet, so a member on several schedules appears once, unlike the sum in
    // getAllMembersCount.
    Set<GroupableRecipient> members = new HashSet<GroupableRecipient>();
    for (CoverageTimeframe schedule : this.getSchedules()) {
      members.addAll(schedule.getWorkers());
    }
    return members;
  }

  /**
   * 
   * Returns the sum of the member counts of the displayed schedules.
   * 
   * This avoids building the set of members and then taking its size.
   * @return int, the summed member count of the displayed schedules
   */
  public int getAllMembersCount() {
    int count = 0;
    for (CoverageTimeframe schedule : this.getSchedules()) {
      // This sums each schedule's member count, so a member on several schedules is counted once
      // per schedule. Two schedules that share the same 10 members give 20, which is over the
      // limit of 15, even though only 10 distinct members exist.
      count += schedule.getMemberCount();
    }
    return count;
  }

  /**
   * Returns a filtered set of schedules for the given member.
   * @param recipient the given member
   * @return Set<CoverageTimeframe> A set of {@link CoverageTimeframe}s valid for the recipient
   */
  protected Set<CoverageTimeframe> getSchedulesForMember(GroupableRecipient recipient) {
    // Returned as a HashSet, so the sorted order of the schedules is not kept.
    Set<CoverageTimeframe> schedules = new HashSet<CoverageTimeframe>();
    for (CoverageTimeframe schedule : this.getSchedules()) {
      if (schedule.hasWorker(recipient)) {
        schedules.add(schedule);
      }
    }
    return schedules;
  }

  /**
   * Returns a filtered list of schedules for the given team.
   * @param team the given team
   * @return List<CoverageTimeframe> A list of {@link CoverageTimeframe}s valid for the team
   */
  protected List<CoverageTimeframe> getSchedulesForTeam(Team team) {
    List<CoverageTimeframe> schedules = new ArrayList<CoverageTimeframe>();
    // A null team gives an empty list.
    if (team == null) {
      return schedules;
    }
    // Loop through all the schedules.
    for (CoverageTimeframe schedule : this.getSchedules()) {
      // Skip the ones with no team assigned.
      if (schedule.getWorkerTeam() != null && schedule.getWorkerTeam().equals(team)) {
        schedules.add(schedule);
      }
    }
    return schedules;
  }

  /**
   *  
   * @return ArrayList<Date> - an array of the dates of the week between the start and end dates
   */ 
  public ArrayList<Date> getDaysOfWeek() {
    ArrayList<Date> dates = new ArrayList<Date>();
    Calendar start = (Calendar) startDate.clone();
    // The do-while adds the start day even if it is not before endDate, so the list always holds
    // at least one date. A start at Monday midnight and an end at the next Monday midnight give
    // seven dates. Working on a clone keeps startDate itself from moving.
    do {
      dates.add(start.getTime());
      start.add(Calendar.DAY_OF_WEEK, 1);
    } while (start.before(endDate));
    return dates;
  }

  /**
   * Sets the date and calls the necessary methods to load all the shifts for the team
   */
  @Override
  public void setDate(Calendar date) {
    super.setDate(date);
    if (this.getCoverage() != null) {
      this.setSchedules(this.getCoverage()
                        .getSchedulesForWeekOf(this.getDate(),
                                               this.getTimeZone(),
                                               false));
    }
    
  }

  /**
   * Moving by 7 days with Calendar.DATE keeps the weekday and crosses month ends; the 28th of a
   * 30-day month moves to the 5th. The date range is reset before setSchedules, because rebuilding
   * the caches reads startDate and endDate.
   */
  @Override
  public void setPreviousDate() {
    // this makes sure we don't have any issues with Months not being of equal length
    getCalendar().add(Calendar.DATE, -7);
    // reset the date range for the 7 days shown by Gap Bar if the date
    // has been advanced to another Week
    this.setDateRange(this.getDate());
    this.setSchedules(this.getCoverage().getSchedulesForWeekOf(this.getDate(), this.getTimeZone()));
    
    //Check if a corresponding monthlyView was set
    if (this.getMonthlyScheduleView()!= null) {
      // reset the date range for the Month shown if it has been advanced to another Month
      this.getMonthlyScheduleView().setDateRange(this.getDate());
      // since the date has been advanced
      // load the schedules for the associated Monthly View
      this.getMonthlyScheduleView().setSchedules(this.getCoverage()
                                                .getCoalescedDailySchedulesForMonthOf(this.getDate(),
                                                              this.getTimeZone()));
    }
    
  }

  /**
   * Same order as setPreviousDate: date range first, then this week's schedules, then the linked
   * monthly view.
   */
  @Override
  public void setNextDate() {
    // this makes sure we don't have any issues with Months not being of equal length
    getCalendar().add(Calendar.DATE, 7);
    
    // reset the date range for the 7 days shown by Gap Bar if the date
    // has been advanced to another Week
    this.setDateRange(this.getDate());
    this.setSchedules(this.getCoverage().getSchedulesForWeekOf(this.getDate(), this.getTimeZone()));
    //Check if a corresponding monthlyView was set
    if (this.getMonthlyScheduleView()!= null) {
      // reset the date range for the Month shown if it has been advanced to another Month
      this.getMonthlyScheduleView().setDateRange(this.getDate());
      // since the date has been advanced
      // load the schedules for the associated Monthly View
      this.getMonthlyScheduleView().setSchedules(this.getCoverage()
                                                 .getCoalescedDailySchedulesForMonthOf(this.getDate(),
                                                               this.getTimeZone()));
    }
  }

  /**
   * Method that sets the date range for a Weekly View beginning at midnight of the first
   * day of the week and ending at midnight of the day after the last day of the week.
   * Both {@link #startDate} and {@link #endDate} are set with this info
   * @param threshold - the date to use as a basis to determine the week
   */
  @Override
  protected void setDateRange(Date threshold) {

    // Now set the start and end date:
    startDate.setTime(threshold);

    // The end day is the first day of the week plus 6. With Sunday as the first day (1), this is
    // Saturday (7). The end is then moved one more day to midnight of the next week's first day,
    // so the range covers 7 days and excludes its end.
    int weekStartDay = startDate.getFirstDayOfWeek();
    int weekEndDay = weekStartDay + 6;

    startDate.set(Calendar.DAY_OF_WEEK,weekStartDay);
    startDate.set(Calendar.HOUR_OF_DAY,0);
    startDate.set(Calendar.MINUTE,0);
    startDate.set(Calendar.SECOND,0);
    startDate.set(Calendar.MILLISECOND,0);

    endDate.setTime(threshold);

    endDate.set(Calendar.DAY_OF_WEEK,weekEndDay);
    endDate.add(Calendar.DAY_OF_WEEK,1);

    endDate.set(Calendar.HOUR_OF_DAY,0);
    endDate.set(Calendar.MINUTE,0);
    endDate.set(Calendar.SECOND,0);
    endDate.set(Calendar.MILLISECOND,0);
  }

  // Builds the XML description of a shift.
  public String toXML(DateRange shift) {
    Element rootEl = new Element("schedule-shift-description");
    Element coverageEl = new Element("coverage");
    // removeContent detaches the content from the shift's own document. JDOM refuses to add
    // content that still has a parent.
    coverageEl.addContent(shift.toDocument(this.getTimeZone()).removeContent());
    rootEl.addContent(coverageEl);

    Document document = new Document();
    document.setRootElement(rootEl);
    return JDOMUtility.getXMLOutputter(false).outputString(document);
  }
  /**
   * 
   * Setter method for the scheduleViewExpandedMap member.
   * 
   * @param expandedMap HashMap<String, Boolean> - map of flags for each Schedule, if it is permanently expanded
   */
  public void setScheduleViewExpandedMap(HashMap<String, Boolean> expandedMap) {
    this.scheduleViewExpandedMap = expandedMap;
  }


  /**
   * 
   * Getter method for the scheduleViewExpandedMap member.
   * 
   * @return expandedMap HashMap<String, Boolean> - map of flags for each Schedule, if it is permanently expanded
   */
  public HashMap<String, Boolean> getScheduleViewExpandedMap() {
    if (this.scheduleViewExpandedMap == null) {
      this.scheduleViewExpandedMap = new HashMap<String, Boolean>();
    }
    return this.scheduleViewExpandedMap;
  }

  /**
   * 
   * Returns a flag to indicate whether all of the team schedules are permanently expanded
   * 
   * @return Boolean, flag that indicates if the global permanently expanded flag should be marked
   */
  public Boolean isScheduleViewGlobalExpanded() {

    // both flags will be TRUE when there are no team schedules
    boolean allExpanded = true;
    boolean allCollapsed = true;

    for (GroupScheduleCoalesecedWeeklyView schedule : this.getScheduleViews()) {
      if (schedule.hasShifts()) {
        Boolean isAlwaysOpen = this.getScheduleViewExpandedMap().get(String.valueOf(schedule.getScheduleId()));
        // make sure the team schedule is mapped in the HashMap
        if (isAlwaysOpen != null) {
          if (isAlwaysOpen) {
            allCollapsed = false;
          } else {
            allExpanded = false;
          }
        }
      }
    }

    // With no mapped schedule both flags stay true, and allExpanded is tested first, so the result
    // is false. If every mapped entry is TRUE the result is also false. If every mapped entry is
    // FALSE it is true, and a mix gives null. Schedules without shifts or without a map entry do
    // not count.
    if (allExpanded) {
      return false;
    } else if (allCollapsed) {
      return true;
    }
    // default case, return NULL
    return null;
  }
  /**
   * 
   * Setter method for the allScheduleViewExpandedMap member.
   * 
   * @param expandedMap HashMap<String, Boolean> - map of flags for the full coverage Schedule, if it is permanently expanded
   */
  public void setAllScheduleViewExpandedMap(HashMap<String, Boolean> expandedMap) {
    this.allScheduleViewExpandedMap = expandedMap;
  }


  /**
   * 
   * Getter method for the allScheduleViewExpandedMap member.
   * 
   * @return expandedMap HashMap<String, Boolean> - map of flags for full coverage Schedule, if it is permanently expanded
   */
  public HashMap<String, Boolean> getAllScheduleViewExpandedMap() {
    if (this.allScheduleViewExpandedMap == null) {
      this.allScheduleViewExpandedMap = new HashMap<String, Boolean>();
    }
    return this.allScheduleViewExpandedMap;
  }

  /**
   * 
   * Returns a flag to indicate whether all of the team schedules are permanently expanded
   * 
   * @return Boolean, flag that indicates if the global permanently expanded flag should be marked
   */
  public Boolean isAllScheduleViewGlobalExpanded() {

    // both flags will be TRUE when there are no team schedules
    boolean allExpanded = true;
    boolean allCollapsed = true;

    for (GroupScheduleCoalesecedWeeklyView schedule : this.getScheduleViews()) {
      if (schedule.hasShifts()) {
        Boolean isAlwaysOpen = this.getAllScheduleViewExpandedMap().get(String.valueOf(schedule.getScheduleId()));
        // make sure the team schedule is mapped in the HashMap
        if (isAlwaysOpen != null) {
          if (isAlwaysOpen) {
            allCollapsed = false;
          } else {
            allExpanded = false;
          }
        }
      }
    }

    // Same outcome as isScheduleViewGlobalExpanded: false when nothing is mapped or every mapped
    // entry is TRUE, true when every mapped entry is FALSE, null for a mix.
    if (allExpanded) {
      return false;
    } else if (allCollapsed) {
      return true;
    }
    // default case, return NULL
    return null;
  }


  /**
   * 
   * Setter method for the memberViewExpandedMap member.
   * memberViewExpandedMap stores if a member schedule should permanently expand in the weekly view
   * 
   * @param expandedMap HashMap<String, Boolean> - map of flags for each Member, if it is permanently expanded
   */
  public void setMemberViewExpandedMap(HashMap<String, Boolean> expandedMap) {
    this.memberViewExpandedMap = expandedMap;
  }


  /**
   * 
   * Getter method for the memberViewExpandedMap member.
   * memberViewExpandedMap stores if a member schedule should permanently expand in the weekly view
   * 
   * @return expandedMap HashMap<String, Boolean> - map of flags for each Member, if it is permanently expanded
   */
  public HashMap<String, Boolean> getMemberViewExpandedMap() {
    if (this.memberViewExpandedMap == null) {
      this.memberViewExpandedMap = new HashMap<String, Boolean>();
    }
    return this.memberViewExpandedMap;
  }

  /**
   * 
   * Returns a flag to indicate whether all of the member schedules are permanently expanded
   * 
   * @return Boolean, flag that indicates if the global permanently expanded flag should be marked for members
   */
  public Boolean isMemberViewGlobalExpanded() {

    // both flags will be TRUE when there are no member schedules
    boolean allExpanded = true;
    boolean allCollapsed = true;

    for (GroupScheduleMemberWeeklyView member : this.getAllScheduleMemberViews()) {
      Boolean isAlwaysOpen = this.getMemberViewExpandedMap().get(String.valueOf(member.getRecipient().getId()));
      if (isAlwaysOpen != null) {
        if (isAlwaysOpen) {
          allCollapsed = false;
        } else {
          allExpanded = false;
        }
      }
    }

    // Same outcome as the schedule variants. A member list hidden by the size limit leaves both
    // flags true, giving false.
    if (allExpanded) {
      return false;
    } else if (allCollapsed) {
      return true;
    }
    // default case, return NULL
    return null;
  }

  /**
   * 
   * Processes the currently displayed schedules and returns the set of all recurring schedules
   * 
   * @return List<CoverageTimeframe> the list of recurring schedule
   */
  private List<CoverageTimeframe> getRecurringSchedules() {
    ArrayList<CoverageTimeframe> recurringSchedules = new ArrayList<CoverageTimeframe>();
      for (CoverageTimeframe schedule : this.getSchedules()) {
        if (!schedule.isOneTimeSchedule()) {
          recurringSchedules.add(schedule);
        }
      }

    return recurringSchedules;
  }

  /**
   * 
   * Processes the currently displayed schedules and returns the set of all one-time schedules
   * Only over-lapping the selected week, and not any other longer range scheds.
   * 
   * @return List<CoverageTimeframe> the list of one-time schedule
   */
  private List<CoverageTimeframe> getOneTimeSchedules() {
    ArrayList<CoverageTimeframe> onetimeSchedules = new ArrayList<CoverageTimeframe>();
    for (CoverageTimeframe schedule : this.getSchedules()) {
      // The wall-clock fields of startDate and endDate are copied into calendars in the view's
      // timezone. The range is therefore the same local midnight-to-midnight week read in that
      // zone, not the same instants.
      Calendar startCal = Calendar.getInstance(this.getTimeZone());
      startCal.set(Calendar.YEAR, startDate.get(Calendar.YEAR));
      startCal.set(Calendar.DAY_OF_YEAR, startDate.get(Calendar.DAY_OF_YEAR));
      startCal.set(Calendar.HOUR_OF_DAY, startDate.get(Calendar.HOUR_OF_DAY));
      startCal.set(Calendar.MINUTE, startDate.get(Calendar.MINUTE));
      startCal.set(Calendar.SECOND, startDate.get(Calendar.SECOND));

      Calendar endCal = Calendar.getInstance(this.getTimeZone());
      endCal.set(Calendar.YEAR, endDate.get(Calendar.YEAR));
      endCal.set(Calendar.DAY_OF_YEAR, endDate.get(Calendar.DAY_OF_YEAR));
      endCal.set(Calendar.HOUR_OF_DAY, endDate.get(Calendar.HOUR_OF_DAY));
      endCal.set(Calendar.MINUTE, endDate.get(Calendar.MINUTE));
      endCal.set(Calendar.SECOND, endDate.get(Calendar.SECOND));

      // Only one-time schedules with a shift inside the displayed week are kept. Recurring
      // schedules are collected by getRecurringSchedules instead.
      if (schedule.isOneTimeSchedule()
          && schedule.hasShiftInRange(startCal.getTime(), endCal.getTime())) {
        onetimeSchedules.add(schedule);
      }
    }
    return onetimeSchedules;
  }

  /**
   * 
   * Returns the monthly schedule view, so we can get its data set here.
   * 
   * @return monthlyScheduleView MonthlyScheduleView
   */
  public MonthlyScheduleView getMonthlyScheduleView() {
    return monthlyScheduleView;
  }

  /**
   * 
   * Setter method so we can associate this with the parent view in order to share data 
   * manipulation
   * 
   * @param monthlyScheduleView MonthlyScheduleView, the associated Monthly View to this Weekly View
   */
  public void setMonthlyScheduleView(MonthlyScheduleView monthlyScheduleView) {
    this.monthlyScheduleView = monthlyScheduleView;
  }


  /**
   * 
   * Method that translates the imageURI from the Monthly Calendar into values 
   * for resetting the week and updating the data
   * 
   * @param imageURI String, the request URI, set in to the Week View
   */
  public void updateWeekWithImageURI(String imageURI) {

    String [] inputs = imageURI.split("\\/");

    // Set the Calendar week from the monthly view input
    // Now set the Calendar week IF what they have requested is a week
    // (has to have the prefix in the name)
    //TODO: MOVE THIS STRING OUT TO A CONSTANT
    String weeklyPrefix = "weekly_button_";
    // split drops trailing empty strings, and a leading slash yields an empty first element.
    // "/a/b/c/d/weekly_button_3" splits into 6 parts with the button name last.
    if ((inputs.length == 6)
        && (!StringUtility.isEmptyString(inputs[5]))
        && (inputs[5].startsWith(weeklyPrefix))) {
      // Only the single character after the prefix is parsed, so "weekly_button_3" sets week 3 and
      // "weekly_button_12" sets week 1. A non-digit there throws NumberFormatException. Nothing
      // after the prefix throws StringIndexOutOfBoundsException.
      this.setCalendarWeek(Integer.valueOf(inputs[5].substring(weeklyPrefix.length(), weeklyPrefix.length()+1)));
    }
  }


  /**
   * 
   * Method that sets the week of the month and alters the schedules
   * accordingly.
   * 
   * @param week int, week of the month you want to set
   */
  public void setCalendarWeek(int week) {
    // Only WEEK_OF_MONTH changes, so the weekday is kept. The date range is reset before the
    // schedules are reloaded, because choosing one-time schedules reads startDate and endDate.
    getCalendar().set(Calendar.WEEK_OF_MONTH, week);
    // reset the date range for the 7 days shown by Gap Bar if the date
    // has been advanced to another Week
    this.setDateRange(this.getDate());
    // since the date has been advanced
    // load the schedules for the Weekly View
    this.setSchedules(this.getCoverage().getSchedulesForWeekOf(this.getDate(), this.getTimeZone()));
  }


  /**
   * 
   * Get the set used for the gap bar
   * @return the set of date ranges used for the gap bar.
   */

  public SortedSet<DateRange> getDateRangesForGapBar() {
    // The empty set returned when nothing is stored is not kept, so adding to it has no effect on
    // the view.
    if (this.dateRangesForGapBar == null) {
      return new TreeSet<DateRange>();
    }
    return this.dateRangesForGapBar;
  }

  /**
   * Add to the set used for the gap bar.
   * The given DateRanges include the DST offset; it is removed using the
   * schedule's own timezone.
   * @param ranges the date ranges to add
   * @param timezone the timezone of the schedule the ranges belong to
   */
  public void setDateRangesForGapBar(SortedSet<DateRange> ranges, TimeZone timezone) {
    ranges = normalizer.addDateRanges(new TreeSet<DateRange>(), ranges);
    
    SortedSet<DateRange> gapbarRanges = new TreeSet<DateRange>();
    
    for (DateRange range : ranges) {
      // The DST adjustment is applied to a new DateRangeImpl copy, leaving the range objects in
      // the merged set untouched.
      DateRangeImpl originalRange = new DateRangeImpl(range);
      DateUtil.getInstance().unadjustDateRangeForDST(originalRange, timezone);

      gapbarRanges.add(originalRange);
    }


    this.setDateRangesForGapBar(gapbarRanges);
  }  


  /**
   * Add to the set used for the gap bar.
   * @param dateRangesForGapBar The dateRangesForGapBar to add.
   */

  public void setDateRangesForGapBar(SortedSet<DateRange> dateRangesForGapBar) {
    // Merges into the stored ranges rather than replacing them.
    this.dateRangesForGapBar = normalizer.addDateRanges(this.getDateRangesForGapBar(), dateRangesForGapBar);
  }


}
