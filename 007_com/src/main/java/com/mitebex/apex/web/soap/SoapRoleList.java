package com.mitebex.apex.web.soap;

/**
 * represent a list of soap user roles
 */
public class SoapRoleList {

    /**
     * Starts as an empty array, so getRole returns null only after setRole(null).
     */
    SoapRole[] role = new SoapRole[0];

    public SoapRole[] getRole() {
    	return role;
    }

    public void setRole(SoapRole[] role) {
    	this.role = role;
    }

}
