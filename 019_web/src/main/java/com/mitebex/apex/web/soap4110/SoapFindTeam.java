/*
 * Builds a SOAP view of one Team, without a group name. It copies the name, description, flags and
 * the type's formatted name, then fills the rotation fields that type uses. Finally it builds the
 * member list with no date range. Dates become text in GMT with a day/month/year pattern and a
 * 12-hour clock with an AM/PM marker. Getters and setters let a serializer read and set each
 * field.
 */
package com.mitebex.apex.web.soap4110;

import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.TeamType;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class SoapFindTeam {

  String name;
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
   * The team must not be null, because its name is read at once.
   */
  public SoapFindTeam(Team t) {
    name = t.getSubTargetName();
    if (t.getDescription() != null) description = t.getDescription();
    externallyOwned = t.isExternallyOwned();
    reuse = t.isVisible();
    // The type is always the formatted name as is. It is not upper-cased and has no "ROTATION"
    // label, so the same team can carry a different type string here than in SoapDetailedTeam.
    type = t.getType().getFormattedName();
    if (t.getType().equals(TeamType.TIME_BASED_ROUND_ROBIN)) {
      rotationDirection = t.getRotationDirection().toString();
      rotationInterval = t.getRotationIntervalValue();
      rotationUnit = t.getRotationIntervalUnits().toString();
      // The formatter is made locally with its zone set to GMT, so the text does not depend on the
      // server's default zone. For example, an instant at 14:05:09 GMT prints its time part as
      // 2:05:09 PM.
      SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
      formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
      rotationStart = formatter.format(t.getRotationStart());
    } else if (t.getType().equals(TeamType.COVERAGE_BASED_ROTATION)) {
      rotationDirection = t.getRotationDirection().toString();
      rotationInterval = t.getRotationIntervalValue();
      // Coverage is optional; without it rotationCoverage stays "".
      if (t.getRotationCoverage() != null) {
        rotationCoverage = t.getRotationCoverage().getName();
      }
      SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
      formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
      // The next rotation uses the same GMT pattern as rotationStart, while rotationUnit and
      // rotationStart stay "" for this type.
      nextRotation =  formatter.format(t.getNextRotation());
    } else if (t.getType().equals(TeamType.EVENT_BASED_ROUND_ROBIN)) {
      // An event-based round robin fills only the direction; the interval stays 0.
      rotationDirection = t.getRotationDirection().toString();
    }
    // Passing null means the member builder looks up person replacements with no date range.
    members = new SoapFindTeamMemberList(t,null);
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
  public SoapFindTeamMemberList getMembers() {
    return members;
  }
  public void setMembers(SoapFindTeamMemberList members) {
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

}
