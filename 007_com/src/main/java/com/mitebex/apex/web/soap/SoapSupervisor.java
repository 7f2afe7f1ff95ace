/*
 * Wraps a supervisor's target name as its own element, filled only through the setter.
 */
package com.mitebex.apex.web.soap;

/**
 * A supervisor given by target name.
 */
public class SoapSupervisor {
	String targetName;

	public SoapSupervisor() {
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}
}
