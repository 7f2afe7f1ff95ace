package com.mitebex.apex.model.time;

import com.mitebex.apex.exceptions.TelviRoRuntimeException;
import com.mitebex.apex.model.Device;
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
	// appended to the device name for the default timeframe
	private static final String NAME_SUFFIX;

	private Device device; // object relation

	private TimeframeHolidayFlag timeframeHolidayFlag;
	
	private Long webUpdated;

	// default constructor
	public DeviceTimeframeImpl() {
	}

	/**
	 * Builds a timeframe that covers every day of the week, all day.
	 * 
	 * @param orgTimeZone
	 * @param device
	 * @return DeviceTimeframe
	 */
	public static DeviceTimeframe getDefaultTwentyFourSevenTimeframe(OrgTimeZone orgTimeZone, Device device) {
		RepeatingPattern rp = new RepeatingPattern();
		DeviceTimeframe dt = new DeviceTimeframeImpl();

		List dayList = new ArrayList();

		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(orgTimeZone.getTimeZone());
		cal.set(2005, 0, 1, 0, 0, 0); // Note: set(int, int, int, hour, minute,
										// second)
		cal.set(Calendar.MILLISECOND, 0);

		rp.setInitialStartDate(cal.getTime());
		rp.setDescription(device.getName() + NAME_SUFFIX);

		cal.add(Calendar.DAY_OF_YEAR, 1);
		rp.setInitialEndDate(cal.getTime());
		rp.setFrequency(ScheduleFrequency.WEEKLY);
		rp.setInterval(1);
		dayList.add(Integer.valueOf(java.util.Calendar.SUNDAY));
		dayList.add(Integer.valueOf(java.util.Calendar.MONDAY));
		dayList.add(Integer.valueOf(java.util.Calendar.TUESDAY));
		dayList.add(Integer.valueOf(java.util.Calendar.WEDNESDAY));
		dayList.add(Integer.valueOf(java.util.Calendar.THURSDAY));
		dayList.add(Integer.valueOf(java.util.Calendar.FRIDAY));
		dayList.add(Integer.valueOf(java.util.Calendar.SATURDAY));
		rp.setDayList(dayList);

		dt.addIncludeRule(rp);

		dt.setName(device.getName() + NAME_SUFFIX);
		dt.changeTimeZone(orgTimeZone);

		return dt;
	}

	/**
	 * Return a schedule for the month of a date
	 * 
	 * @param date
	 * @return Timeframe
	 */
	public DeviceTimeframe getScheduleForMonthOf(Date date) {
		return (DeviceTimeframeImpl) super.getTimeframeForMonthOf(date);
	}

	/**
	 * Return a schedule for the week of a date.
	 * 
	 * @param date
	 * @return Timeframe
	 */
	@Override
	public DeviceTimeframe getScheduleForWeekOf(Date date) {
		return (DeviceTimeframeImpl) super.getTimeframeForWeekOf(date);
	}

	/**
	 * Returns a schedule for the day of a date.
	 * 
	 * @param date
	 * @return Timeframe
	 */
	public DeviceTimeframe getScheduleForDayOf(Date date) {
		return (DeviceTimeframeImpl) super.getTimeframeForDayOf(date);
	}

	/**
	 * Return a schedule for the date range specified.
	 * 
	 * @param startDate
	 * @param endDate
	 * @return Timeframe
	 */
	@Override
	public TimeframeImpl getTimeframeForRange(Date startDate, Date endDate) {
		TimeframeImpl dt = (TimeframeImpl) clone();
		dt.setStartDate(startDate);
		dt.setEndDate(endDate);

		return dt;
	}

	/**
	 * Returns whether the timeframe is active at the given date. A date that
	 * falls in a site holiday is not active when an inclusive rule excludes
	 * holidays.
	 * 
	 * @param date
	 * @return boolean
	 */
	@Override
	public boolean isActive(Date date) {
		boolean active = true;

		for (DateRule rule : getRules().getInclusiveRules()) {
			if (rule.isExcludeHolidays()) {
				// rule needs to exclude holidays from its coverage
				Site s = getDevice().getOwner().getCurrentSite();
				if (s.getSiteHolidays() != null) {
					for (SiteHoliday h : s.getSiteHolidays()) {
						DateRange dr = h.getPreviousOccurrence(date);
						if (dr != null && dr.inRange(date)) {
							active = false;
							break;
						}
					}
				}
			}
		}

		if (active) {
			active = super.isActive(date);
		}

		return active;
	}

	/**
	 * Returns the date/time when a holiday ends if the current date/time falls
	 * in the middle of a holiday block.
	 * 
	 * @param now
	 * @return Date
	 */
	@Override
	public Date getEndOfHoliday(Date now) {
		Date endOfHoliday = null;

		for (DateRule rule : getRules().getInclusiveRules()) {
			if (rule.isExcludeHolidays()) {
				// rule needs to exclude holidays from its coverage
				Site s = getDevice().getOwner().getCurrentSite();
				for (SiteHoliday h : s.getSiteHolidays()) {
					DateRange dr = h.getPreviousOccurrence(now);
					endOfHoliday = dr == null ? null : dr.getEndDate();
				}
			}
		}

		return endOfHoliday;
	}

	/**
	 * Returns the timeframe represented as an XML string.
	 * 
	 * @return String
	 */
	@Override
	public String toXML() {
		return JDOMUtility.getXMLOutputter(false).outputString(toDocument());
	}

	/**
	 * 
	 * @return Document
	 */
	@Override
	public Document toDocument() {
		return super.toDocument();
	}

	/**
	 * Copies all properties into a new object. The rule sets are copied into
	 * new sets.
	 * 
	 * @return Object
	 */
	@Override
	public Object clone() {
		try {
			// cast back right away
			DeviceTimeframeImpl tfmap = (DeviceTimeframeImpl) super.clone();

			tfmap.setIncludedRules(new TreeSet(this.getIncludedRules()));
			tfmap.setExcludedRules(new TreeSet(this.getExcludedRules()));
			tfmap.setDateRange(getDateRange());
			tfmap.setTimeZone(getTimeZone());

			return tfmap;
		} catch (CloneNotSupportedException ce) {
			throw new TelviRoRuntimeException(logString(LogMessages.INVALID_OBJ_CLO));
		}
	}

	/**
	 * Gets the device attribute of the DeviceTimeframeImpl object
	 * 
	 * @return The device value
	 */
	@Override
	public Device getDevice() {
		return device;
	}

	/**
	 * Sets the device attribute of the DeviceTimeframeImpl object
	 * 
	 * @param value
	 *            The new device value
	 */
	@Override
	public void setDevice(Device value) {
		// detach from the previous device
		Device oldDev = getDevice();
		if (oldDev != null) {
			if (oldDev.equals(value))
				return;
			else
				oldDev.setDeviceTimeframe(null);
		}

		device = value;
		device.setDeviceTimeframe(this);
	}

	@Override
	public TimeframeHolidayFlag getTimeframeHolidayFlag() {
		return timeframeHolidayFlag;
	}

	@Override
	public void setTimeframeHolidayFlag(TimeframeHolidayFlag t) {
		timeframeHolidayFlag = t;
	}

	/**
	 * @param time
	 *            date/time to start checking from
	 * @param maxTime
	 *            latest time to check to
	 * @return earliest time that device is NOT scheduled. return maxTime if it
	 *         is scheduled until that time
	 */
	@Override
	public Date getOutOfCoverageTime(Date time, Date maxTime) {

		this.ensureValidParameter(time);
		this.ensureValidParameter(maxTime);

		// not active at the start time - nothing to look for
		if (!isActive(time)) {
			return null;
		}

		DateRuleContainer drContainer = new DateRuleContainer();

		// need to set holiday exclusion rules
		for (DateRule rule : getRules().getInclusiveRules()) {
			drContainer.addInclusiveRule(rule);

			if (rule.isExcludeHolidays()) {
				// rule needs to exclude holidays from its coverage
				Site s = getDevice().getOwner().getCurrentSite();
				if (s.getSiteHolidays() != null) {
					for (SiteHoliday h : s.getSiteHolidays()) {
						drContainer.addExclusiveRule(h.getDateRule());
					}
				}
			}
		}

		for (DateRule rule : getRules().getExclusiveRules()) {
			drContainer.addExclusiveRule(rule);
		}

		DateRange window = new DateRangeImpl();
		window.setStartDate(time);
		window.setEndDate(maxTime);
		SortedSet<DateRange> drSet = drContainer.getCoalescedDateRanges(window);

		Date result = maxTime;

		if ((null != drSet) && (drSet.size() != 0)) {
			DateRange dr = drSet.first(); // get first date range
			result = (dr.getEndDate() == null) ? maxTime : dr.getEndDate();
		}

		return result;
	}

	/**
	 * @param time
	 *            date/time to start checking from
	 * @param maxTime
	 *            latest time to check to
	 * @return earliest time that device IS scheduled. return maxTime if no
	 *         scheduled time is found before then
	 */
	@Override
	public Date getInCoverageTime(Date time, Date maxTime) {

		this.ensureValidParameter(time);
		this.ensureValidParameter(maxTime);

		// already active at the start time - nothing to look for
		if (isActive(time)) {
			return null;
		}

		DateRuleContainer drContainer = new DateRuleContainer();

		// need to set holiday exclusion rules
		for (DateRule rule : getRules().getInclusiveRules()) {
			drContainer.addInclusiveRule(rule);

			if (rule.isExcludeHolidays()) {
				// rule needs to exclude holidays from its coverage
				Site s = getDevice().getOwner().getCurrentSite();
				if (s.getSiteHolidays() != null) {
					for (SiteHoliday h : s.getSiteHolidays()) {
						drContainer.addExclusiveRule(h.getDateRule());
					}
				}
			}
		}

		for (DateRule rule : getRules().getExclusiveRules()) {
			drContainer.addExclusiveRule(rule);
		}

		DateRange window = new DateRangeImpl();
		window.setStartDate(time);
		window.setEndDate(maxTime);
		SortedSet<DateRange> drSet = drContainer.getCoalescedDateRanges(window);

		Date result = maxTime;

		if ((null != drSet) && (drSet.size() != 0)) {
			DateRange dr = drSet.first(); // get first date range
			result = (dr.getStartDate() == null) ? maxTime : dr.getStartDate();
		}

		return result;
	}

    @Override
    public Long getWebUpdated() {
        return webUpdated;
    }

    @Override
    public void setWebUpdated(Long webUpdated) {
        this.webUpdated = webUpdated;
    }
    
	// -------------------------------------------------------
	//
	// Static initializer for this class
	//
	// -------------------------------------------------------
	static {
		NAME_SUFFIX = decode(unmask(""));
	}

	// -------------------------------------------------------
	//
	// Private methods for decoding strings
	//
	// -------------------------------------------------------

	// XORs each character with a key character chosen by its position
	private static String decode(char[] chars) {
		int i = 0;
		do {
			chars[i] ^= ":b)I%".charAt(i % 5);
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}

	private static char[] unmask(String s) {
		char[] chars = s.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length >= 2) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0x25;
		return chars;
	}
}
