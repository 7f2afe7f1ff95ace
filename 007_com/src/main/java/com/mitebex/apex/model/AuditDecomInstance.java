package com.mitebex.apex.model;

/**
 * Receives the steps done while an instance is decommissioned, so that each step can be audited.
 */
public interface AuditDecomInstance
{
    /**
     * Records that the given decommissioning step has been done.
     */
    void audit(String step);
}
