/*
 * Keeps the seven weekday flags as text, so a request can leave a day blank. invalid() reports
 * whether any day holds something other than a recognizable boolean.
 */
package com.mitebex.apex.web.soap;

/**
 * The days of a week as text flags ("true"/"false"), as subscriptions pass them.
 */
public class SoapStringDayList {
	String sunday;
	String monday;
	String tuesday;
	String wednesday;
	String thursday;
	String friday;
	String saturday;

	public SoapStringDayList() {
	}

	/**
	 * The arguments run Sunday to Saturday, matching the field order here; SoapDeviceTimeframe
	 * instead lists its days from Monday.
	 */
	public SoapStringDayList(String sunday, String monday, String tuesday, String wednesday, String thursday, String friday, String saturday) {
		this.sunday = sunday;
		this.monday = monday;
		this.tuesday = tuesday;
		this.wednesday = wednesday;
		this.thursday = thursday;
		this.friday = friday;
		this.saturday = saturday;
	}

	public String getSunday() {
		return sunday;
	}

	public void setSunday(String sunday) {
		this.sunday = sunday;
	}

	public String getMonday() {
		return monday;
	}

	public void setMonday(String monday) {
		this.monday = monday;
	}

	public String getTuesday() {
		return tuesday;
	}

	public void setTuesday(String tuesday) {
		this.tuesday = tuesday;
	}

	public String getWednesday() {
		return wednesday;
	}

	public void setWednesday(String wednesday) {
		this.wednesday = wednesday;
	}

	public String getThursday() {
		return thursday;
	}

	public void setThursday(String thursday) {
		this.thursday = thursday;
	}

	public String getFriday() {
		return friday;
	}

	public void setFriday(String friday) {
		this.friday = friday;
	}

	public String getSaturday() {
		return saturday;
	}

	public void setSaturday(String saturday) {
		this.saturday = saturday;
	}

	/**
	 * True when a day holds something other than "true" or "false" (in any case); an empty or
	 * missing day counts as not set.
	 */
	public boolean invalid() {
		// Checks the days from Sunday to Saturday and stops at the first bad one. For example,
		// monday set to "yes" returns true, while all days null returns false.
		for (String day : new String[] { sunday, monday, tuesday, wednesday, thursday, friday, saturday }) {
			// equalsIgnoreCase accepts "TRUE" or "False", and the length test lets an empty day
			// pass as unset.
			if (day != null && day.length() > 0 && !"true".equalsIgnoreCase(day) && !"false".equalsIgnoreCase(day)) {
				return true;
			}
		}
		return false;
	}
}
