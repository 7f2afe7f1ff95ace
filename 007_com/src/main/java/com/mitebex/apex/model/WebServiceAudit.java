/*
 * Contract of a web service audit entry; it exposes only its organization id, a nullable Long.
 */
package com.mitebex.apex.model;

public interface WebServiceAudit {
    Long getOrgId();
    void setOrgId(Long orgId);
}
