package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.time.Group;

/**
 * Group view with its coverages, owned teams, supervisors and observers. Most string fields start
 * as "" so unset values are sent empty.
 */
public class SoapDetailedGroup {
	boolean active;
	boolean observedByAll;
	String description = "";
	String name = "";
	String timezone = "";
	String site = "";
	boolean externallyOwned;
	boolean useDefaultDevices;
	boolean allowDuplicates;
	SoapQueryGroupsSupervisorList supervisors;

	SoapQueryGroupsObserverList observers;
	SoapCoverageList coverages;
	/**
	 * Starts as an empty list object and is filled near the end of the constructor.
	 */
	SoapTeamNameList teams = new SoapTeamNameList();

	public SoapDetailedGroup(Group group) {
		active = group.isActive();
		allowDuplicates = group.isAllowedDuplicates();
		coverages = new SoapCoverageList(group);
		// Copied with no null check, unlike site, so this can replace the "" default with null.
		description = group.getDescription();
		name = group.getTargetName();
		// A group without a site keeps site as "".
		if (group.getSite() != null) {
			site = group.getSite().getName();
		}
		// Sends the name of the underlying time zone.
		timezone = group.getTimezone().getTimeZone().getName();
		// One entry per owned team, in the collection's iteration order. Each entry carries the
		// team's sub-target name.
		SoapTeamName[] teamNameList = new SoapTeamName[group.getOwnedTeams().size()];
		int i = 0;
		for (Team t : group.getOwnedTeams()) {
			teamNameList[i] = new SoapTeamName();
			teamNameList[i].setName(t.getSubTargetName());
			i++;
		}
		teams.setTeam(teamNameList);

		externallyOwned = group.isExternallyOwned();
		// Mirrors the group's emergency-device setting.
		useDefaultDevices = group.isUseEmergencyDevice();
		observedByAll = group.isAllRolesObserve();
		supervisors = new SoapQueryGroupsSupervisorList(group);
		// When all roles observe, an empty observer list is sent instead. Either way, observers is
		// never null after construction.
		if (!observedByAll) {
			observers = new SoapQueryGroupsObserverList(group);
		} else {
			observers = new SoapQueryGroupsObserverList(new SoapQueryGroupsObserver[] {});
		}

	}

	/**
	 * @return the active
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * @param active the active to set
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * @return the allowDuplicates
	 */
	public boolean isAllowDuplicates() {
		return allowDuplicates;
	}

	/**
	 * @param allowDuplicates the allowDuplicates to set
	 */
	public void setAllowDuplicates(boolean allowDuplicates) {
		this.allowDuplicates = allowDuplicates;
	}

	/**
	 * @param externallyOwned the externallyOwned to set
	 */
	public void setExternallyOwned(boolean externallyOwned) {
		this.externallyOwned = externallyOwned;
	}

	/**
	 * @return the coverages
	 */
	public SoapCoverageList getCoverages() {
		return coverages;
	}

	/**
	 * @param coverages the coverages to set
	 */
	public void setCoverages(SoapCoverageList coverages) {
		this.coverages = coverages;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the externallyOwned
	 */
	public boolean isExternallyOwned() {
		return externallyOwned;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the observedByAll
	 */
	public boolean isObservedByAll() {
		return observedByAll;
	}

	/**
	 * @param observedByAll the observedByAll to set
	 */
	public void setObservedByAll(boolean observedByAll) {
		this.observedByAll = observedByAll;
	}

	/**
	 * @return the observers
	 */
	public SoapQueryGroupsObserverList getObservers() {
		return observers;
	}

	/**
	 * @param observers the observers to set
	 */
	public void setObservers(SoapQueryGroupsObserverList observers) {
		this.observers = observers;
	}

	/**
	 * @return the site
	 */
	public String getSite() {
		return site;
	}

	/**
	 * @param site the site to set
	 */
	public void setSite(String site) {
		this.site = site;
	}

	/**
	 * @return the supervisors
	 */
	public SoapQueryGroupsSupervisorList getSupervisors() {
		return supervisors;
	}

	/**
	 * @param supervisors the supervisors to set
	 */
	public void setSupervisors(SoapQueryGroupsSupervisorList supervisors) {
		this.supervisors = supervisors;
	}

	/**
	 * @return the timezone
	 */
	public String getTimezone() {
		return timezone;
	}

	/**
	 * @param timezone the timezone to set
	 */
	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	/**
	 * @return the useDefaultDevices
	 */
	public boolean isUseDefaultDevices() {
		return useDefaultDevices;
	}

	/**
	 * @param useDefaultDevices the useDefaultDevices to set
	 */
	public void setUseDefaultDevices(boolean useDefaultDevices) {
		this.useDefaultDevices = useDefaultDevices;
	}

	/**
	 * @return the teams
	 */
	public SoapTeamNameList getTeams() {
		return teams;
	}

	/**
	 * @param teams the teams to set
	 */
	public void setTeams(SoapTeamNameList teams) {
		this.teams = teams;
	}

}
