/*
 * Bundles five separate recipient lists (users, teams, dynamic teams, devices and groups) into one
 * bean, each read and replaced through its own getter and setter pair. The fields are
 * package-private, so code in the same package can reach them without the accessors. Nothing ties
 * the lists together: each setter replaces only its own reference, and no list is checked or
 * copied.
 */
package com.mitebex.apex.web.soap418;

import com.mitebex.apex.web.soap.SoapDetailedDynamicTeamList;
import com.mitebex.apex.web.soap.SoapDetailedGroupList;
import com.mitebex.apex.web.soap.SoapDetailedUserList;
import com.mitebex.apex.web.soap416.SoapDetailedDeviceList;

/**
 * Holder for the detailed recipients of a who-is-on-duty result. Each list stays null until set.
 * FindWhoIsOnDutyReturn sets all five, using empty arrays when a category has no entries.
 */
public class SoapDetailedRecipientList {
	SoapDetailedUserList users;
	/**
	 * The team list type comes from this package, while the other four list types come from the
	 * earlier soap and soap416 packages.
	 */
	SoapDetailedTeamList teams;
	SoapDetailedDynamicTeamList dynamicTeams;
	SoapDetailedDeviceList devices;
	SoapDetailedGroupList groups;

	public SoapDetailedGroupList getGroups() {
		return groups;
	}

	public void setGroups(SoapDetailedGroupList groups) {
		this.groups = groups;
	}

	public SoapDetailedDeviceList getDevices() {
		return devices;
	}

	public void setDevices(SoapDetailedDeviceList devices) {
		this.devices = devices;
	}

	public SoapDetailedDynamicTeamList getDynamicTeams() {
		return dynamicTeams;
	}

	public void setDynamicTeams(SoapDetailedDynamicTeamList dynamicTeams) {
		this.dynamicTeams = dynamicTeams;
	}

	public SoapDetailedTeamList getTeams() {
		return teams;
	}

	public void setTeams(SoapDetailedTeamList teams) {
		this.teams = teams;
	}

	public SoapDetailedUserList getUsers() {
		return users;
	}

	public void setUsers(SoapDetailedUserList users) {
		this.users = users;
	}
}
