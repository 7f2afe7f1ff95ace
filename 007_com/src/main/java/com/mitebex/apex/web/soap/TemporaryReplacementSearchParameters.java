/*
 * Holds the replaced-user string given with a temporary replacement search; it is null until set.
 */
package com.mitebex.apex.web.soap;

public class TemporaryReplacementSearchParameters {
	private String replacedUser;

	public String getReplacedUser() {
		return replacedUser;
	}

	public void setReplacedUser(String replacedUser) {
		this.replacedUser = replacedUser;
	}
}
