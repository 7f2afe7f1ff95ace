/*
 * Wraps an array of SoapGroup under one property; the array is stored and returned as given.
 */
package com.mitebex.apex.web.soap;

public class SoapGroups {
    private SoapGroup[] group;

    public SoapGroups(SoapGroup[] group) {
        this.group = group;
    }

	public void setGroup(SoapGroup[] group) {
		this.group = group;
	}

	public SoapGroup[] getGroup() {
		return group;
	}
}
