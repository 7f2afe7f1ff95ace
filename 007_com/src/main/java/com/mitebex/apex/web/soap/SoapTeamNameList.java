/*
 * Wraps an array of team names; null until set.
 */
package com.mitebex.apex.web.soap;

public class SoapTeamNameList {
	SoapTeamName[] team;

	public SoapTeamName[] getTeam() {
		return team;
	}

	public void setTeam(SoapTeamName[] team) {
		this.team = team;
	}
}
