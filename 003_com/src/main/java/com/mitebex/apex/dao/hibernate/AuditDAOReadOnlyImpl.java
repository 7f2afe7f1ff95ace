package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.AuditDAO;

/**
 * Wrapper around a regular AuditDAO that delegates all calls to it.
 *
 */
public class AuditDAOReadOnlyImpl extends AuditDAOWrapper {
    /**
     * Adds nothing to AuditDAOWrapper. Every call, writes included, reaches inner.
     */
    public AuditDAOReadOnlyImpl(AuditDAO inner) {
        super(inner);
    }
}
