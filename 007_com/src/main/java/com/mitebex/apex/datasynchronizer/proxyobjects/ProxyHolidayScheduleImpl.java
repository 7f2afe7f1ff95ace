package com.mitebex.apex.datasynchronizer.proxyobjects;

import com.mitebex.apex.datasynchronizer.exceptions.TelviRoBadModelObjectException;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoInvalidActionException;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoInvalidHHmmException;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoInvalidyyyyMMddException;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.time.CoverageTimeframeImpl;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.DateRangeImpl;
import com.mitebex.apex.model.time.DateRule;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.time.HolidayContainer;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ProxyHolidayScheduleImpl extends AbstractCoverageTimeframeProxy
{
   /**
    * Message used when a Holiday-only Schedule is assigned to a Group that has no Site.
    */
   private static final String BAD_GROUP_FOR_HOLIDAYS = "A Holiday-only Schedule cannot be creaed for a Group without a Site.";

   /**
    * Creates a Holiday-only Schedule with a single HolidayContainer.
    */
   public ProxyHolidayScheduleImpl()
   {
      super();
      // Create a new Schedule with one container for a group with holidays.
      CoverageTimeframeImpl schedule = new CoverageTimeframeImpl();
      setSchedule(schedule);
      // Exactly one container is added, so later getObjectHolidayContainer calls never return null
      // for a proxy built this way.
      getSchedule().addIncludeRule(new HolidayContainer());
   }

   /**
    * Wraps an existing Schedule that holds exactly one HolidayContainer.
    * 
    * @param schedule the Schedule to wrap
    */
   public ProxyHolidayScheduleImpl(CoverageTimeframeImpl schedule)
   {
      super();

      // One-time schedules are rejected before the schedule is wrapped, so the proxy never holds
      // one.
      if (schedule.isOneTimeSchedule())
         throw new TelviRoBadModelObjectException("Only a Schedule with one holiday container is supported.");

      // The schedule must be set before the container lookup, because getObjectHolidayContainer
      // reads the included rules from getSchedule().
      setSchedule(schedule);

      // Test to ensure this is a schedule for groups with holidays only.
      HolidayContainer h = getObjectHolidayContainer();
      if (h == null)
         throw new TelviRoBadModelObjectException("Only a Schedule with one holiday container is supported.");

      // Fills the proxy fields from the container; this throws if the schedule has no time zone.
      retrieveInternalState();
   }

   /**
    * Transfers the proxy values into the Schedule's HolidayContainer.
    */
   @Override
   public void buildSchedule()
   {
      Group g = this.getOwningGroup();

      // this should not happen
      if (g == null)
         throw new TelviRoBadModelObjectException("Cannot build Schedule that has no owner.");

      // All calendar arithmetic below uses the owning group's zone, not the schedule's current
      // one.
      java.util.TimeZone objectTimeZone = g.getTimezone().getTimeZone();

      // The CoverageTimeframe contains one HolidayContainer.
      HolidayContainer h = this.getObjectHolidayContainer();

      // The HolidayContainer takes the time zone of the owning group.
      h.setTimeZone(g.getTimezone().getTimeZone());

      // The start range is written before the end date, and both are written before the schedule's
      // own time zone is changed.
      setInitialShiftToObject(h, objectTimeZone);
      setRecurrenceEndToObject(h, objectTimeZone);

      // Set the Schedule's time zone to the group's time zone.
      getSchedule().setTimeZone(g.getTimezone());
   }

   /**
    * Calculate the date and time -- start date and start time -- for the HolidayContainer
    * from the proxy values.
    *
    * @param h HolidayContainer instance
    *
    * @param objectTimeZone time zone of the owning group
    */
   protected void setInitialShiftToObject(HolidayContainer h, java.util.TimeZone objectTimeZone)
   {
      DateRange dr = new DateRangeImpl();
      try
      {
         // If no start date is given, use today.
         Calendar cal = Calendar.getInstance(objectTimeZone);

         // A missing start date is filled with today's date in the group's zone and kept on the
         // proxy, so later reads see it.
         if (getStartDate() == null)
         {
            Calendar cal2 = Calendar.getInstance(objectTimeZone);
            cal2.setTime(new Date());
            // The formatter is shared and its pattern is changed elsewhere, so the pattern has to
            // be set before every format call.
            formatter.applyPattern("yyyy/MM/dd");
            String today = formatter.format(cal2.getTime());
            setStartDate(today);
         }

         cal = setDateTime(cal, getStartDate(), getStartTime());
         dr.setStartDate(cal.getTime());
      }
      catch (TelviRoInvalidyyyyMMddException ai)
      {
         // Specific parse failures are reported against the single field that caused them, and
         // anything else is reported against both fields.
         throwProxyFieldException("start_date", getStartDate(), ai.getMessage());

      }
      catch (TelviRoInvalidHHmmException ai)
      {
         throwProxyFieldException("start_time", getStartTime(), ai.getMessage());
      }
      catch (Exception e)
      {
         throwProxyFieldException("start_date or start_time", getStartDate() + " " + getStartTime(),
               e.getMessage());
      }

      // Set the DateRange's duration.
      try
      {
         // The start range is attached only once the duration has been accepted.
         dr.setDuration(getDuration());
         h.setStartRange(dr);
      }
      catch (Exception e)
      {
         throwProxyFieldException("duration", getDuration(), e.getMessage());
      }
   }

   /**
    * Set the recurrence end of the coverage pattern.
    *
    * @param h HolidayContainer instance
    *
    * @param objectTimeZone time zone of the owning group
    */
   @SuppressExceptionLogging
   protected void setRecurrenceEndToObject(HolidayContainer h, java.util.TimeZone objectTimeZone)
   {
      boolean proxytoObjectSuccess = false;
      try
      {
         String end = getRecurrenceEnd();
         // Null or empty means no end. A yyyy/MM/dd string sets an end date. Anything else, such
         // as a repeat count, leaves the flag false and is rejected below.
         if (StringUtility.isEmptyString(end))
         {
            // delete end date
            h.setEndDate(null);
            proxytoObjectSuccess = true;
         }
         else if (end.matches("[0-9]{4}/[0-9]{2}/[0-9]{2}"))
         {
            // the record is a date
            Calendar endDate = Calendar.getInstance(objectTimeZone);
            // The end date reuses the start time, so the end falls on the given day at the same
            // clock time as the start.
            endDate = setDateTime(endDate, end, getStartTime());
            h.setEndDate(endDate.getTime());
            proxytoObjectSuccess = true;
         }
         // an integer end count is not handled
      }
      catch (Exception e)
      {
         throwProxyFieldException("recurrence_end", getRecurrenceEnd(), e.getMessage());
      }

      if (!proxytoObjectSuccess)
         throwProxyFieldException("recurrence_end", getRecurrenceEnd(),
               "Cannot parse Recurrence end: End should be a date in the format of " + "yyyy/MM/dd"
                     + " " + "or a integer representing the repeat count"
                     + " or null meaning the coverage has no end.");
   }

   /**
    * Gather the Schedule's HolidayContainer properties to define the ProxyHolidayScheduleImpl proxy.
    *
    */
   @Override
   protected void retrieveInternalState()
   {
      // get the time zone of the schedule
      OrgTimeZone ajtz = getSchedule().getTimeZone();

      // should not happen
      if (ajtz == null)
         throw new TelviRoBadModelObjectException(
               "Schedule object is missing is not associated to a time zone.");

      com.mitebex.apex.model.location.TimeZone objectTimeZone = ajtz.getTimeZone();

      // The CoverageTimeframe contains one HolidayContainer.
      HolidayContainer h = this.getObjectHolidayContainer();
      

      // set start date & start time get a DateRange from the HolidayContainer and record it in the proxy
      Date d = h.getStartRange().getStartDate();
      Calendar reference = Calendar.getInstance(objectTimeZone);
      reference.setTime(d);
      formatter.applyPattern("yyyy/MM/dd");
      setStartDate(formatter.format(reference.getTime()));
      // Start time is read from the same instant as the start date, as 24-hour HH:mm, for example
      // 09:30.
      formatter.applyPattern("HH:mm");
      setStartTime(formatter.format(reference.getTime()));

      // set duration
      setDuration(h.getStartRange().getDurationAsHoursMinutes());

      // set recurrence end
      setRecurrenceEnd(retrieveRecurrenceEnd(h, objectTimeZone));
   }

   /**
    * Capture the Recurrence End property from the Schedule.
    *
    * @param h HolidayContainer instance
    *
    * @param timeZone time zone of the schedule
    *
    * @return String the Recurrence End property
    */
   protected String retrieveRecurrenceEnd(HolidayContainer h, com.mitebex.apex.model.location.TimeZone timeZone)
   {
      String recurrenceEnd = null;

      // Forever maps to an empty string, which setRecurrenceEndToObject turns back into a null end
      // date, so the value survives a round trip.
      if (h.isUntilForever())
      {
         // forever is represented by an empty string
         recurrenceEnd = "";
      }
      else if (h.isUntilDate())
      {
         formatter.applyPattern("yyyy/MM/dd");
         Calendar endCal = Calendar.getInstance(timeZone);
         Date endDate = h.getEndDate();
         endCal.setTime(endDate);
         recurrenceEnd = formatter.format(endCal.getTime());
      }
      else
         // an end by count is not supported
         throw new TelviRoBadModelObjectException(
               "The repeating pattern in Schedule does not have a proper ending. (Forever, Count or concrete End Date)");

      return recurrenceEnd;
   }

   /**
    * Seek the one HolidayContainer in the coverage time frame.
    *
    * @return HolidayContainer the one holiday container, or null if there is none
    */
   protected HolidayContainer getObjectHolidayContainer()
   {
      HolidayContainer container = null;
      // Scans every included rule, so a second HolidayContainer throws instead of being ignored;
      // null is returned only when there is none.
      for (DateRule dr : getSchedule().getIncludedRules())
      {
         if (dr instanceof HolidayContainer)
         {
            if (container != null)
               throw new TelviRoBadModelObjectException(
                     "Only a Schedule with one holiday container is supported.");

            container = (HolidayContainer) dr;
         }
      }

      return container;
   }

   /**
    * This extends the AbstractCoverageTimeframeProxy setOwningGroup to update the
    * HolidayContainer's site and time zone from the Schedule's owning group.
    */
   @Override
   public void setOwningGroup(Group owningGroup)
   {
      // A Holiday-only Schedule requires a Group with a Site.
      if (owningGroup.getSite() == null)
         throw new TelviRoInvalidActionException(BAD_GROUP_FOR_HOLIDAYS);
      
      // The owner is set only after the site check has passed, so a group with no site leaves the
      // proxy unchanged.
      super.setOwningGroup(owningGroup);
      getObjectHolidayContainer().setSite(owningGroup.getSite());
      getObjectHolidayContainer().setTimeZone(owningGroup.getTimezone().getTimeZone());
   }
   
   /**
    * This extends the AbstractCoverageTimeframeProxy setScheduleName to update the
    * HolidayContainer description.
    * 
    * @param scheduleName the new Schedule name, also used as the container description
    */
   @Override
   public void setScheduleName(String scheduleName)
   {
      super.setScheduleName(scheduleName);
      // The container description is kept equal to the schedule name.
      getObjectHolidayContainer().setDescription(scheduleName);
   }
}
