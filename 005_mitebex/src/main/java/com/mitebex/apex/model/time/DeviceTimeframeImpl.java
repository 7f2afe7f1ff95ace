/*
 * Models a single device's coverage schedule on top of the shared timeframe logic, where inclusive
 * rules flagged to exclude holidays also pull in the holidays of the device owner's current site.
 * isActive, getEndOfHoliday, getOutOfCoverageTime and getInCoverageTime each walk from device to
 * owner to current site to site holidays when such a rule exists, so the device, its owner and
 * that site must be set before they are called. getTimeframeForRange works on a clone whose
 * include and exclude rule sets are new TreeSets. setDevice keeps the link between device and
 * timeframe two-way.
 */
package com.mitebex.apex.model.time;

import com.mitebex.apex.exceptions.TelviRoRuntimeException;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.Site;
import com.mitebex.foundation.utility.JDOMUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jdom.Document;

public class DeviceTimeframeImpl extends TimeframeImpl implements DeviceTimeframe {
	private Device device;
	private TimeframeHolidayFlag timeframeHolidayFlag;
	private Long webUpdated;

	/**
	 * Builds an always-on schedule with one include rule. Its first occurrence runs from midnight
	 * on 1 January 2005 in the org time zone to midnight the next day, and it repeats weekly on
	 * all seven days, so every day is covered end to end. The rule and the schedule take the
	 * device name plus a fixed suffix, and the device itself is not attached here.
	 */
	public static com.mitebex.apex.model.time.DeviceTimeframe getDefaultTwentyFourSevenTimeframe(OrgTimeZone orgTimeZone, Device dev) {
		RepeatingPattern rule = new RepeatingPattern();
		com.mitebex.apex.model.time.DeviceTimeframe schedule = new DeviceTimeframeImpl();

		List days = new ArrayList();
		
		// The calendar starts in the JVM default zone, so switching it before set() makes the
		// fields below mean midnight in the organisation's zone.
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(orgTimeZone.getTimeZone());
		
		cal.set(2005, 0, 1, 0, 0, 0);
		// set(year, month, day, hour, minute, second) leaves the milliseconds that getInstance
		// captured, so they are cleared to land exactly on midnight.
		cal.set(Calendar.MILLISECOND, 0);
		rule.setInitialStartDate(cal.getTime());
		rule.setDescription(dev.getName() + " - Default 24 x 7");
		cal.add(Calendar.DAY_OF_YEAR, 1);
		rule.setInitialEndDate(cal.getTime());
		rule.setFrequency(ScheduleFrequency.WEEKLY);
		rule.setInterval(1);
		days.add(new Integer(Calendar.SUNDAY));
		days.add(new Integer(Calendar.MONDAY));
	    days.add(new Integer(Calendar.TUESDAY));
	    days.add(new Integer(Calendar.WEDNESDAY));
	    days.add(new Integer(Calendar.THURSDAY));
	    days.add(new Integer(Calendar.FRIDAY));
	    days.add(new Integer(Calendar.SATURDAY));
		rule.setDayList(days);
				
		schedule.addIncludeRule(rule);
		schedule.setName(dev.getName() + " - Default 24 x 7");
		schedule.changeTimeZone(orgTimeZone);
		
		return schedule;
	}
	
	/**
	 * The cast holds only if the superclass returns a DeviceTimeframeImpl; getTimeframeForRange,
	 * overridden below, returns a clone of this object.
	 */
	public DeviceTimeframe getScheduleForMonthOf(Date currentDate) {
		return (DeviceTimeframeImpl)super.getTimeframeForMonthOf(currentDate);
	}
	
	public DeviceTimeframe getScheduleForWeekOf(Date currentDate) {
		return (DeviceTimeframeImpl)super.getTimeframeForWeekOf(currentDate);
	}
	
	public DeviceTimeframe getScheduleForDayOf(Date currentDate) {
		return (DeviceTimeframeImpl)super.getTimeframeForDayOf(currentDate);
	}
	
	@Override
	public TimeframeImpl getTimeframeForRange(Date startDate, Date endDate) {
        // The clone has its own include and exclude rule sets, so editing the returned view's sets
        // leaves this schedule's sets as they were.
        TimeframeImpl weekSchedule = (TimeframeImpl)this.clone();
        weekSchedule.setStartDate(startDate);
        weekSchedule.setEndDate(endDate);
        return weekSchedule;		
	}
	

	/**
	 * Inactive while a holiday of the owner's current site covers the date and
	 * an inclusive rule excludes holidays; otherwise defers to the superclass.
	 */
	public boolean isActive(Date startDate) {
		boolean retValue = true;
		DateRuleContainer deviceRules = this.getRules();
		// Any holiday covering startDate sets retValue to false. The break leaves only the holiday
		// loop, but later rules never set it back to true.
		for (DateRule rule: deviceRules.getInclusiveRules()) {
			if (rule.isExcludeHolidays()) {
				Person owner = getDevice().getOwner();
				Site site = owner.getCurrentSite();
				if (site.getSiteHolidays() != null) {
					for (SiteHoliday holiday: site.getSiteHolidays()) {
						// Only the holiday's previous occurrence relative to startDate is tested,
						// via inRange.
						DateRange holidayRange = holiday.getPreviousOccurrence(startDate);
						if (holidayRange != null && holidayRange.inRange(startDate)) {
							retValue = false;
							break;
						}
					}
				}
			}
		}
		if (retValue) {
			// The superclass rules are consulted only when no holiday blocks the date.
			retValue = super.isActive(startDate);
		}
		return retValue;
	}
	
	
	
	/**
	 * Each inner iteration overwrites retValue, so the result is the end of the previous
	 * occurrence of the last holiday in the site list, for the last inclusive rule that excludes
	 * holidays. It is null when no rule excludes holidays or that last holiday has no previous
	 * occurrence.
	 */
	public Date getEndOfHoliday(Date startDate) {
		Date retValue = null;
		DateRuleContainer deviceRules = this.getRules();
		for (DateRule rule: deviceRules.getInclusiveRules()) {
			if (rule.isExcludeHolidays()) {
				Person owner = getDevice().getOwner();
				Site site = owner.getCurrentSite();
				for (SiteHoliday holiday: site.getSiteHolidays()) {
					DateRange holidayRange = holiday.getPreviousOccurrence(startDate);
					retValue = holidayRange == null ? null : holidayRange.getEndDate();
				}
			}
		}
		return retValue;
	}
	
	public String toXML() {
		return JDOMUtility.getXMLOutputter(false).outputString(toDocument()); 	
	}

	public Document toDocument() {
		return super.toDocument();
	}
				
	/**
	 * Uses the super clone for default field implementation, then assigns
	 * the rule collections using new collection references (as default clone 
	 * just passes references) and copies the date range and time zone.
	 */
	public Object clone() {
		try {
			DeviceTimeframeImpl otherSchedule = (DeviceTimeframeImpl)super.clone();
			
			otherSchedule.setIncludedRules(new TreeSet(getIncludedRules()));								
			otherSchedule.setExcludedRules(new TreeSet(getExcludedRules()));								
			otherSchedule.setDateRange(getDateRange());
			otherSchedule.setTimeZone(getTimeZone());
	
			return otherSchedule;
		} catch (CloneNotSupportedException e) {		
			throw new TelviRoRuntimeException(logString(LogMessages.INVALID_OBJ_CLO));
		}
	}
	
	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		// The old device's back-reference is cleared before the new one is linked, so only the
		// current device points at this timeframe. Setting the same device again returns early.
		Device origOwner = this.getDevice();
		if (origOwner != null) { 
			if (origOwner.equals(device)) {
				return;
			}
			origOwner.setDeviceTimeframe(null);
		}
		this.device = device;
		device.setDeviceTimeframe(this);
	}
	
	public void setTimeframeHolidayFlag(TimeframeHolidayFlag timeframeHolidayFlag) {
		this.timeframeHolidayFlag = timeframeHolidayFlag;
	}
	
	public TimeframeHolidayFlag getTimeframeHolidayFlag() {
		return this.timeframeHolidayFlag;
	}
	
	@Override
	public Date getOutOfCoverageTime(Date currTime, Date endOfRequestTime) {
		// Validate our parameters
		ensureValidParameter(currTime);
		ensureValidParameter(endOfRequestTime);
		
		// A device already off at currTime has no coverage to leave, so null signals that case
		// instead of a date.
		if (!(isActive(currTime))) {
			return null;
		}
		
		DateRuleContainer drc = new DateRuleContainer();
		
		// The rules are rebuilt in a scratch container so site holidays act as exclusions for this
		// query only, leaving this schedule's own rules unchanged.
		for (DateRule rule: getRules().getInclusiveRules()) {
			drc.addInclusiveRule(rule);
			if (rule.isExcludeHolidays()) {
				Person owner = getDevice().getOwner();
				Site site = owner.getCurrentSite();
				if (site.getSiteHolidays() != null) {
					for (SiteHoliday holiday: site.getSiteHolidays()) {
						drc.addExclusiveRule(holiday.getDateRule());
					}
				}
			}
		}
		for (DateRule rule: getRules().getExclusiveRules()) {
			drc.addExclusiveRule(rule);
		}
		
		DateRange fullRange = new DateRangeImpl();
		fullRange.setStartDate(currTime);
		fullRange.setEndDate(endOfRequestTime);
		
		// The ranges are computed within the window from currTime to endOfRequestTime. Because the
		// device is active at currTime, the first range is the current stretch and its end is when
		// coverage stops. Example: with coverage from 09:00 to 17:00, a request at 10:00 up to
		// 20:00 returns 17:00.
		SortedSet ranges = drc.getCoalescedDateRanges(fullRange);

		// Null dateranges means the device has no ranges, and hence never has any coverage.
		if ((ranges==null) || (ranges.size()==0)) {
			return endOfRequestTime;
		}
		
		DateRange firstRange = (DateRange)ranges.first();
		if (firstRange.getEndDate()==null) {
			return endOfRequestTime;
		} else {
			return firstRange.getEndDate();
		}
	}
	
	@Override
	public Date getInCoverageTime(Date currTime, Date endOfRequestTime) {
		// Validate our parameters
		ensureValidParameter(currTime);
		ensureValidParameter(endOfRequestTime);
		
		// This mirrors getOutOfCoverageTime: null here means the device is already covered at
		// currTime.
		if (isActive(currTime)) {
			return null;
		}
		
		DateRuleContainer drc = new DateRuleContainer();
		
		for (DateRule rule: getRules().getInclusiveRules()) {
			drc.addInclusiveRule(rule);
			if (rule.isExcludeHolidays()) {
				Person owner = getDevice().getOwner();
				Site site = owner.getCurrentSite();
				if (site.getSiteHolidays() != null) {
					for (SiteHoliday holiday: site.getSiteHolidays()) {
						drc.addExclusiveRule(holiday.getDateRule());
					}
				}
			}
		}
		for (DateRule rule: getRules().getExclusiveRules()) {
			drc.addExclusiveRule(rule);
		}
		
		DateRange fullRange = new DateRangeImpl();
		fullRange.setStartDate(currTime);
		fullRange.setEndDate(endOfRequestTime);
		
		SortedSet ranges = drc.getCoalescedDateRanges(fullRange);

		// Null dateranges means the device has no ranges, and hence never has any coverage.
		if ((ranges==null) || (ranges.size()==0)) {
			return endOfRequestTime;
		}
		
		// The first coalesced range is the next covered stretch, so its start is when coverage
		// resumes. Example: off at 18:00 with coverage from 08:00 the next day, a request reaching
		// two days ahead returns 08:00.
		DateRange firstRange = (DateRange)ranges.first();
		if (firstRange.getStartDate()==null) {
			return endOfRequestTime;
		} else {
			return firstRange.getStartDate();
		}
	}

	public Long getWebUpdated() {
		return webUpdated;
	}

	public void setWebUpdated(Long webUpdated) {
		this.webUpdated = webUpdated;
	}
	
}
