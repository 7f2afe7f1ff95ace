/*
 * Describes a team in a SOAP group reply: its name, its type, its rotation parameters and its
 * member list.
 */
package com.mitebex.apex.web.soap;

public class SoapQueryGroupsTeam {

	String name;
	String type;
	RotationParameters rotationParameters;
	SoapQueryGroupsMemberList members;
	
	public SoapQueryGroupsTeam(String name, String type,		// Additional Rotation Parameters if appropriate
			RotationParameters rotationParameters, SoapQueryGroupsMemberList members) {
		
		this.name = name;
		this.type = type;
		
		// A null rotationParameters argument leaves a fresh default object in place. The getter
		// then returns non-null unless the setter later stores null.
		this.rotationParameters = new RotationParameters();
		if(rotationParameters != null) {
			this.rotationParameters = rotationParameters;
		}
		
		// members is stored as given and may be null.
		this.members = members;	
	}

	public SoapQueryGroupsMemberList getMembers() {
		return members;
	}

	public void setMembers(SoapQueryGroupsMemberList members) {
		this.members = members;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public RotationParameters getRotationParameters() {
		return rotationParameters;
	}

	public void setRotationParameters(RotationParameters rotationParameters) {
		this.rotationParameters = rotationParameters;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
