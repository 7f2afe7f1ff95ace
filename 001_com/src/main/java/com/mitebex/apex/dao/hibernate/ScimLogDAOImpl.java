/*
 * Bulk-deletes SCIM log rows whose creation time is older than the given number of hours, using
 * native SQL, and returns the number of rows removed.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.ScimLogDAO;

import org.hibernate.Query;

public class ScimLogDAOImpl extends GenericDAOImpl implements ScimLogDAO {

    /**
     * The hour count scales a one-hour interval. For example, 48 removes rows created more than 48
     * hours before the database's current time.
     */
    private static final String PURGE_SCIM_LOGS_SQL = "DELETE FROM scim_logs WHERE when_created < now() - (:retentionHours * interval '1 hour')";

    @Override
    public long purgeOlderThan(long retentionHours) {
        Query query = getSession().createSQLQuery(PURGE_SCIM_LOGS_SQL)
                .setParameter("retentionHours", retentionHours);
        return query.executeUpdate();
    }

}
