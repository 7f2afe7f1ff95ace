/*
 * Holds a user's target name; it stays null until setTargetName is called.
 */
package com.mitebex.apex.web.soap;

/**
 * A user given by target name.
 */
public class SoapUserName {
	String targetName;

	public SoapUserName() {
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}
}
