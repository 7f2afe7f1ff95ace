/*
 * Wraps an array of SoapUserName entries; it is null until set, and its length and elements are
 * never checked.
 */
package com.mitebex.apex.web.soap;

/**
 * Array wrapper for user names. The array is held as passed, not copied.
 */
public class SoapUserNameList {
	SoapUserName[] user;

	public SoapUserNameList() {
	}

	public SoapUserName[] getUser() {
		return user;
	}

	public void setUser(SoapUserName[] user) {
		this.user = user;
	}
}
