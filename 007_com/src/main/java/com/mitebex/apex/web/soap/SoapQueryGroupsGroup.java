/*
 * Describes one group for a SOAP group query: boolean flags, text attributes, and nested lists of
 * supervisors, observers, coverages and teams. It is a plain bean; nothing is computed, and each
 * getter returns what the matching setter last stored.
 */
package com.mitebex.apex.web.soap;

public class SoapQueryGroupsGroup {

	/**
	 * Boolean flags default to false until they are set.
	 */
	boolean active;
	boolean observedByAll;
	/**
	 * These text fields start as "" rather than null, so an unset description, name, timezone or
	 * site reads back as "".
	 */
	String description="";
	String name="";
	String timezone="";
	String site="";
	boolean externallyOwned;
	boolean useDefaultDevices;
	boolean allowDuplicates;

	/**
	 * The nested lists start as null. The supervisor, observer and schedule lists each have a
	 * Group constructor that builds them from the model.
	 */
	SoapQueryGroupsSupervisorList supervisors;
	SoapQueryGroupsObserverList observers;
	SoapQueryGroupsScheduleList coverages;
	SoapTeamList teams;
	
	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public boolean isAllowDuplicates() {
		return allowDuplicates;
	}
	public void setAllowDuplicates(boolean allowDuplicates) {
		this.allowDuplicates = allowDuplicates;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public boolean isExternallyOwned() {
		return externallyOwned;
	}
	public void setExternallyOwned(boolean externallyOwned) {
		this.externallyOwned = externallyOwned;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public SoapQueryGroupsObserverList getObservers() {
		return observers;
	}
	public void setObservers(SoapQueryGroupsObserverList observers) {
		this.observers = observers;
	}
	public String getSite() {
		return site;
	}
	public void setSite(String site) {
		this.site = site;
	}
	public SoapQueryGroupsSupervisorList getSupervisors() {
		return supervisors;
	}
	public void setSupervisors(SoapQueryGroupsSupervisorList supervisors) {
		this.supervisors = supervisors;
	}
	public String getTimezone() {
		return timezone;
	}
	/**
	 * The timezone text is stored as given; its format is not checked.
	 */
	public void setTimezone(String tz) {
		this.timezone = tz;
	}
	public boolean isUseDefaultDevices() {
		return useDefaultDevices;
	}
	public void setUseDefaultDevices(boolean useDefaultDevices) {
		this.useDefaultDevices = useDefaultDevices;
	}
	public boolean isObservedByAll() {
		return observedByAll;
	}
	public void setObservedByAll(boolean observedByAll) {
		this.observedByAll = observedByAll;
	}
	public SoapQueryGroupsScheduleList getCoverages() {
		return coverages;
	}
	/**
	 * Coverages are held as a schedule list, so the property name differs from the type name.
	 */
	public void setCoverages(SoapQueryGroupsScheduleList scheduleList) {
		this.coverages = scheduleList;
	}
	
	public SoapTeamList getTeams() {
		return teams;
	}
	
	public void setTeams(SoapTeamList teamList) {
		this.teams = teamList;
	}


}
