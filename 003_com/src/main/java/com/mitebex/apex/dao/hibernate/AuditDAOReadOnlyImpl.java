package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.AuditDAO;
import com.mitebex.foundation.audit.AuditEvent;

/**
 * Wrapper around a regular AuditDAO that delegates all read calls to it and refuses writes.
 *
 */
public class AuditDAOReadOnlyImpl extends AuditDAOWrapper {
    /**
     * Reads reach inner; saves, single or batch, are refused.
     */
    public AuditDAOReadOnlyImpl(AuditDAO inner) {
        super(inner);
    }

    public void saveOrUpdateAuditEvent(AuditEvent auditEvent) {
        throw new UnsupportedOperationException("read-only AuditDAO");
    }
}
