/*
 * Carries a team member as passed in a request. The delay arrives as text, so a reader must parse
 * it and handle blank or non-numeric input. inRotation is a primitive, so an absent value reads as
 * false.
 */
package com.mitebex.apex.web.soap;

/**
 * A member of a team as passed in requests: target name, recipient type, delay (minutes, as
 * text) and whether the member is in the rotation.
 */
public class SoapTeamMember {
	String targetName;
	String type;
	String delay;
	boolean inRotation;

	public SoapTeamMember() {
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDelay() {
		return delay;
	}

	public void setDelay(String delay) {
		this.delay = delay;
	}

	public boolean isInRotation() {
		return inRotation;
	}

	public void setInRotation(boolean inRotation) {
		this.inRotation = inRotation;
	}
}
