/*
 * Carries one repeating device timeframe across the SOAP boundary as plain fields. The empty
 * constructor plus setters serve binding, while the RepeatingPattern constructor copies every
 * value from the model in one pass. The start moment is flattened to text in GMT, so the string
 * does not depend on the server's default zone. Nothing links the seven day flags to each other or
 * to the duration, so any combination, including all false, is kept as given.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.time.RepeatingPattern;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * A device timeframe as found by FindDeviceTimeframe: its identifier and name, its start
 * (d/M/y h:m:s a, GMT), its duration, the weekdays it applies on and whether holidays are
 * excluded.
 */
public class SoapDeviceTimeframe {
	long identifier;
	String name;
	String startTime;
	int durationHours;
	int durationMinutes;
	boolean monday;
	boolean tuesday;
	boolean wednesday;
	boolean thursday;
	boolean friday;
	boolean saturday;
	boolean sunday;
	boolean excludeHolidays;

	public SoapDeviceTimeframe() {
	}

	/**
	 * Reads the id, description, initial duration, day flags and holiday flag straight from the
	 * rule. A null rule throws at the first call, before any field is set.
	 */
	public SoapDeviceTimeframe(RepeatingPattern rule) {
		this.identifier = rule.getId();
		this.name = rule.getDescription();
		// When the rule has no initial start date, startTime stays null instead of being
		// formatted.
		if (rule.getInitialStartDate() != null) {
		// A new formatter is built on every call because SimpleDateFormat keeps mutable state. The
		// pattern uses h, a 12-hour clock from 1 to 12 paired with the a marker, so 13:05:00
		// renders as 1:05:00 followed by the PM marker.
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
		// Fixing GMT makes the text the same on every server, and anyone parsing it back must also
		// assume GMT.
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		this.startTime = formatter.format(rule.getInitialStartDate());
		}
		this.durationHours = rule.getInitialDurationHours();
		this.durationMinutes = rule.getInitialDurationMinutes();
		this.monday = rule.isOnMonday();
		this.tuesday = rule.isOnTuesday();
		this.wednesday = rule.isOnWednesday();
		this.thursday = rule.isOnThursday();
		this.friday = rule.isOnFriday();
		this.saturday = rule.isOnSaturday();
		this.sunday = rule.isOnSunday();
		this.excludeHolidays = rule.isExcludeHolidays();
	}

	public long getIdentifier() {
		return identifier;
	}

	public void setIdentifier(long identifier) {
		this.identifier = identifier;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public int getDurationHours() {
		return durationHours;
	}

	public void setDurationHours(int durationHours) {
		this.durationHours = durationHours;
	}

	public int getDurationMinutes() {
		return durationMinutes;
	}

	public void setDurationMinutes(int durationMinutes) {
		this.durationMinutes = durationMinutes;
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

	public boolean isSunday() {
		return sunday;
	}

	public void setSunday(boolean sunday) {
		this.sunday = sunday;
	}

	public boolean isExcludeHolidays() {
		return excludeHolidays;
	}

	public void setExcludeHolidays(boolean excludeHolidays) {
		this.excludeHolidays = excludeHolidays;
	}
}
