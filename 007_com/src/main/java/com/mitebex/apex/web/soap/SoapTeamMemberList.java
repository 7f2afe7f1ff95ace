/*
 * Wraps a team member array that stays null until set.
 */
package com.mitebex.apex.web.soap;

public class SoapTeamMemberList {
	SoapTeamMember[] member;

	public SoapTeamMember[] getMember() {
		return member;
	}

	public void setMember(SoapTeamMember[] member) {
		this.member = member;
	}
}
