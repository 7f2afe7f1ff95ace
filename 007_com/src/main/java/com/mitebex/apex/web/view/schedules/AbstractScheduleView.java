/*
 * Holds the state shared by the schedule views: a Calendar for the date shown, start and end
 * calendars for the covered range, and a company time zone. Subclasses compute the range in
 * setDateRange and step it in setPreviousDate and setNextDate. The base class calls setDateRange
 * from every constructor, from setDate and from setOrgTimeZone. Once a zone is set, it goes into
 * the date calendar, both range calendars and the shared formatter, so ranges and titles are
 * computed in that zone.
 */
package com.mitebex.apex.web.view.schedules;

import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.time.DateRangeNormalizer;
import com.mitebex.apex.model.time.DateRangeNormalizerImpl;
import com.mitebex.apex.model.time.Group;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Base of the schedule views of a coverage (group): the date shown, the coverage, the time zone
 * the schedule is shown in, and the date range the view covers (a week, a month, ...), which
 * each view sets in {@link #setDateRange(Date)} from the date shown. The range is set again
 * whenever the date or the time zone changes.
 */
public abstract class AbstractScheduleView {

	/**
	 * Start (inclusive) and end (exclusive) of the range the view covers.
	 */
	protected Calendar startDate = Calendar.getInstance();
	protected Calendar endDate = Calendar.getInstance();
	/**
	 * getFormattedScheduleDate applies its own pattern on every call, so a different pattern left
	 * on this shared formatter does not change the title.
	 */
	protected final SimpleDateFormat formatter = new SimpleDateFormat();
	protected final DateRangeNormalizer normalizer = DateRangeNormalizerImpl.getInstance();

	private Calendar calendar;
	private Group coverage;
	private OrgTimeZone orgTimeZone;

	public AbstractScheduleView() {
		// Starts at the current moment in the JVM default zone.
		this(Calendar.getInstance());
	}

	public AbstractScheduleView(Calendar date) {
		this.calendar = date;
		// With no zone set, the range is computed in the calendar's own zone. Overrides of
		// setDateRange run here before the subclass's field initializers, so they may rely only on
		// the fields of this class.
		setDateRange(getDate());
	}

	public AbstractScheduleView(Calendar date, OrgTimeZone tz) {
		this.calendar = date;
		// setOrgTimeZone also computes the range, so no separate setDateRange call follows.
		setOrgTimeZone(tz);
	}

	public AbstractScheduleView(Calendar date, Group coverage) {
		this.calendar = date;
		this.coverage = coverage;
		setDateRange(getDate());
	}

	public AbstractScheduleView(Calendar date, Group coverage, OrgTimeZone tz) {
		this.calendar = date;
		this.coverage = coverage;
		setOrgTimeZone(tz);
	}

	/**
	 * Sets startDate and endDate to the range of the view that holds the given date.
	 */
	protected abstract void setDateRange(Date date);

	/**
	 * The date shown, formatted for the view's title, for example "March 15, 2010".
	 */
	public String getFormattedScheduleDate() {
		formatter.applyPattern("MMMMM d, yyyy");
		return formatter.format(getDate());
	}

	/**
	 * Moves the view one range back.
	 */
	public abstract void setPreviousDate();

	/**
	 * Moves the view one range forward.
	 */
	public abstract void setNextDate();

	public Calendar getCalendar() {
		return calendar;
	}

	public Date getDate() {
		return calendar.getTime();
	}

	public void setDate(Calendar date) {
		this.calendar = date;
		// The given Calendar is kept rather than copied, and its zone is changed, so the caller's
		// object changes as well.
		if (getTimeZone() != null) {
			calendar.setTimeZone(getTimeZone());
		}
		setDateRange(getDate());
	}

	public Date getStartDate() {
		return startDate.getTime();
	}

	public Date getEndDate() {
		return endDate.getTime();
	}

	public Group getCoverage() {
		return coverage;
	}

	public void setCoverage(Group coverage) {
		this.coverage = coverage;
	}

	public OrgTimeZone getOrgTimeZone() {
		return orgTimeZone;
	}

	/**
	 * Shows the schedule in the given zone: the calendar, the range and the formatter follow it.
	 * A null zone keeps the current ones.
	 */
	public void setOrgTimeZone(OrgTimeZone orgTimeZone) {
		this.orgTimeZone = orgTimeZone;
		TimeZone tz = getTimeZone();
		if (tz != null) {
			calendar.setTimeZone(tz);
			startDate.setTimeZone(tz);
			endDate.setTimeZone(tz);
			formatter.setTimeZone(tz);
		}
		// Runs even for a null zone, recomputing the range in the zones already in place.
		setDateRange(getDate());
	}

	/**
	 * The zone the schedule is shown in, or null when none is set.
	 */
	public com.mitebex.apex.model.location.TimeZone getTimeZone() {
		return orgTimeZone == null ? null : orgTimeZone.getTimeZone();
	}

	/**
	 * The time zone of the coverage's company with the given id, or null.
	 */
	public OrgTimeZone getTimeZone(long orgTimeZoneId) {
		// Looks the id up in the coverage's company, so it returns null whenever no coverage is
		// set.
		return coverage == null ? null : coverage.getOrganization().getOrgTimeZone(orgTimeZoneId);
	}
}
