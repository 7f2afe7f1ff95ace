package com.mitebex.apex.web.soap;

/**
 * <p>SOAP object for team list return data.</p>
 */
public class SoapTeamList {

	/**
	 * Null until set, unlike SoapSupervisorList, which starts empty.
	 */
	SoapFindTeam[] team;

	public SoapFindTeam[] getTeam() {
		return team;
	}

	public void setTeam(SoapFindTeam[] team) {
		this.team = team;
	}
}
