package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.TeamType;

/**
 * Team view. The rotation fields keep their defaults of 0 and "" unless the team is a time-based
 * round robin.
 */
public class SoapDetailedTeam {
	String name;
	String groupName;
	String description = "";
	boolean externallyOwned;
	boolean reuse;
	String type;
	int rotationInterval = 0;
	String rotationUnit = "";
	String rotationStart = "";
	SoapFindTeamMemberList members;

	public SoapDetailedTeam(Team t) {
		// A null team yields an object with only the field defaults set, and null name, type and
		// members.
		if (t == null) {
			return;
		}
		name = t.getSubTargetName();
		// Keeps "" instead of null when the team has no description.
		if (t.getDescription() != null) {
			description = t.getDescription();
		}
		// TIME_BASED_ROUND_ROBIN is reported as "ROTATION". Every other type is sent as its own
		// toString.
		if (t.getType().equals(TeamType.TIME_BASED_ROUND_ROBIN)) {
			type = "ROTATION";
		} else {
			type = t.getType().toString();
		}
		// The reuse field reflects the team's visibility flag.
		reuse = t.isVisible();
		externallyOwned = t.isExternallyOwned();
		// Rotation interval, unit and start are read only for rotation teams. The unit and start
		// are sent as their toString text.
		if (t.getType().equals(TeamType.TIME_BASED_ROUND_ROBIN)) {
			rotationInterval = t.getRotationIntervalValue();
			rotationUnit = t.getRotationIntervalUnits().toString();
			rotationStart = t.getRotationStart().toString();
		}
		// Set to the target name of the group that owns the team.
		groupName = t.getOwner().getTargetName();
		members = new SoapFindTeamMemberList(t);

	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the externallyOwned
	 */
	public boolean isExternallyOwned() {
		return externallyOwned;
	}

	/**
	 * @param externallyOwned the externallyOwned to set
	 */
	public void setExternallyOwned(boolean externallyOwned) {
		this.externallyOwned = externallyOwned;
	}

	/**
	 * @return the groupName
	 */
	public String getGroupName() {
		return groupName;
	}

	/**
	 * @param groupName the groupName to set
	 */
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the reuse
	 */
	public boolean isReuse() {
		return reuse;
	}

	/**
	 * @param reuse the reuse to set
	 */
	public void setReuse(boolean reuse) {
		this.reuse = reuse;
	}

	/**
	 * @return the rotationInterval
	 */
	public int getRotationInterval() {
		return rotationInterval;
	}

	/**
	 * @param rotationInterval the rotationInterval to set
	 */
	public void setRotationInterval(int rotationInterval) {
		this.rotationInterval = rotationInterval;
	}

	/**
	 * @return the rotationStart
	 */
	public String getRotationStart() {
		return rotationStart;
	}

	/**
	 * @param rotationStart the rotationStart to set
	 */
	public void setRotationStart(String rotationStart) {
		this.rotationStart = rotationStart;
	}

	/**
	 * @return the rotationUnit
	 */
	public String getRotationUnit() {
		return rotationUnit;
	}

	/**
	 * @param rotationUnit the rotationUnit to set
	 */
	public void setRotationUnit(String rotationUnit) {
		this.rotationUnit = rotationUnit;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the members
	 */
	public SoapFindTeamMemberList getMembers() {
		return members;
	}

	/**
	 * @param members the members to set
	 */
	public void setMembers(SoapFindTeamMemberList members) {
		this.members = members;
	}

}
