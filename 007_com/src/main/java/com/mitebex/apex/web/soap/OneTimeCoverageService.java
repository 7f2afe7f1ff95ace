/*
 * Checks the one-time shift fields of a SOAP coverage request and copies the valid values into a
 * OneTimeScheduleView, from which the schedule is then built. It relies on the CoverageService
 * checks and date helpers, and it reads the request through coverage.getOneTimeShift().
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.web.view.time.OneTimeScheduleView;

import java.util.Calendar;

public class OneTimeCoverageService extends CoverageService {
	
	OneTimeScheduleView oneTimeSchedule;
	
	public OneTimeCoverageService(CoverageTimeframe schedule, SoapCoverageParameter coverage, OneTimeScheduleView oneTimeSchedule){
		this.schedule = schedule;
		this.coverage = coverage;
		this.oneTimeSchedule = oneTimeSchedule;
	}
	
	/**
	 * Has a side effect: when the hours and minutes pass the superclass check, they are also
	 * written to the view.
	 */
	public boolean isDurationValid(){
		int hour = coverage.getOneTimeShift().getDurationHours();
		int minute = coverage.getOneTimeShift().getDurationMinutes();
		if ( super.isDurationValid(hour, minute ) ){
			this.oneTimeSchedule.setHourDuration( hour );
			this.oneTimeSchedule.setMinuteDuration( minute );
			return true; 
		}
		return false;
	}
	
	public boolean isStartDateValid(){
		// The "d/M/y" pattern accepts one- or two-digit day and month values.
		if ( super.isDateValid( coverage.getOneTimeShift().getStartDate(), "d/M/y") ){
			return true;
		}
		return false;
	}
	
	public boolean isStartTimeValid(){
		if ( super.isTimeValid( coverage.getOneTimeShift().getStartTime() ) ){
			return true;
		}
		return false;
	}
	
	/**
	 * Writes nothing unless both the date and the time pass their checks, so the view keeps its
	 * earlier start values. Both fields are trimmed, joined with a space, and parsed as GMT with a
	 * 24-hour time.
	 */
	public void setStartDateTime() {
		if ( isStartDateValid() && 	isStartTimeValid() ){
				String dateTime = coverage.getOneTimeShift().getStartDate().trim() + " " + coverage.getOneTimeShift().getStartTime().trim();
				Calendar gmtDateTime = super.buildDate( dateTime, "GMT", "d/M/y HH:mm" );
				oneTimeSchedule.setStartDate( super.getDate( gmtDateTime ) );
				oneTimeSchedule.setStartTimeHour( super.getHour(gmtDateTime) );
				oneTimeSchedule.setStartTimeMinute( super.getMinute(gmtDateTime) );
	    }
	}
	
	/**
	 * Builds the schedule from the view's current state, so the setters above must run first for
	 * the request's values to take effect.
	 */
	public CoverageTimeframe getSchedule()
	{
		return this.oneTimeSchedule.buildOneTimeSchedule();
	}
	
}
