package com.mitebex.apex.model;

/**
 * Model objects that implement this are web updatable and must be authenticated
 *
 */
public abstract class TelviRoAuditableModelObject extends TelviRoModelObject implements AuditableModelObject {

	/**
	 * Boxed Long, so it stays null until setWebUpdated is called. Callers must check for null
	 * before unboxing or comparing it.
	 */
	private Long webUpdated;
	
	/**
	 * Returns the timestamp that this object was last leveraged via an external web interface that is auditable.
	 * This timestamp is only intended to span calls that must be authenticated.
	 */
	public Long getWebUpdated() {
		return webUpdated;
	}
	
	/**
	 * Sets the timestamp that this object was last leveraged via an external web interface that is auditable.
	 * This timestamp is only intended to span calls that must be authenticated.
	 * 
	 * @param webUpdated
	 */
	public void setWebUpdated(Long webUpdated) {
		this.webUpdated = webUpdated;
	}	
}
