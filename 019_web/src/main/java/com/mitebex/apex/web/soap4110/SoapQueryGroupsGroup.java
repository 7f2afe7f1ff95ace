/*
 * Plain bean for one group in a group query response, holding flags, text fields and nested lists
 * of supervisors, observers, coverages and teams. It does no work of its own. A caller fills it
 * through setters and a serializer reads it through getters.
 */
package com.mitebex.apex.web.soap4110;

import com.mitebex.apex.web.soap.SoapQueryGroupsObserverList;
import com.mitebex.apex.web.soap.SoapQueryGroupsScheduleList;
import com.mitebex.apex.web.soap.SoapQueryGroupsSupervisorList;

public class SoapQueryGroupsGroup {

  boolean active;
  boolean observedByAll;
  /**
   * The text fields start as "", so an unset one is sent as an empty string.
   */
  String description = "";
  String name = "";
  String timezone = "";
  String site = "";
  /**
   * The three flags and the two flags above start false until set.
   */
  boolean externallyOwned;
  boolean useDefaultDevices;
  boolean allowDuplicates;
  /**
   * The four nested lists start null and appear in the bean only after their setter is called.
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

  public void setTimezone(String timezone) {
    this.timezone = timezone;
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
   * The parameter is a schedule list, stored as the coverages property.
   */
  public void setCoverages(SoapQueryGroupsScheduleList scheduleList) {
    coverages = scheduleList;
  }

  public SoapTeamList getTeams() {
    return teams;
  }

  /**
   * The team list holds SoapFindTeam entries, each built from a Team.
   */
  public void setTeams(SoapTeamList teamList) {
    teams = teamList;
  }

}
