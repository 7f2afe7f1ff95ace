/*
 * Wraps an array of detailed dynamic teams as one object. The constructor and setter keep the
 * caller's array itself rather than a copy.
 */
package com.mitebex.apex.web.soap;

public class SoapDetailedDynamicTeamList {
	SoapDetailedDynamicTeam[] dynamicTeam;

	public SoapDetailedDynamicTeamList() {

	}

	public SoapDetailedDynamicTeamList(SoapDetailedDynamicTeam[] team) {
		this.dynamicTeam = team;
	}

	public SoapDetailedDynamicTeam[] getDynamicTeam() {
		return this.dynamicTeam;
	}

	public void setDynamicTeam(SoapDetailedDynamicTeam[] team) {
		this.dynamicTeam = team;
	}
}
