/*
 * Holds a start date and an end date as unparsed text; this class neither parses them nor checks
 * that the start comes before the end.
 */
package com.mitebex.apex.web.soap;

/**
 * Search parameters of FindPersonNotifications: the period (dates as text).
 */
public class FindPersonNotificationsSearchParameters {
	String startDate;
	String endDate;

	public FindPersonNotificationsSearchParameters() {
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
}
