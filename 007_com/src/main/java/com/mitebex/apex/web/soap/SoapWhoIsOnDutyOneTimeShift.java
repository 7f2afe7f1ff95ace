/*
 * Copies a coverage timeframe's one-time schedule into the inherited SoapOneTimeShift fields
 * through a single OneTimeScheduleView.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.web.view.time.OneTimeScheduleView;

/**
 * The one-time shift of a coverage on duty in the requested range. Dates are yyyy/MM/dd and times HH:mm in the
 * coverage's time zone.
 */
public class SoapWhoIsOnDutyOneTimeShift extends SoapOneTimeShift {

	public SoapWhoIsOnDutyOneTimeShift(CoverageTimeframe timeframe) {
		OneTimeScheduleView view = new OneTimeScheduleView(timeframe);
		this.startDate = view.getStartDate();
		this.startTime = view.getStartTimeHour() + ":" + view.getStartTimeMinute();
		// A null duration from the view becomes 0, so the int fields are always set; a null hour
		// duration with 30 minutes gives 0 hours and 30 minutes.
		this.durationHours = view.getHourDuration() == null ? 0 : view.getHourDuration().intValue();
		this.durationMinutes = view.getMinuteDuration() == null ? 0 : view.getMinuteDuration().intValue();
	}
}
