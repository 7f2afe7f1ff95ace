/*
 * Wraps a group's owned teams as SoapDetailedTeam entries in iteration order for SOAP output; a
 * null group leaves team null.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.time.Group;

public class SoapTeamDetailsList {
	SoapDetailedTeam[] team;

	public SoapTeamDetailsList(Group group) {
		
		if(group == null)
			return;
		
		int i = 0;
		team = new SoapDetailedTeam[group.getOwnedTeams().size()];
		
		for(Team teamElement : group.getOwnedTeams()){
			team[i] = new SoapDetailedTeam(teamElement,null);
			i++;
		}
	}

	public SoapDetailedTeam[] getTeam() {
		return team;
	}

	public void setTeam(SoapDetailedTeam[] team) {
		this.team = team;
	}

	
}
