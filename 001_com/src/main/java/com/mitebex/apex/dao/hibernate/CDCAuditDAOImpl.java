/*
 * Saves single CDCAudit records through the Hibernate session and bulk-purges old ones with a
 * native SQL delete on the cdc_audits table. Both methods reject a null argument with a project
 * exception before touching the session.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.CDCAuditDAO;
import com.mitebex.apex.exceptions.TelviRoCouldNotRemoveException;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.model.cdcaudit.CDCAudit;

import java.time.Instant;
import java.util.Date;

import org.hibernate.Query;

/**
 * Hibernate DAO for saving/deleting CDCAudits.
 */
public class CDCAuditDAOImpl
    extends GenericDAOImpl
    implements CDCAuditDAO
{
    /**
     * The comparison is strict, so audits created exactly at the cutoff are kept.
     */
    private static final String PURGE_CDC_AUDITS_SQL = "DELETE FROM cdc_audits cdc "
            + "WHERE cdc.creation_date < :purgeBefore";

    /*
     * (non-Javadoc)
     * 
     * @see com.mitebex.apex.dao.CDCAuditDAO#save(com.mitebex.apex.model.cdcaudit.CDCAudit)
     */
    @Override
    public void save(CDCAudit audit)
    {
        if (audit == null)
        {
            throw new TelviRoCouldNotSaveOrUpdateException("Cannot persist a null CDCAudit.");
        }
        getSession().save(audit);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mitebex.apex.dao.CDCAuditDAO#purgeOlderThan(java.time.Instant)
     */
    @Override
    public long purgeOlderThan(Instant instant)
    {
        if (instant == null)
        {
            throw new TelviRoCouldNotRemoveException("Cannot delete CDCAudits with a null Instant.");
        }
        Query query = getSession().createSQLQuery(PURGE_CDC_AUDITS_SQL);
        // Date.from keeps millisecond precision and drops any finer part of the Instant.
        query.setParameter("purgeBefore",
                           Date.from(instant));

        // Returns the number of deleted rows, widened from int.
        return query.executeUpdate();
    }

}
