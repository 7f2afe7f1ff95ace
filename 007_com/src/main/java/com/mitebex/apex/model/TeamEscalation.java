/*
 * Holds a team escalation setting as a delay plus a type; the type comes from an enum constant,
 * from the constant's exact name, or is set to None when only a delay is given.
 */
package com.mitebex.apex.model;

public class TeamEscalation
{
	// constructors
	public TeamEscalation() { this.delay = 0; }
	public TeamEscalation(Integer delay) { this.delay = delay; this.type = TeamEscalationType.None;}
	public TeamEscalation(Integer delay, TeamEscalationType type) { this.delay = delay; this.type = type; }
	/**
	 * valueOf matches names exactly and case-sensitively: an unknown name throws
	 * IllegalArgumentException, and a null name throws NullPointerException.
	 */
	public TeamEscalation(Integer delay, String type) { this.delay = delay; this.type = TeamEscalationType.valueOf(type); }

	// properties
	public static final TeamEscalationType DEFAULT_TYPE = TeamEscalationType.None;
	public static final TeamEscalationType ESCALATION_TYPE_PEER = TeamEscalationType.Peer;
	
	// delay
	private Integer delay;
	public Integer getDelay() { return this.delay; }
	public void setDelay(Integer delay) {this.delay = delay; }
	
	// type
	private TeamEscalationType type;
	public TeamEscalationType getType() { return this.type; }
	public void setType(TeamEscalationType type) {this.type = type; }
	public void setType(String escalationType)
	{
		this.type = TeamEscalationType.valueOf(escalationType); 
	}
}
