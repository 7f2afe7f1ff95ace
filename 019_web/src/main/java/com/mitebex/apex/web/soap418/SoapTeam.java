/*
 * Plain bean of a team's settings, read and written through paired accessors with no checks and no
 * links between fields. Rotation values are kept as free text, so any parsing of direction,
 * interval, unit or start is left to whoever reads them. Apart from the members list, nothing is
 * set until a setter runs.
 */
package com.mitebex.apex.web.soap418;

import com.mitebex.apex.web.soap.SoapTeamMemberList;

/**
 * Team record of interface version 4.1.8, holding every rotation value as a string: the earlier
 * team record with the rotation direction. Unset strings are null, not empty.
 */
public class SoapTeam {

  String name;
  String description;
  /**
   * Primitive flags read false when never set and cannot express an unset state, unlike the string
   * fields, which stay null.
   */
  boolean externallyOwned;
  boolean reuse;
  String type;
  String rotationDirection;
  /**
   * Interval and unit are separate strings; nothing here checks that they are numeric or that both
   * are set together.
   */
  String rotationInterval;
  String rotationUnit;
  String rotationStart;
  /**
   * Starts as a new list object, so getMembers returns non-null unless null is set.
   */
  SoapTeamMemberList members = new SoapTeamMemberList();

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
  public SoapTeamMemberList getMembers() {
    return members;
  }
  public void setMembers(SoapTeamMemberList members) {
    this.members = members;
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
  public String getRotationInterval() {
    return rotationInterval;
  }
  public void setRotationInterval(String rotationInterval) {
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
  public String getType() {
    return type;
  }
  public void setType(String type) {
    this.type = type;
  }

}
