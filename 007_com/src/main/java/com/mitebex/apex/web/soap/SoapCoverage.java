/*
 * Builds a reply view of a coverage timeframe: its name, a SoapQueryGroupsTimeframe built from the
 * same object, and the worker team's sub-target name when a team is set. A null timeframe throws
 * NullPointerException at the first getter.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.time.CoverageTimeframe;

/**
 * One coverage (schedule) of a group: its name, the team that works it ("" for none) and
 * its timeframe.
 */
public class SoapCoverage {
	String name;
	/**
	 * Starts as an empty string, so when the timeframe has no worker team the reply carries empty
	 * text rather than null.
	 */
	String team = "";
	SoapQueryGroupsTimeframe timeframe;

	public SoapCoverage() {
	}

	public SoapCoverage(CoverageTimeframe coverageTimeframe) {
		this.name = coverageTimeframe.getName();
		this.timeframe = new SoapQueryGroupsTimeframe(coverageTimeframe);
		if (coverageTimeframe.getWorkerTeam() != null) {
		this.team = coverageTimeframe.getWorkerTeam().getSubTargetName();
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTeam() {
		return team;
	}

	public void setTeam(String team) {
		this.team = team;
	}

	public SoapQueryGroupsTimeframe getTimeframe() {
		return timeframe;
	}

	public void setTimeframe(SoapQueryGroupsTimeframe timeframe) {
		this.timeframe = timeframe;
	}
}
