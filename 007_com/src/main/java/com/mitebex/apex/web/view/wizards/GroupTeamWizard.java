package com.mitebex.apex.web.view.wizards;

import com.mitebex.apex.model.Team;

public class GroupTeamWizard {

	private Team team;
	
	public GroupTeamWizard(Team team) {
		this.team = team;
	}
	
	public Team getTeam() {
		return team;
	}

	public void setTeam(Team team) {
		this.team = team;
	}
	
	public Long getTeamId() {
		return ((team != null) ? new Long(team.getId()) : null);
	}
	
	/**
	 * hasCompleteTeam is the accumulator for Schedule Team Creation completion...
	 * @return	Returns the boolean value for Schedule Team Creation completion as specified by Business Rule set...
	 */
	public boolean hasCompleteTeam() {
		// Needs both a named team and at least one member.
		if (hasCompleteTeamDetails() && hasTeamMembers()) {
			return true;
		}
		return false;
	}
	
	/**
	 * hasCompleteTeamDetails validates that required details are provided for the Schedule Team...
	 * @return Returns the boolean value for schedule team details completion...
	 */
	public boolean hasCompleteTeamDetails() {
		// A missing team or target name means incomplete, never an exception.
		if (team == null) {
			return false;
		}
		if (team.getTargetName() == null) {
			return false;
		}
		return true;
	}
	
	public boolean hasTeamMembers() {
		// The null check comes first, so a missing team reads as having no members.
		if ((team != null) && team.hasTeamMembers()) {
			return true;
		}
		return false;
	}
	
}
