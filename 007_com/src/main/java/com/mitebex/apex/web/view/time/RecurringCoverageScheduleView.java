package com.mitebex.apex.web.view.time;

import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.RepeatingPattern;

/**
 * View object that exchanges recurring coverage schedule values between the
 * UI and the object model of the schedule.
 */
public class RecurringCoverageScheduleView extends RecurringScheduleView {

	private CoverageTimeframe schedule;
	private int includeSiteHolidays;

	/**
	 * Leaves schedule and rule null; setSchedule and setRecurrenceRule must be called before the
	 * other methods.
	 */
	public RecurringCoverageScheduleView() {

	}

	/**
	 * Creates a new view for the given schedule and recurrence rule.
	 *
	 * @param schedule
	 *            CoverageTimeframe
	 * @param recurrenceRule
	 *            RepeatingPattern
	 */
	public RecurringCoverageScheduleView(CoverageTimeframe schedule, RepeatingPattern recurrenceRule) {
		// Order matters: setSchedule sets the time zone that setRecurrenceRule uses when it
		// formats the rule's start into form strings.
		this.setSchedule(schedule);
		this.setRecurrenceRule(recurrenceRule);

		// The form holds the flag as 1 or 0.
		if (schedule.getRules().isIncludeSiteHolidays()) {
			this.setIncludeSiteHolidays(1);
		} else {
			this.setIncludeSiteHolidays(0);
		}
	}

	public CoverageTimeframe getSchedule() {
		return this.schedule;
	}

	public void setSchedule(CoverageTimeframe schedule) {
		this.schedule = schedule;
		this.setTimeZone(schedule.getTimeZone().getTimeZone());
	}

	/**
	 * @return the name
	 */
	public String getName() {

		return (this.getSchedule().getName());
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		// The name goes to both the rule description and the schedule; getName reads it back from
		// the schedule.
		super.setName(name);

		this.getSchedule().setName(name);

	}

	/**
	 * Builds the repeating pattern and updates the schedule rules.
	 *
	 * @return the recurrence rule
	 */
	public RepeatingPattern buildRecurrenceRule() {
		// The base build runs first so the rule is complete before the schedule's one-time
		// exclusions are cleared.
		super.buildRecurrenceRule();

		// This clears out the existing one-time exclusions
		this.getSchedule().clearOneTimeExclusions();

		// Without a site, the stored flag is left unchanged.
		if (this.getSchedule().getOwner().getSite() != null) {
			// include site holidays
			if (this.getIncludeSiteHolidays() == 1) {
				this.getSchedule().getRules().setIncludeSiteHolidays(true);
			} else {
				this.getSchedule().getRules().setIncludeSiteHolidays(false);
			}
		}

		return (this.getRecurrenceRule());
	}

	// Getters and setters for include site holidays
	public int getIncludeSiteHolidays() {
		return includeSiteHolidays;
	}

	/**
	 *
	 * @param includeSiteHolidays
	 *            0 if no, 1 if yes
	 */
	public void setIncludeSiteHolidays(int includeSiteHolidays) {
		this.includeSiteHolidays = includeSiteHolidays;
	}
}
