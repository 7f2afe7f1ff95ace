package com.mitebex.apex.model;

/**
 * TelviRoAuditableModelObject implements this and keeps the timestamp in a nullable Long field.
 */
public interface AuditableModelObject { 

    /**
     * Returns the timestamp that this object was last leveraged via an external web interface that is auditable.
     * This timestamp is only intended to span calls that must be authenticated.
     */
    public abstract Long getWebUpdated();
    
    /**
     * Sets the timestamp that this object was last leveraged via an external web interface that is auditable.
     * This timestamp is only intended to span calls that must be authenticated.
     * 
     * @param webUpdated
     */
    public abstract void setWebUpdated(Long webUpdated);
    
}
