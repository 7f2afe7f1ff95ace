/*
 * Wraps a supervisor's target name for a queried group; the empty constructor leaves it null, and
 * the other sets it.
 */
package com.mitebex.apex.web.soap;

/**
 * A supervisor of a queried group, by target name.
 */
public class SoapQueryGroupsSupervisor {
	String targetName;

	public SoapQueryGroupsSupervisor() {
	}

	public SoapQueryGroupsSupervisor(String targetName) {
		this.targetName = targetName;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}
}
