/*
 * Holds an array of detailed teams. The constructor and setter keep the caller's array itself
 * rather than a copy.
 */
package com.mitebex.apex.web.soap;

public class SoapDetailedTeamList {

	SoapDetailedTeam[] team;

	public SoapDetailedTeamList() {

	}

	public SoapDetailedTeamList(SoapDetailedTeam[] team) {
		this.team = team;
	}

	public SoapDetailedTeam[] getTeam() {
		return this.team;
	}

	public void setTeam(SoapDetailedTeam[] team) {
		this.team = team;
	}
}
