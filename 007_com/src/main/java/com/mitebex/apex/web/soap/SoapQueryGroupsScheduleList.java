/*
 * Turns a group's coverage timeframes into an array of SOAP schedules, one per timeframe.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.Group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public class SoapQueryGroupsScheduleList {
	
	SoapQueryGroupsSchedule[] coverage;
	
	public SoapQueryGroupsScheduleList() { }
	
	public SoapQueryGroupsScheduleList(Group group) {
		Set<CoverageTimeframe> schedules = group.getSchedules();
		Collection<SoapQueryGroupsSchedule> scheduleList = new ArrayList<SoapQueryGroupsSchedule>();
		// The order follows the iteration order of the Set the group returns, which depends on
		// that Set's implementation.
		for(CoverageTimeframe timeframe : schedules) {
			scheduleList.add(new SoapQueryGroupsSchedule(timeframe));
		}
		// Because the array is sized exactly, toArray fills it in place. An empty set gives a
		// zero-length array, not null.
		coverage = new SoapQueryGroupsSchedule[scheduleList.size()];
		scheduleList.toArray(coverage);
	}

	public SoapQueryGroupsSchedule[] getCoverage() {
		return coverage;
	}

	public void setCoverage(SoapQueryGroupsSchedule[] schedule) {
		this.coverage = schedule;
	}
}
