/*
 * Wraps a supervisor's target name as its own element; the empty constructor leaves it null for
 * setter-based binding.
 */
package com.mitebex.apex.web.soap;

/**
 * A supervisor of a found user, by target name.
 */
public class SoapFindSupervisor {
	String targetName;

	public SoapFindSupervisor() {
	}

	public SoapFindSupervisor(String targetName) {
		this.targetName = targetName;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}
}
