/*
 * Turns a Team into a bean of strings, ints and booleans with getters and setters for a
 * web-service reply. The constructor copies the common fields and then picks the rotation fields
 * by TeamType. It finishes with the owner's name and a member list for the given date range.
 */
package com.mitebex.apex.web.soap418;

import com.mitebex.apex.model.RotationDirection;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.TeamType;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.web.soap.SoapFindTeamMemberList;

public class SoapDetailedTeam {
	
	String name;
	String groupName;
	/**
	 * Rotation fields start as "" or 0, so a type that skips them still yields empty values. name,
	 * groupName, type and members start null.
	 */
	String description = "";
	boolean externallyOwned; 
	boolean reuse;
	String type; 
	int rotationInterval = 0;
	String rotationDirection = ""; 
	String rotationUnit = ""; 
	String rotationStart = "";
	SoapFindTeamMemberList members;
	
	public SoapDetailedTeam(Team team, DateRange displayRange) {
		// A null team leaves every field at its initial value.
		if (team == null) {
			return;
		}
		
		this.name = team.getSubTargetName();
		if (team.getDescription() != null)
			this.description = team.getDescription();
		// reuse holds the team's visibility flag.
		this.reuse = team.isVisible();
		this.externallyOwned = team.isExternallyOwned(); 
		// Only one branch runs. A TIME_BASED_ROUND_ROBIN team is reported as "ROTATION" and is the
		// only type that gets unit and start.
		if (team.getType().equals(TeamType.TIME_BASED_ROUND_ROBIN)) {
			this.type = "ROTATION";
			// A missing direction is reported as SECOND_TO_FIRST, so rotationDirection is never ""
			// here.
			if (team.getRotationDirection() != null)
				this.rotationDirection = team.getRotationDirection().toString();
			else this.rotationDirection = RotationDirection.SECOND_TO_FIRST.toString();
			this.rotationInterval = team.getRotationIntervalValue();
			this.rotationUnit = team.getRotationIntervalUnits().toString();
			this.rotationStart = team.getRotationStart().toString();
		} else if (team.getType().equals(TeamType.EVENT_BASED_ROUND_ROBIN)) {
			// Event-based teams fill only the direction, so interval stays 0 and unit and start
			// stay "".
			this.type = team.getType().toString();
			if (team.getRotationDirection() != null)
				this.rotationDirection = team.getRotationDirection().toString();
			else this.rotationDirection = RotationDirection.SECOND_TO_FIRST.toString();
		} else {
			// Any other type fills no rotation fields.
			this.type = team.getType().toString();
		}
		this.groupName = team.getOwner().getTargetName();
		// The member list uses the caller's display range along with the team.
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
