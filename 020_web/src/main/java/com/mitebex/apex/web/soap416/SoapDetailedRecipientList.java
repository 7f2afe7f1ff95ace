package com.mitebex.apex.web.soap416;

import com.mitebex.apex.web.soap.SoapDetailedDynamicTeamList;
import com.mitebex.apex.web.soap.SoapDetailedGroupList;
import com.mitebex.apex.web.soap.SoapDetailedTeamList;
import com.mitebex.apex.web.soap.SoapDetailedUserList;

/**
 * A class to hold the detailed users, teams, dynamic teams, devices and groups of a group.
 */
public class SoapDetailedRecipientList {

    /**
     * Every field is null until set. FindWhoIsOnDutyReturn sets all five when recipient details
     * are requested, and otherwise leaves the whole list null. The fields are package-private, so
     * other classes in this package can also set them directly, bypassing the setters.
     */
    SoapDetailedUserList users;
    SoapDetailedTeamList teams;
    SoapDetailedDynamicTeamList dynamicTeams;
    SoapDetailedDeviceList devices;
    SoapDetailedGroupList groups;
	/**
     * @return Returns the groups.
     */
    public SoapDetailedGroupList getGroups() {
        return groups;
    }

    /**
     * @param groups
     *            The groups to set.
     */
    public void setGroups(SoapDetailedGroupList groups) {
        this.groups = groups;
    }

    /**
     * @return Returns the devices.
     */
    public SoapDetailedDeviceList getDevices() {
        return devices;
    }

    /**
     * @param devices
     *            The devices to set.
     */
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
