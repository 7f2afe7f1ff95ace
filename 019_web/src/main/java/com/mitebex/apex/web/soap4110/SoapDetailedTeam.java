/*
 * Builds a SOAP-ready snapshot of one Team, with its owning group's name and a member list for a
 * given date range. The constructor reads the team's type and fills only the rotation fields that
 * type uses. Every other field keeps its empty-string or zero default. Getters and setters expose
 * each field so a serializer can read and set the bean.
 */
package com.mitebex.apex.web.soap4110;

import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.TeamType;
import com.mitebex.apex.model.time.DateRange;

public class SoapDetailedTeam {
  String name;
  String groupName;
  /**
   * These empty-string defaults mean a field that the team's type does not fill is sent as ""
   * rather than null. name, groupName and type stay null only when the constructor gets a null
   * team.
   */
  String description = "";
  boolean externallyOwned;
  boolean reuse;
  String type;
  int rotationInterval = 0;
  String rotationDirection = "";
  String rotationUnit = "";
  String rotationStart = "";
  String rotationCoverage = "";
  String nextRotation = "";
  SoapFindTeamMemberList members;

  /**
   * The dateRange is passed unchanged to SoapFindTeamMemberList, which forwards it to the
   * replacement lookup for person members.
   */
  public SoapDetailedTeam(Team t, DateRange dateRange) {
    // A null team leaves every field at its default and members null, giving an empty bean instead
    // of an exception.
    if (t == null) return;
    name = t.getSubTargetName();
    if (t.getDescription() != null) description = t.getDescription();
    reuse = t.isVisible();
    externallyOwned = t.isExternallyOwned();
    // A time-based round robin is reported with the fixed type "ROTATION" rather than its enum
    // text. rotationStart uses the start value's own toString, unlike SoapFindTeam, which formats
    // it in GMT.
    if (t.getType().equals(TeamType.TIME_BASED_ROUND_ROBIN)) {
      type = "ROTATION";
      rotationDirection = t.getRotationDirection().toString();
      rotationInterval = t.getRotationIntervalValue();
      rotationUnit = t.getRotationIntervalUnits().toString();
      rotationStart = t.getRotationStart().toString();
    } else if (t.getType().equals(TeamType.COVERAGE_BASED_ROTATION)) {
      // A coverage-based rotation takes its formatted name upper-cased as the type. rotationUnit
      // and rotationStart stay "" here, while nextRotation is filled.
      type = t.getType().getFormattedName().toUpperCase();
      rotationDirection = t.getRotationDirection().toString();
      rotationInterval = t.getRotationIntervalValue();
      // Coverage is optional; without it rotationCoverage stays "".
      if (t.getRotationCoverage() != null) {
        rotationCoverage = t.getRotationCoverage().getName();
      }
      nextRotation = t.getNextRotation().toString();
    } else if (t.getType().equals(TeamType.EVENT_BASED_ROUND_ROBIN)) {
      // An event-based round robin fills only the direction, so rotationInterval stays 0 and the
      // unit and start stay "".
      type = t.getType().toString();
      rotationDirection = t.getRotationDirection().toString();
    } else {
      type = t.getType().toString();
    }
    // The group name comes from the team's owner and is read after the type branches for every
    // non-null team.
    groupName = t.getOwner().getTargetName();
    members = new SoapFindTeamMemberList(t,dateRange);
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
  public String getGroupName() {
    return groupName;
  }
  public void setGroupName(String groupName) {
    this.groupName = groupName;
  }
  public String getName() {
    return name;
  }
  public void setName(String name) {
    this.name = name;
  }
  public boolean isReuse() {
    return reuse;
  }
  public void setReuse(boolean reuse) {
    this.reuse = reuse;
  }
  public String getRotationDirection() {
    return rotationDirection;
  }
  public void setRotationDirection(String rotationDirection) {
    this.rotationDirection = rotationDirection;
  }
  public int getRotationInterval() {
    return rotationInterval;
  }
  public void setRotationInterval(int rotationInterval) {
    this.rotationInterval = rotationInterval;
  }
  public String getRotationStart() {
    return rotationStart;
  }
  public void setRotationStart(String rotationStart) {
    this.rotationStart = rotationStart;
  }
  public String getRotationUnit() {
    return rotationUnit;
  }
  public void setRotationUnit(String rotationUnit) {
    this.rotationUnit = rotationUnit;
  }

  public String getRotationCoverage() {
    return rotationCoverage;
  }

  public void setRotationCoverage(String rotationCoverage) {
    this.rotationCoverage = rotationCoverage;
  }

  public String getNextRotation() {
    return nextRotation;
  }

  public void setNextRotation(String nextRotation) {
    this.nextRotation = nextRotation;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public SoapFindTeamMemberList getMembers() {
    return members;
  }

  public void setMembers(SoapFindTeamMemberList members) {
    this.members = members;
  }

}
