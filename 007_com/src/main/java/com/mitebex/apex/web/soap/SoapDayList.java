/*
 * Holds seven weekday flags, all false until set, filled either through the seven-argument
 * constructor or through one setter per day.
 */
package com.mitebex.apex.web.soap;

/**
 * The days of a week a shift recurs on.
 */
public class SoapDayList {
	/**
	 * Declared Sunday first, matching the constructor order, whereas DeviceTimeframeParameter
	 * lists Monday first.
	 */
	boolean sunday;
	boolean monday;
	boolean tuesday;
	boolean wednesday;
	boolean thursday;
	boolean friday;
	boolean saturday;

	/**
	 * Leaves every flag false, so the list names no day until a setter runs.
	 */
	public SoapDayList() {
	}

	/**
	 * The flags are given Sunday first through Saturday.
	 */
	public SoapDayList(boolean sunday, boolean monday, boolean tuesday, boolean wednesday, boolean thursday, boolean friday, boolean saturday) {
		// Arguments are positional, so swapping two flags at a call site still compiles: passing
		// Monday's value first, for example, marks Sunday instead.
		this.sunday = sunday;
		this.monday = monday;
		this.tuesday = tuesday;
		this.wednesday = wednesday;
		this.thursday = thursday;
		this.friday = friday;
		this.saturday = saturday;
	}

	public boolean isSunday() {
		return sunday;
	}

	public void setSunday(boolean sunday) {
		this.sunday = sunday;
	}

	public boolean isMonday() {
		return monday;
	}

	public void setMonday(boolean monday) {
		this.monday = monday;
	}

	public boolean isTuesday() {
		return tuesday;
	}

	public void setTuesday(boolean tuesday) {
		this.tuesday = tuesday;
	}

	public boolean isWednesday() {
		return wednesday;
	}

	public void setWednesday(boolean wednesday) {
		this.wednesday = wednesday;
	}

	public boolean isThursday() {
		return thursday;
	}

	public void setThursday(boolean thursday) {
		this.thursday = thursday;
	}

	public boolean isFriday() {
		return friday;
	}

	public void setFriday(boolean friday) {
		this.friday = friday;
	}

	public boolean isSaturday() {
		return saturday;
	}

	public void setSaturday(boolean saturday) {
		this.saturday = saturday;
	}
}
