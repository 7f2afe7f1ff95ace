/*
 * Deletes export-job rows whose expires_at is set and earlier than a given instant, using a native
 * SQL statement through the session. A null instant is rejected before any query runs, and the
 * method returns the number of rows removed.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LargeReportExportJobsDAO;

import java.sql.Timestamp;
import java.time.Instant;

import org.hibernate.Query;

public class LargeReportExportJobsDAOImpl extends GenericDAOImpl implements LargeReportExportJobsDAO {

    private static final String PURGE_LARGE_REPORT_EXPORT_JOBS_SQL =
        "DELETE FROM large_report_export_jobs WHERE expires_at IS NOT NULL AND expires_at < :purgeBefore";

    @Override
    public long purgeExpiredOlderThan(Instant expiresBefore) {
        // Fails fast on null so the statement is never run with a null bound value.
        if (null == expiresBefore) {
            throw new IllegalArgumentException("Cannot purge large_report_export_jobs with a null Instant.");
        }
        Query query = getSession().createSQLQuery(PURGE_LARGE_REPORT_EXPORT_JOBS_SQL);
        // The Instant is bound as a java.sql.Timestamp; rows with a null expires_at are never
        // deleted.
        query.setParameter("purgeBefore", Timestamp.from(expiresBefore));
        return query.executeUpdate();
    }
}
