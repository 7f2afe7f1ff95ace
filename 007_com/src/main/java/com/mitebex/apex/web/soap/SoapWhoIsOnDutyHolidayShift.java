/*
 * Copies a coverage timeframe's holiday schedule into the inherited SoapHolidayShift fields,
 * reading every value from one HolidayScheduleView built in the constructor.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.web.view.time.HolidayScheduleView;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * The holiday shift of a coverage on duty in the requested range. The end date is d/M/y (GMT);
 * without one, noEndDate is set.
 */
public class SoapWhoIsOnDutyHolidayShift extends SoapHolidayShift {

	public SoapWhoIsOnDutyHolidayShift(CoverageTimeframe timeframe) {
		HolidayScheduleView view = new HolidayScheduleView(timeframe);
		this.startDate = view.getStartDate();
		this.durationHours = view.getHourDuration();
		this.durationMinutes = view.getMinuteDuration();
		// Hour and minute are joined with a colon exactly as the view returns them.
		this.startTime = view.getStartTimeHour() + ":" + view.getStartTimeMinute();
		if (view.getEndDate() == null) {
		this.noEndDate = true;
		} else {
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
		// Formatting in GMT keeps the printed date from depending on the server's default time
		// zone.
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		this.endDate = formatter.format(view.getEndDate());
		}
	}
}
