/*
 * Builds one detailed-team entry per team owned by a group, in the owned-team collection's
 * iteration order; a null group leaves the array null rather than empty.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.time.Group;

public class SoapTeamDetailsList {
	
	SoapDetailedTeam[] team;

	public SoapTeamDetailsList(Group group) {
		if (group == null) {
			return;
		}
		team = new SoapDetailedTeam[group.getOwnedTeams().size()];
		int i = 0;
		for(Team teamToAdd : group.getOwnedTeams()) {
			team[i] = new SoapDetailedTeam(teamToAdd);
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
