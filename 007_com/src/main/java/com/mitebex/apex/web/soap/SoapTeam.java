/*
 * Describes one team as a bean: name, description, type, rotation settings and a member list, plus
 * two boolean flags. The accessors only read and write fields; nothing here validates or derives a
 * value.
 */
package com.mitebex.apex.web.soap;

public class SoapTeam {
	String name;
	String description;
	/**
	 * The two boolean fields default to false, unlike the other fields, which start null until
	 * set.
	 */
	boolean externallyOwned;
	boolean reuse;
	String type;
	/**
	 * The rotation interval, unit and start are held as unparsed strings, so their format is not
	 * checked in this class.
	 */
	String rotationInterval;
	String rotationUnit;
	String rotationStart;
	SoapTeamMemberList members;
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public boolean isExternallyOwned() {
		return externallyOwned;
	}
	public void setExternallyOwned(boolean externallyOwned) {
		this.externallyOwned = externallyOwned;
	}
	public SoapTeamMemberList getMembers() {
		return members;
	}
	public void setMembers(SoapTeamMemberList members) {
		this.members = members;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean isReuse() {
		return reuse;
	}
	public void setReuse(boolean reuse) {
		this.reuse = reuse;
	}
	public String getRotationInterval() {
		return rotationInterval;
	}
	public void setRotationInterval(String rotationInterval) {
		this.rotationInterval = rotationInterval;
	}
	public String getRotationStart() {
		return rotationStart;
	}
	public void setRotationStart(String rotationStart) {
		this.rotationStart = rotationStart;
	}
	public String getRotationUnit() {
		return rotationUnit;
	}
	public void setRotationUnit(String rotationUnit) {
		this.rotationUnit = rotationUnit;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
}
