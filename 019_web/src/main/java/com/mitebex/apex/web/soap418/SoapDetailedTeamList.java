/*
 * Wraps one array of detailed teams under the property team; both the constructor and the setter
 * store the array reference as given and never copy it.
 */
package com.mitebex.apex.web.soap418;

/**
 * Array wrapper for detailed teams. The no-argument constructor leaves it null.
 */
public class SoapDetailedTeamList {

  SoapDetailedTeam[] team;

  public SoapDetailedTeamList() {
  }

  public SoapDetailedTeamList(SoapDetailedTeam[] team) {
    this.team = team;
  }

  public SoapDetailedTeam[] getTeam() {
    return team;
  }

  public void setTeam(SoapDetailedTeam[] team) {
    this.team = team;
  }

}
