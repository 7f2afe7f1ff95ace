/*
 * Describes one team member in a find result with plain fields. The five-argument constructor
 * fills name, description, active, delay and cumulative delay, and type and inRotation must then
 * be set separately.
 */
package com.mitebex.apex.web.soap;

/**
 * A member of a found team: name, description, type, whether active and in the rotation, its
 * delay and the cumulative delay up to it (minutes).
 */
public class SoapFindTeamMember {
	String name;
	String description;
	String type;
	boolean active;
	int delay;
	/**
	 * Stored exactly as passed in; nothing here derives it from delay or from other members.
	 */
	int cumulativeDelay;
	/**
	 * Boxed, so null is a possible value distinct from false. The five-argument constructor never
	 * sets it, so it stays null until setInRotation runs.
	 */
	Boolean inRotation;

	public SoapFindTeamMember() {
	}

	/**
	 * Leaves type null as well; callers that need a member type must call setType afterwards.
	 */
	public SoapFindTeamMember(String name, String description, boolean active, int delay, int cumulativeDelay) {
		this.name = name;
		this.description = description;
		this.active = active;
		this.delay = delay;
		this.cumulativeDelay = cumulativeDelay;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public int getCumulativeDelay() {
		return cumulativeDelay;
	}

	public void setCumulativeDelay(int cumulativeDelay) {
		this.cumulativeDelay = cumulativeDelay;
	}

	public Boolean getInRotation() {
		return inRotation;
	}

	public void setInRotation(Boolean inRotation) {
		this.inRotation = inRotation;
	}
}
