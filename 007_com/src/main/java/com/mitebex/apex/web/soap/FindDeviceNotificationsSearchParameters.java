/*
 * Holds three text filters, a start date, an end date and a state, kept exactly as the caller
 * sends them. No date is parsed and no state value is checked here, and each stays null until set.
 */
package com.mitebex.apex.web.soap;

/**
 * Search parameters of FindDeviceNotifications: the period (dates as text) and the delivery
 * states to match.
 */
public class FindDeviceNotificationsSearchParameters {
	String startDate;
	String endDate;
	String state;

	public FindDeviceNotificationsSearchParameters() {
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

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
}
