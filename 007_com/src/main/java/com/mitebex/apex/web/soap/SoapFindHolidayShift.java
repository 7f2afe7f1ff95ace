/*
 * Converts a coverage timeframe into a holiday-shift record for SOAP, filling the inherited start,
 * duration and end fields from a HolidayScheduleView and attaching the owner site's holidays when
 * a site exists.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.web.view.time.HolidayScheduleView;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class SoapFindHolidayShift extends SoapHolidayShift {

	SoapActiveHolidays activeHolidays = null;

	public SoapFindHolidayShift(CoverageTimeframe timeframe) {
		HolidayScheduleView holidaySchedView = new HolidayScheduleView(
				timeframe);

		startDate = holidaySchedView.getStartDate();
		durationHours = holidaySchedView.getHourDuration();
		durationMinutes = holidaySchedView.getMinuteDuration();
		startTime = holidaySchedView.getStartTimeHour() + ":"
				+ holidaySchedView.getStartTimeMinute();

		// A missing end date sets noEndDate and leaves endDate untouched; otherwise the end date
		// is rendered as day/month/year in GMT.
		if (holidaySchedView.getEndDate() == null) {
			noEndDate = true;
		} else {
			noEndDate = false;
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
			formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			endDate = formatter.format(holidaySchedView.getEndDate());

		}
		Site site = timeframe.getOwner().getSite();
		// Without a site, activeHolidays stays null; the second constructor argument is always
		// passed as null here.
		if (site != null) {
			activeHolidays = new SoapActiveHolidays(
					site.getSiteHolidays(), null);
		}

	}

	public SoapActiveHolidays getActiveHolidays() {
		return activeHolidays;
	}

	public void setActiveHolidays(SoapActiveHolidays activeHolidays) {
		this.activeHolidays = activeHolidays;
	}

}
