package com.mitebex.apex.web.soap;

/**
 * Incoming group definition from a SOAP request. It holds values only and checks nothing.
 * SoapGroupService validates these values and applies them to a Group.
 */
public class SoapGroupParameter {

    /**
     * On update, an empty name leaves the group's existing name in place.
     */
    String name;
    boolean active;
    String description;
    /**
     * SoapGroupService.isTimeZoneValid trims this, so it must be non-null by then.
     */
    String timeZone;
    /**
     * Matched to a site by name, ignoring case. Null or empty means no site.
     */
    String site;
    boolean externallyOwned;
    boolean useDefaultDevices;
    boolean allowDuplicates;
    /**
     * When true, SoapGroupService ignores observers and adds every viewable administrative group.
     */
    boolean observedByAll;

    /**
     * isSupervisorListValid requires this to be non-null, while checkIfValidSupervisors accepts
     * null.
     */
    SoapSupervisorList supervisors;
    SoapObserverList observers;


    /**
     * Leaves strings and lists null and all flags false.
     */
    public SoapGroupParameter() {

    }

    /**
     * Stores every argument as given. The supervisor and observer lists are kept by reference,
     * with no null checks or trimming.
     */
    public SoapGroupParameter(String name, boolean active,
                              String description, String timeZone, String site,
                              boolean externallyOwned, boolean useDefaultDevices, boolean allowDuplicates,
                              boolean observedByAll, SoapSupervisorList supervisors,
                              SoapObserverList observers) {
        this.name = name;
        this.active = active;
        this.description = description;
        this.timeZone = timeZone;
        this.site = site;
        this.externallyOwned = externallyOwned;
        this.useDefaultDevices = useDefaultDevices;
        this.allowDuplicates = allowDuplicates;
        this.observedByAll = observedByAll;
        this.supervisors = supervisors;
        this.observers = observers;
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
     * @param externallyOwned the externallyOwned to set
     */
    public void setExternallyOwned(boolean externallyOwned) {
        this.externallyOwned = externallyOwned;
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
    public SoapObserverList getObservers() {
        return observers;
    }

    /**
     * @param observers the observers to set
     */
    public void setObservers(SoapObserverList observers) {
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
    public SoapSupervisorList getSupervisors() {
        return supervisors;
    }

    /**
     * @param supervisors the supervisors to set
     */
    public void setSupervisors(SoapSupervisorList supervisors) {
        this.supervisors = supervisors;
    }

    /**
     * @return the timeZone
     */
    public String getTimeZone() {
        return timeZone;
    }

    /**
     * @param timeZone the timeZone to set
     */
    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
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
