package com.quabelor.revisions;

/**
 * An object whose changes are published as revisions, for its organization.
 */
public interface AuditServiceRevisionableObject {

    /**
     * The id of the organization the object belongs to.
     */
    Long getOrgId();
}
