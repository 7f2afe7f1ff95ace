/*
 * Wraps one three-column query row as event domain, organization id and resource value, filling
 * defaults when the domain or id is missing.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.model.resource.ResourceValue;

import java.io.Serializable;

/**
 * Holds the event domain, organization id and resource value of a query result tuple.
 */
public class DomainResourceValue
    implements Serializable {
    
    private static final int EVENT_DOMAIN_IDX = 0;
    private static final int ORG_ID_IDX = 1;
    private static final int RESOURCE_VALUE_IDX = 2;
    
	private final String eventDomain;
    private final long orgId;
	private final ResourceValue value;
	
	/**
	 * The tuple must hold domain, orgId and value in that order; a wrong length throws
	 * IllegalArgumentException, and wrong types throw ClassCastException.
	 */
	DomainResourceValue(Object[] tuple) {
	    if (tuple.length != 3) {
	        throw new IllegalArgumentException("An Object[] containing eventDomain, orgId, resourceValue is required " +
	            "to initialize the DomainResourceValue instance.");
	    }
	    
	    final String eventDomain = (String) tuple[EVENT_DOMAIN_IDX];
	    final Long orgId = (Long) tuple[ORG_ID_IDX];
	    
	    this.orgId = (orgId != null) ? orgId.longValue() : 0;
	    // Depends on orgId, so it is set after it. Example: {null, 5L, v} gives orgId 5 and domain
	    // "common", while {" ", null, v} gives orgId 0 and domain "global".
	    this.eventDomain = ((eventDomain == null) || eventDomain.trim().isEmpty()) ? ((this.orgId != 0) ? "common" : "global") : eventDomain;
	    this.value = (ResourceValue) tuple[RESOURCE_VALUE_IDX];
	}

    public String getEventDomain() {
        return eventDomain;
    }

    public long getOrgId() {
        return orgId;
    }

    public ResourceValue getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.format("Recording for org: %s, domain: %s", orgId, eventDomain);
    }
}
