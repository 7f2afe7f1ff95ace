package com.mitebex.apex.web.soap;

/**
 * Carries only a device's notification target name.
 */
public class SoapDeviceName {
    String targetName;

	/**
	 * @return the targetName
	 */
	public String getTargetName() {
		return targetName;
	}

	/**
	 * @param targetName the targetName to set
	 */
	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}
}
