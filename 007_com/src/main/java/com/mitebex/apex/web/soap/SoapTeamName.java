/*
 * Carries a single team name as a bean property.
 */
package com.mitebex.apex.web.soap;

public class SoapTeamName {
	String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
