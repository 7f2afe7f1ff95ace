package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.time.Group;

/**
 * Snapshot of a Group for SOAP replies. It is filled from the group once, at construction.
 */
public class SoapGroupDetails {

    boolean active;
    boolean observedByAll;
    /**
     * String fields start as empty strings rather than null. The constructor does not fill
     * timezone or site, so both stay empty until set.
     */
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
    SoapTeamDetailsList teams;

    /**
     * The group must be non-null. The name comes from the group's target name. The supervisor,
     * observer, team and coverage lists each read the group themselves.
     */
    public SoapGroupDetails(Group group) {
        active = group.isActive();
        allowDuplicates = group.isAllowedDuplicates();
        coverages = new SoapCoverageList(group);
        description = group.getDescription();
        name = group.getTargetName();
        teams = new SoapTeamDetailsList(group);
        externallyOwned = group.isExternallyOwned();
        // useDefaultDevices carries the group's emergency-device flag.
        useDefaultDevices = group.isUseEmergencyDevice();
        allowDuplicates = group.isAllowedDuplicates();
        // Always false here, whatever the group's own setting is.
        observedByAll = false;
        supervisors = new SoapQueryGroupsSupervisorList(group);
        observers = new SoapQueryGroupsObserverList(group);
        coverages = new SoapCoverageList(group);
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
     * @return the teams
     */
    public SoapTeamDetailsList getTeams() {
        return teams;
    }

    /**
     * @param teams the teams to set
     */
    public void setTeams(SoapTeamDetailsList teams) {
        this.teams = teams;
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

}
