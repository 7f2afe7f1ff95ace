package com.mitebex.apex.web.soap;

/**
 * Response holding users, teams, dynamic teams, devices and groups. Every part starts null and
 * stays null unless its setter is called.
 */
public class SoapDetailedRecipientList {
	SoapDetailedUserList users;
	SoapDetailedTeamList teams;
	SoapDetailedDynamicTeamList dynamicTeams;
	SoapDetailedDeviceList devices;
	SoapDetailedGroupList groups;

	/**
	 * Builds an empty response. Each part must be set through its setter, and unset parts remain
	 * null.
	 */
	public SoapDetailedRecipientList() {
	}

	/**
	 * @return the groups
	 */
	public SoapDetailedGroupList getGroups() {
		return groups;
	}

	/**
	 * @param groups the groups to set
	 */
	public void setGroups(SoapDetailedGroupList groups) {
		this.groups = groups;
	}

	/**
	 * @return the devices
	 */
	public SoapDetailedDeviceList getDevices() {
		return devices;
	}

	/**
	 * @param devices the devices to set
	 */
	public void setDevices(SoapDetailedDeviceList devices) {
		this.devices = devices;
	}

	/**
	 * @return the dynamicTeams
	 */
	public SoapDetailedDynamicTeamList getDynamicTeams() {
		return dynamicTeams;
	}

	/**
	 * @param dynamicTeams the dynamicTeams to set
	 */
	public void setDynamicTeams(SoapDetailedDynamicTeamList dynamicTeams) {
		this.dynamicTeams = dynamicTeams;
	}

	/**
	 * @return the teams
	 */
	public SoapDetailedTeamList getTeams() {
		return teams;
	}

	/**
	 * @param teams the teams to set
	 */
	public void setTeams(SoapDetailedTeamList teams) {
		this.teams = teams;
	}

	/**
	 * @return the users
	 */
	public SoapDetailedUserList getUsers() {
		return users;
	}

	/**
	 * @param users the users to set
	 */
	public void setUsers(SoapDetailedUserList users) {
		this.users = users;
	}

}
