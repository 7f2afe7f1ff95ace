/*
 * Flattens a Team into plain strings, ints and booleans with getters and setters for a web-service
 * reply. The constructor does all the work. It copies the common fields, then fills rotation
 * fields according to the TeamType, and last builds the member list for the given date range.
 * Fields that the chosen branch skips keep their initial values.
 */
package com.mitebex.apex.web.soap4110;

import com.mitebex.apex.model.RotationDirection;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.TeamType;
import com.mitebex.apex.model.time.DateRange;

public class SoapDetailedTeam {
	
	String name;
	String groupName;
	/**
	 * Rotation fields start as "" or 0, so a team type that skips them still yields empty values.
	 * name, groupName, type and members start null.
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
	 * A null team returns at once and leaves every field at its initial value. Otherwise groupName
	 * and members are set after the type branch.
	 */
	public SoapDetailedTeam(Team team, DateRange displayRange) {
		if (team == null) {
			return;
		}
		
		this.name = team.getSubTargetName();
		if (team.getDescription() != null)
			this.description = team.getDescription();
		// reuse takes the team's visibility flag.
		this.reuse = team.isVisible();
		this.externallyOwned = team.isExternallyOwned(); 
		// Only one branch runs. For example, a TIME_BASED_ROUND_ROBIN team gets type "ROTATION"
		// with direction, interval, unit and start filled, while rotationCoverage and nextRotation
		// stay "".
		if (team.getType().equals(TeamType.TIME_BASED_ROUND_ROBIN)) {
			this.type = "ROTATION";
			// A team without a direction is reported as SECOND_TO_FIRST, so rotationDirection is
			// never "" here.
			if (team.getRotationDirection() != null)
				this.rotationDirection = team.getRotationDirection().toString();
			else this.rotationDirection = RotationDirection.SECOND_TO_FIRST.toString();
			this.rotationInterval = team.getRotationIntervalValue();
			this.rotationUnit = team.getRotationIntervalUnits().toString();
			this.rotationStart = team.getRotationStart().toString();
		} else if (team.getType().equals(TeamType.COVERAGE_BASED_ROTATION)) {
			// Only this branch takes type from the upper-cased formatted name instead of the
			// enum's toString.
			this.type = team.getType().getFormattedName().toUpperCase();
			if (team.getRotationDirection() != null)
				this.rotationDirection = team.getRotationDirection().toString();
			else this.rotationDirection = RotationDirection.SECOND_TO_FIRST.toString();
			this.rotationInterval = team.getRotationIntervalValue();
			// Without a coverage, rotationCoverage stays "" while nextRotation is still filled.
			if (team.getRotationCoverage() != null)
				this.rotationCoverage = team.getRotationCoverage().getName();
			this.nextRotation = team.getNextRotation().toString();
		} else if (team.getType().equals(TeamType.EVENT_BASED_ROUND_ROBIN)) {
			// Event-based teams fill only the direction, so interval stays 0 and the other
			// rotation strings stay "".
			this.type = team.getType().toString();
			if (team.getRotationDirection() != null)
				this.rotationDirection = team.getRotationDirection().toString();
			else this.rotationDirection = RotationDirection.SECOND_TO_FIRST.toString();
		} else {
			// Other team types fill no rotation fields.
			this.type = team.getType().toString();
		}
		this.groupName = team.getOwner().getTargetName();
		// The member list is built from the team together with the caller's display range.
		this.members = new SoapFindTeamMemberList(team, displayRange);
		
		
		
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
