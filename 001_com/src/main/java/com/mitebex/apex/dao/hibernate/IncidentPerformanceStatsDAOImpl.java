/*
 * Deletes one org's incident performance stats created before now minus retentionPeriod days, and
 * returns the number of rows deleted. Rows are matched through the org's customer_id, which is
 * looked up from orgs by org_id.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.IncidentPerformanceStatsDAO;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import org.hibernate.Query;

public class IncidentPerformanceStatsDAOImpl extends GenericDAOImpl implements IncidentPerformanceStatsDAO {

    @Override
    public long purgeIncidentPerformanceStats(long orgId, int retentionPeriod) {
        // Unlike IncidentDAOImpl, this cutoff is not truncated to midnight: it is exactly
        // retentionPeriod times 24 hours before the current instant.
        Instant expired = Instant.now().minus( Duration.ofDays( retentionPeriod ) );
        Query query = getSession().createSQLQuery(
            "DELETE FROM incident_performance_stats i "
                + "WHERE i.org_uuid = (SELECT customer_id FROM orgs WHERE org_id = :orgId) AND i.incident_creation < :expired" )
           .setParameter( "orgId", orgId ).setParameter( "expired", Date.from( expired ) );
        return query.executeUpdate();
    }

}
