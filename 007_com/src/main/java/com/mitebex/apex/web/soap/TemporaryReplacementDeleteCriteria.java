/*
 * Carries the single long identifier named in a temporary replacement deletion; it reads 0 until
 * set.
 */
package com.mitebex.apex.web.soap;

public class TemporaryReplacementDeleteCriteria {
	private long temporaryReplacementId;

	public long getTemporaryReplacementId() {
		return temporaryReplacementId;
	}

	public void setTemporaryReplacementId(long temporaryReplacementId) {
		this.temporaryReplacementId = temporaryReplacementId;
	}
	
	
}
