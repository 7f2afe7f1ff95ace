/*
 * Builds a month-grid calendar of per-day coverage views for a Group. schedules holds one
 * CoverageTimeframe set per day of the month, and it is reloaded from the coverage by the
 * coverage-taking constructors, by setCoverage and by each navigation method after setDateRange
 * has recomputed startDate and endDate. The week and flat-month builders walk those sets in day
 * order and add placeholder views before day 1 and after the last day, so rows line up with the
 * calendar's first day of week. A selected day is kept separately: it defaults to today when the
 * viewed month is the current one, and it can be set by parsing a clicked day-image URI that
 * getWeeklyURIMaps produces. A spreadsheet row counter and a locale for date text sit alongside.
 */
package com.mitebex.apex.web.view.schedules;

import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.Group;
import com.mitebex.foundation.utility.StringUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class MonthlyScheduleView extends AbstractScheduleView {

	private static final int DAYS_IN_THE_WEEK = 7;
	private static final int EXCEL_ROW_NUMBER = 4;
	private static final String MONTHLY_CALENDAR_DAY_URI_PREFIX = "monthly_calendar_day_";

	/**
	 * Index 0 holds day 1's timeframes, as the day - 1 lookup and the week builders' startingIndex
	 * + 1 show; the list size is treated as the month's day count.
	 */
	private List<Set<CoverageTimeframe>> schedules;
	/**
	 * A 1-based day of the viewed month, or null when no day is selected; changing month does not
	 * clear it.
	 */
	private Integer dayOfMonthToDisplay;
	/**
	 * Read only when formatting the selected day; null falls back to the JVM default locale.
	 */
	private Locale locale = Locale.US;

	private int excelRowNumber = EXCEL_ROW_NUMBER; // We start on the 4th excel row

	public MonthlyScheduleView() {
	}

	public MonthlyScheduleView(Calendar date) {
		super(date);
	}

	public MonthlyScheduleView(Calendar date, OrgTimeZone tz) {
		super(date, tz);
	}

	public MonthlyScheduleView(Calendar date, Group coverage) {
		super(date, coverage);
		setSchedules(getCoverage().getCoalescedDailySchedulesForMonthOf(
				getDate(), getTimeZone()));
	}

	public MonthlyScheduleView(Calendar date, Group coverage, OrgTimeZone tz) {
		super(date, coverage, tz);
		setSchedules(getCoverage().getCoalescedDailySchedulesForMonthOf(
				getDate(), getTimeZone()));
		// If today is in the same month we are now showing, display today's
		// daily schedule
		if (date.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH)
				&& date.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
			// Compares the date argument with the current clock, whereas getDayOfMonthToDisplay
			// compares against startDate.
			setDayOfMonthToDisplay(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
		}
	}

	public MonthlyScheduleView(Calendar date, Group coverage, OrgTimeZone tz, String dayOfMonthToDisplay) {
		super(date, coverage, tz);
		setSchedules(getCoverage().getCoalescedDailySchedulesForMonthOf(
				getDate(), getTimeZone()));
		// Integer.valueOf throws NumberFormatException if the string is null or not a whole
		// number, so callers must pass digits such as "15".
		setDayOfMonthToDisplay(Integer.valueOf(dayOfMonthToDisplay));
	}

	/**
	 * Overrides {@link com.mitebex.apex.web.view.schedules.AbstractScheduleView#setCoverage(com.mitebex.apex.model.time.Group)}
	 * @param coverage The coverage to set
	 */
	@Override
	public void setCoverage(Group coverage) {
		super.setCoverage(coverage);
		// Reloads so the grid reflects the new group for the month already being viewed.
		setSchedules(getCoverage().getCoalescedDailySchedulesForMonthOf(
				getDate(), getTimeZone()));
	}

	public List<Set<CoverageTimeframe>> getSchedules() {
		return schedules;
	}


	public void setSchedules(List<Set<CoverageTimeframe>> schedules) {
		this.schedules = schedules;
	}

	/**
	 * Makes startDate and endDate span exactly the month containing theDate, e.g. any instant in
	 * April gives April 1 00:00 up to an exclusive May 1 00:00; the zone is applied before setTime
	 * so the field arithmetic happens in the org zone.
	 */
	@Override
	protected void setDateRange(Date theDate) {
		TimeZone tz = getTimeZone();

		// Only set the time zone if one is known
		if (tz != null) {
			startDate.setTimeZone(tz);
			endDate.setTimeZone(tz);
		}

		// Start date (beginning of the month and zero time)
		startDate.setTime(theDate);
		startDate.set(Calendar.DAY_OF_MONTH, 1);
		startDate.set(Calendar.HOUR_OF_DAY, 0);
		startDate.set(Calendar.MINUTE, 0);
		startDate.set(Calendar.SECOND, 0);
		startDate.set(Calendar.MILLISECOND, 0);

		// Set end date to the last day of the month plus one
		endDate.setTime(theDate);
		// Jumping to the last day and then adding one rolls into the next month whether the month
		// has 28, 29, 30 or 31 days.
		endDate.set(Calendar.DAY_OF_MONTH, endDate.getActualMaximum(Calendar.DAY_OF_MONTH));
		endDate.add(Calendar.DAY_OF_MONTH, 1);
		endDate.set(Calendar.HOUR_OF_DAY, 0);
		endDate.set(Calendar.MINUTE, 0);
		endDate.set(Calendar.SECOND, 0);
		endDate.set(Calendar.MILLISECOND, 0);
	}

	@Override
	public String getFormattedScheduleDate() {
		// formatter is shared with the parent class, so its pattern is replaced on every call;
		// five M's print the full month name, followed by the four-digit year.
		formatter.applyPattern("MMMMM yyyy");
		return formatter.format(getDate());
	}

	@Override
	public void setPreviousDate() {
		// Calendar.add keeps the day in range, e.g. a 31st moves to the last day of a shorter
		// previous month; the range and then the schedules are rebuilt, because the schedule
		// lookup uses the new date.
		getCalendar().add(Calendar.MONTH, -1);
		setDateRange(getDate());
		setSchedules(getCoverage().getCoalescedDailySchedulesForMonthOf(
				getDate(), getTimeZone()));
	}

	@Override
	public void setNextDate() {
		getCalendar().add(Calendar.MONTH, 1);
		setDateRange(getDate());
		setSchedules(getCoverage().getCoalescedDailySchedulesForMonthOf(
				getDate(), getTimeZone()));
	}
	
	
	
	public void setPreviousWeek() {
		// A week step can cross into another month, and then the whole schedules list switches to
		// that month.
		getCalendar().add(Calendar.DAY_OF_MONTH, -DAYS_IN_THE_WEEK);
		setDateRange(getDate());
		setSchedules(getCoverage().getCoalescedDailySchedulesForMonthOf(
				getDate(), getTimeZone()));
	}

	public void setNextWeek() {
		getCalendar().add(Calendar.DAY_OF_MONTH, DAYS_IN_THE_WEEK);
		setDateRange(getDate());
		setSchedules(getCoverage().getCoalescedDailySchedulesForMonthOf(
				getDate(), getTimeZone()));
	}

	protected DailySchedulesView getDailySchedulesView() {
		// Placeholder cell used to pad before day 1 and after the last day; callers detect it
		// through isGap.
		return new DailySchedulesView(getCoverage());
	}

	protected DailySchedulesView getDailySchedulesView(Date date,
			Set<CoverageTimeframe> schedules) {
		return new DailySchedulesView(date, schedules, getOrgTimeZone(), getCoverage());
	}

	public List<DailySchedulesView> getCalendarWeek(int weekOfMonth) {
		// Cloned so that walking the days never moves startDate itself.
		Calendar cal = (Calendar) startDate.clone();
		return getCalendarWeek(cal, weekOfMonth);
	}

	public List<DailySchedulesView> getCalendarWeek(Calendar cal, int weekOfMonth) {
		// Any weekOfMonth of 1 or less, including 0 and negatives, yields the first row.
		if (weekOfMonth < 2) {
			return getFirstWeek(cal);
		}
		
		// 0-based!
		int startingIndex = numberOfDaysInFirstWeek() + (DAYS_IN_THE_WEEK * (weekOfMonth - 2));
		// Check if we are beyond the number of days in the month
		if (startingIndex >= getSchedules().size()) {
			// Null rather than an empty list signals that the month has no such row;
			// getWeeklySchedulesForMonth relies on this for rows 5 and 6.
			return null;
		}
		
		int endingIndex = startingIndex + DAYS_IN_THE_WEEK;
		cal.set(Calendar.DAY_OF_MONTH, startingIndex + 1);

		List<DailySchedulesView> week = new ArrayList<DailySchedulesView>(DAYS_IN_THE_WEEK);
		List<Set<CoverageTimeframe>> schedules = getSchedules();
		for (int i = startingIndex; i < endingIndex; i++) {
			// Indices past the last day become padding, e.g. in a 31-day month with week 5 at
			// index 25 the row holds days 26 to 31 and one padding cell.
			if (i < schedules.size()) {
				week.add(getDailySchedulesView(cal.getTime(), schedules.get(i)));
				// Not advancing past the last day keeps the shared calendar inside the month, so
				// the next call's set(DAY_OF_MONTH) still lands in this month.
				if (i < schedules.size() - 1) {
					cal.add(Calendar.DAY_OF_MONTH, 1);
				}
			} else {
				week.add(getDailySchedulesView());
			}
		}

		return week;
	}
	
	private List<DailySchedulesView> getFirstWeek(Calendar cal) { 
		List<DailySchedulesView> week = new ArrayList<DailySchedulesView>(DAYS_IN_THE_WEEK);
		// The padding count decides how many real days fit, so the row is exactly seven cells;
		// schedules must hold at least 7 - gaps entries.
		int gaps = numberOfGapsInFirstWeek();
		for (int i = 0; i < gaps; i++) {
			week.add(getDailySchedulesView());
		}
		// 0-based!
		int startingIndex = 0;
		int endingIndex = DAYS_IN_THE_WEEK - gaps;
		cal.set(Calendar.DAY_OF_MONTH, startingIndex + 1);
		
		List<Set<CoverageTimeframe>> schedules = getSchedules();
		for (int i = startingIndex; i < endingIndex; i++) {
			week.add(getDailySchedulesView(cal.getTime(), schedules.get(i)));
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		return week;
	}
	
	public List<List<DailySchedulesView>> getWeeklySchedulesForMonth() {
		List<List<DailySchedulesView>> weeksForMonth = new ArrayList<List<DailySchedulesView>>(6);
		// One calendar is passed to every row, and each row re-sets DAY_OF_MONTH, so only its
		// month carries over between calls.
		Calendar cal = (Calendar) startDate.clone();
		
		// Rows 1 to 4 are always added; a 28-day month that starts on the first day of week fills
		// exactly four rows, because week 5 would start at index 28.
		weeksForMonth.add(getCalendarWeek(cal, 1));
		weeksForMonth.add(getCalendarWeek(cal, 2));
		weeksForMonth.add(getCalendarWeek(cal, 3));
		weeksForMonth.add(getCalendarWeek(cal, 4));
		List<DailySchedulesView> fifth = getCalendarWeek(cal, 5);
		if (fifth != null) {
			weeksForMonth.add(fifth);
		}
		List<DailySchedulesView> sixth = getCalendarWeek(cal, 6);
		if (sixth != null) {
			weeksForMonth.add(sixth);
		}
		
		return weeksForMonth;
	}
	
	public List<DailySchedulesView> getDailySchedulesForMonth() {
		// Yields the same cells as the rows laid end to end: leading padding, one view per
		// schedules entry, then trailing padding up to a multiple of seven.
		List<DailySchedulesView> week = new ArrayList<DailySchedulesView>(35);
		
		int firstWeekGaps = numberOfGapsInFirstWeek();
		for (int i = 0; i < firstWeekGaps; i++) {
			week.add(getDailySchedulesView());
		}

		Calendar cal = (Calendar) startDate.clone();
		cal.set(Calendar.DAY_OF_MONTH, 1);
		for (Set<CoverageTimeframe> schedule : getSchedules()) {
			week.add(getDailySchedulesView(cal.getTime(), schedule));
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		
		// E.g. 31 days with 3 leading gaps gives 35 - 31 - 3 = 1 cell to finish a fifth row, and
		// the sixth count of 8 is skipped; with 5 leading gaps the fifth count is -1, so its loop
		// adds nothing, and the sixth count of 6 fills 42 cells.
		int fifthWeekGaps = numberOfGapsInFifthWeek();
		// A count of seven or more would be a wholly empty row, so it is not emitted; the two
		// counts differ by seven, so at most one of the blocks adds cells.
		if (fifthWeekGaps < DAYS_IN_THE_WEEK) {
			for (int i = 0; i < fifthWeekGaps; i++) {
				week.add(getDailySchedulesView());
			}
		}
		
		int sixthWeekGaps = numberOfGapsInSixthWeek();
		if (sixthWeekGaps < DAYS_IN_THE_WEEK) {
			for (int i = 0; i < sixthWeekGaps; i++) {
				week.add(getDailySchedulesView());
			}
		}
		
		return week;
	}
	
	private int numberOfGapsInFirstWeek() {
		// Counts cells before day 1 relative to the calendar's first day of week: with Sunday (1)
		// first and day 1 on a Wednesday (4) that is 3; with Monday (2) first and day 1 on a
		// Sunday (1) it is -1, wrapped to 6.
		int dow = startDate.get(Calendar.DAY_OF_WEEK);
		int gaps = dow - startDate.getFirstDayOfWeek();
		
		if (gaps < 0) {
			gaps += DAYS_IN_THE_WEEK;
		}
		
		return gaps;
	}
	
	private final int numberOfDaysInFirstWeek() {
		return DAYS_IN_THE_WEEK - numberOfGapsInFirstWeek();
	}
	
	private final int numberOfGapsInFifthWeek() {
		int totalDays = 35;
		// The result can be negative or seven or more; getDailySchedulesForMonth only pads for
		// values from 0 to 6.
		return totalDays - getSchedules().size() - numberOfGapsInFirstWeek();
	}
	
	private final int numberOfGapsInSixthWeek() {
		int totalDays = 42;
		return totalDays - getSchedules().size() - numberOfGapsInFirstWeek();
	}

	/**
	 * Sets the dayOfMonthToDisplay if none has already been set by calling
	 * {@code {@link #setDayOfMonthToDisplay(Integer)}} and the currently viewed
	 * month is the same month as today's month.
	 * @return Returns the dayOfMonthToDisplay.
	 */
	public Integer getDayOfMonthToDisplay() {
		// The default of today is written into the field, so it persists across later month
		// navigation until clearDayOfMonthToDisplay is called.
		if (dayOfMonthToDisplay == null) {
			Calendar cal = Calendar.getInstance();
			if (cal.get(Calendar.MONTH) == ((Calendar) startDate.clone()).get(Calendar.MONTH)
					&&
					cal.get(Calendar.YEAR) == ((Calendar) startDate.clone()).get(Calendar.YEAR)) {
				setDayOfMonthToDisplay(cal.get(Calendar.DAY_OF_MONTH));
			}
		}
		return dayOfMonthToDisplay;
	}

	/**
	 * @param dayOfMonthToDisplay The dayOfMonthToDisplay to set.
	 */
	public void setDayOfMonthToDisplay(Integer dayOfMonthToDisplay) {
		this.dayOfMonthToDisplay = dayOfMonthToDisplay;
	}

	/**
	 * Clears the dayOfMonthToDisplay preference and isn't changed back until
	 * {@code {@link #setDayOfMonthToDisplay(Integer)}} has been called.
	 * {@code {@link #getDayOfMonthToDisplay()}} on the other hand sets the
	 * dayOfMonthToDisplay if this method hasn't been called and today's month
	 * is currently being viewed.
	 */
	public void clearDayOfMonthToDisplay() {
		this.dayOfMonthToDisplay = null;
	}

	public DailySchedulesView getDailySchedulesForDayToDisplay() {
		Integer day = getDayOfMonthToDisplay();
		if (day != null) {
			Calendar cal = (Calendar) startDate.clone();
			cal.set(Calendar.DAY_OF_MONTH, day);
			// The day is 1-based while schedules is 0-based, hence day - 1.
			return getDailySchedulesView(cal.getTime(),
					getSchedules().get(day - 1));
		}
		return null;
	}

	/**
	 * This method builds on {@link SimpleDateFormat} so if this class's
	 * behavior isn't obvious from context, please read up on its documentation
	 * before altering this class.
	 * @return The formatted date for the day to display or null if there is
	 *         none.
	 */
	public String formattedDateForDayToDisplay() {
		Integer day = getDayOfMonthToDisplay();
		if (day != null) {
			Calendar cal = (Calendar) startDate.clone();
			cal.set(Calendar.DAY_OF_MONTH, day);
			SimpleDateFormat formatter = null;
			if (getLocale() == null) {
				formatter = new SimpleDateFormat("EEEE MMMM d yyyy");
			} else {
				formatter = new SimpleDateFormat("EEEE MMMM d yyyy",
						getLocale());
			}
			// Matching the formatter's zone to the calendar's keeps the printed weekday and day as
			// set on cal, instead of shifting them into the JVM default zone.
			formatter.setTimeZone(cal.getTimeZone());
			return formatter.format(cal.getTime());
		}
		return null;
	}
	
	/**
	 * Check if the current week has coverage
	 * @param week: the week of the month (0 index)
	 * @return true, if current week has coverage
	 */
	public boolean hasWeeklyScheduleHasCoverage(int week){
		// week is a 0-based index into the rows of getWeeklySchedulesForMonth, which is rebuilt on
		// each call; padding cells are skipped.
		for (DailySchedulesView day : getWeeklySchedulesForMonth().get(week)) {
			if (!day.isGap()) {
				if(day.hasFullCoverage() || day.hasPartialCoverage()) {
					return true;
				}
			}
		}
		return false;
	}
	
	public List<WeeklyCalendarMapURIView> getWeeklyURIMaps(){
		// dayOfMonth advances only on real days, so each image number matches its calendar day
		// whatever the leading padding.
		int dayOfMonth = 1;
		int week = 1;
		
		List<WeeklyCalendarMapURIView> weeklyURIMap= new ArrayList<WeeklyCalendarMapURIView>();
		for (List<DailySchedulesView> weeklySchedule : getWeeklySchedulesForMonth()) {
			List<String> weekURIMap = new ArrayList<String>();
			for (DailySchedulesView dailySchedule : weeklySchedule){
				if(dailySchedule.isGap()){
					weekURIMap.add("/static/images/monthly_schedule/empty_monthly_calendar_day.jpg");
				} else {				
					String coverageImage = "no_coverage";
					// Full coverage wins over partial; a day with none of the three flags true
					// still gets no_coverage.
					if (dailySchedule.hasFullCoverage()) {
						coverageImage = "full_coverage";
					} else if (dailySchedule.hasPartialCoverage()) {
						coverageImage = "partial_coverage";
					} else if (dailySchedule.hasNoCoverage()) {
						coverageImage = "no_coverage";
					}
					weekURIMap.add("/static/images/monthly_schedule/"+coverageImage+"/"+MONTHLY_CALENDAR_DAY_URI_PREFIX+dayOfMonth+".jpg");
					dayOfMonth++;
				}
			}	
			// Each row's list ends with an extra button image after its seven day cells, numbered
			// from 1.
			weekURIMap.add("/static/images/monthly_schedule/weeks/weekly_button_"+week+".jpg");
			
			weeklyURIMap.add(new WeeklyCalendarMapURIView(weekURIMap));
			week++;
		}
		
		
		return weeklyURIMap;
	}

	public void updateDOMWithImageURI(String imageURI) {
		// Splitting a path such as
		// /static/images/monthly_schedule/full_coverage/monthly_calendar_day_7.jpg on / gives 6
		// parts with a leading empty string, so inputs[5] is the file name; the empty-day image
		// path has only 5 parts and the weekly button is excluded by name, so neither changes the
		// selection.
		String[] inputs = imageURI.split("\\/");
		if (inputs.length == 6
				&& !StringUtility.isEmptyString(inputs[5])
				&& !inputs[5].startsWith("weekly_button_")) {
			// The prefix is 21 characters, so a 26-character name holds a one-digit day and any
			// other length is read as two digits; non-digits there make Integer.valueOf throw
			// NumberFormatException.
			if (inputs[5].length() == MONTHLY_CALENDAR_DAY_URI_PREFIX.length()+"X.jpg".length()) {
				// single digits
				setDayOfMonthToDisplay(Integer.valueOf(inputs[5].substring(
						MONTHLY_CALENDAR_DAY_URI_PREFIX.length(),
						MONTHLY_CALENDAR_DAY_URI_PREFIX.length()+1)));
			} else {
				// double digits
				setDayOfMonthToDisplay(Integer.valueOf(inputs[5].substring(
						MONTHLY_CALENDAR_DAY_URI_PREFIX.length(),
						MONTHLY_CALENDAR_DAY_URI_PREFIX.length()+2)));
			}
		}
	}
	
	public boolean checkIfSelected(int dayOfWeek, int weekOfMonth){
		if(getDayOfMonthToDisplay() != null){
			// This calendar uses the JVM default zone and locale, so WEEK_OF_MONTH and DAY_OF_WEEK
			// (Sunday = 1) follow that locale's week rules, and the caller's weekOfMonth and
			// dayOfWeek must use the same numbering.
			Calendar cal = Calendar.getInstance();
			cal.setTime(getDate());
			cal.set(Calendar.DAY_OF_MONTH, getDayOfMonthToDisplay());
			if(weekOfMonth == cal.get(Calendar.WEEK_OF_MONTH) && 
					dayOfWeek == cal.get(Calendar.DAY_OF_WEEK)) {
				return true; 
			}
		} 
		return false;
	}

	public int getExcelRowNumber() {
		return excelRowNumber;
	}

	public void setExcelRowNumber(int excelRowNumber) {
		this.excelRowNumber = excelRowNumber;
	}
	
	/**
	 * The spreadsheet row counter starts at 4, moves down one row per call, and
	 * resetExcelRowNumber returns it to 4.
	 */
	public void incrementExcelRowNumber() {
		setExcelRowNumber(1 + getExcelRowNumber());
	}
	
	public void resetExcelRowNumber() {
		setExcelRowNumber(EXCEL_ROW_NUMBER); // We start on the 4th excel row
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/**
	 * <p>Determines whether or not the group associated with this view has
	 * valid coverage.</p>
	 *
	 * @return   true if the group exists and its coverage is valid, false otherwise.
	 */
	public boolean isGroupComplete() {
		// Can't check the completeness of a null group.
		if (getCoverage() == null) {
			return false;
		}

		return getCoverage().validCoverage();
	}
}
