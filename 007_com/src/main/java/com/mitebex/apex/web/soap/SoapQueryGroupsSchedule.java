/*
 * Represents one coverage schedule in a SOAP group reply: its name, its timeframe as converted by
 * SoapQueryGroupsTimeframe, and the name of its worker team.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.time.CoverageTimeframe;

public class SoapQueryGroupsSchedule {
	
	String name;
	String team = "";
	
	
	SoapQueryGroupsTimeframe timeframe;

	public SoapQueryGroupsSchedule(CoverageTimeframe coverageTimeframe) {
		this.name 		= coverageTimeframe.getName();
		this.timeframe 	= new SoapQueryGroupsTimeframe(coverageTimeframe);
		// team keeps its initial "" when the timeframe has no worker team; otherwise it takes the
		// worker team's sub-target name.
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

	public SoapQueryGroupsTimeframe getTimeframe() {
		return timeframe;
	}

	public void setTimeframe(SoapQueryGroupsTimeframe timeframe) {
		this.timeframe = timeframe;
	}
	
	public String getTeam() {
		return team;
	}
	
	public void setTeam(String team) {
		this.team = team;
	}
}
