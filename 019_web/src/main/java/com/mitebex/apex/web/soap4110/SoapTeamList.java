/*
 * Wraps an array of SoapFindTeam; the array stays null until setTeam is called.
 */
package com.mitebex.apex.web.soap4110;

public class SoapTeamList {

  SoapFindTeam[] team;

  public SoapFindTeam[] getTeam() {
    return team;
  }

  public void setTeam(SoapFindTeam[] team) {
    this.team = team;
  }

}
