/*
 * Holds a recurrence in text form, filled either by setters or from a RecurringScheduleView. The
 * view supplies the formatted start date, frequency and until date, while its underlying
 * RepeatingPattern supplies the interval and the count.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.web.view.time.RecurringScheduleView;

/**
 * The recurrence of a recurring shift: start date, frequency, interval and its end (an end
 * date, a number of occurrences, or no end date). Dates are d/M/y.
 */
public class SoapRecurrence {
	String startDate;
	String frequency;
	int interval;
	String endDate;
	String occurrences;
	boolean noEndDate;

	public SoapRecurrence() {
	}

	/**
	 * Read from the view of a recurring schedule: no end date, an end date (end type 1) or a
	 * number of occurrences (end type 2).
	 */
	public SoapRecurrence(RecurringScheduleView view) {
		// A view without a recurrence rule makes the interval read below throw.
		RepeatingPattern rule = view.getRecurrenceRule();
		this.startDate = view.getInitialStartDate();
		this.frequency = view.getFrequency();
		this.interval = rule.getInterval();
		// intValue throws when the view has no end type, so the view must always carry one.
		int endType = view.getRecurrenceEndType().intValue();
		// Any end type other than 0 leaves noEndDate false. Types outside 0 to 2 set neither
		// endDate nor occurrences, so all three end fields stay unset.
		this.noEndDate = (endType == 0);
		if (endType == 1) {
		this.endDate = view.getFormattedUntilDate();
		} else if (endType == 2 && rule.getCount() != null) {
		this.occurrences = rule.getCount().toString();
		}
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getFrequency() {
		return frequency;
	}

	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getOccurrences() {
		return occurrences;
	}

	public void setOccurrences(String occurrences) {
		this.occurrences = occurrences;
	}

	public boolean isNoEndDate() {
		return noEndDate;
	}

	public void setNoEndDate(boolean noEndDate) {
		this.noEndDate = noEndDate;
	}
}
