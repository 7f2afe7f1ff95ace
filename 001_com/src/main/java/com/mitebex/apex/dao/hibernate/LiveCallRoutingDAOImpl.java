package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LiveCallRoutingDAO;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;
import java.util.Date;

import org.hibernate.Query;
import org.hibernate.type.PostgresUUIDType;

/**
 * Hibernate based implementation of the LiveCallRoutingDAO class.
 * <p>
 */
public class LiveCallRoutingDAOImpl extends GenericDAOImpl implements LiveCallRoutingDAO {

    /**
     * Delete any calls that are older than the retention period specified
     *
     * @param orgUuid         This is the owning org.
     * @param retentionPeriod This is the number of days of data to keep (not count or delete)
     * @return Returns the number of rows that were deleted
     */
    public long purgeLiveCallRoutingCalls(UUID orgUuid, int retentionPeriod) {

        // The cutoff is midnight UTC at the start of today, minus retentionPeriod days, so it
        // moves only once a day. With 30, rows created before the start of the UTC day 30 days ago
        // are deleted, and that whole day is kept. With 0, only today's rows survive.
        Instant expired = Instant.now().truncatedTo(ChronoUnit.DAYS).minus(retentionPeriod, ChronoUnit.DAYS);

        Query query = getSession().createSQLQuery("DELETE FROM live_call_routing_calls c WHERE c.org_uuid"
                + " = :orgUuid AND c.when_created < :expired")
                .setParameter("orgUuid", orgUuid, PostgresUUIDType.INSTANCE)
                .setParameter("expired", Date.from(expired));

        // Only rows of the given org are touched. The int count from executeUpdate is widened to
        // long.
        return query.executeUpdate();

    }

    /**
     * Delete any events that are older than the retention period specified
     *
     * @param orgUuid         This is the owning org.
     * @param retentionPeriod This is the number of days of data to keep (not count or delete)
     * @return Returns the number of rows that were deleted
     */
    public long purgeLiveCallRoutingEvents(UUID orgUuid, int retentionPeriod) {

        // Same cutoff as for calls, so calls and events of one org are trimmed to the same day
        // boundary.
        Instant expired = Instant.now().truncatedTo(ChronoUnit.DAYS).minus(retentionPeriod, ChronoUnit.DAYS);

        Query query = getSession().createSQLQuery("DELETE FROM live_call_routing_events e WHERE e.org_uuid "
                + "= :orgUuid AND e.when_created < :expired")
                .setParameter("orgUuid", orgUuid, PostgresUUIDType.INSTANCE)
                .setParameter("expired", Date.from(expired));

        return query.executeUpdate();

    }

}
