/*
 * Holds a rotation interval, unit and start, all as text. Each starts as an empty string rather
 * than null, so the getters return non-null text until a setter stores null.
 */
package com.mitebex.apex.web.soap;

/**
 * Rotation settings of a queried rotation team: interval, unit and start, as text. Empty for
 * other team types.
 */
public class RotationParameters {
	String rotationInterval = "";
	String rotationUnit = "";
	String rotationStart = "";

	public RotationParameters() {
	}

	public String getRotationInterval() {
		return rotationInterval;
	}

	public void setRotationInterval(String rotationInterval) {
		this.rotationInterval = rotationInterval;
	}

	public String getRotationUnit() {
		return rotationUnit;
	}

	public void setRotationUnit(String rotationUnit) {
		this.rotationUnit = rotationUnit;
	}

	public String getRotationStart() {
		return rotationStart;
	}

	public void setRotationStart(String rotationStart) {
		this.rotationStart = rotationStart;
	}
}
