/*
 * Runs native SQL retention operations for one org's incidents. Each method computes a cutoff of
 * today's UTC midnight minus retentionPeriod days, and treats incidents created before it as
 * expired. getOldIncidents pages through expired incident ids, and the purge methods delete
 * expired rows and return the number deleted. Attachments are matched through their incident rows,
 * so purgeIncidentAttachments must run before purgeIncidents; once the incidents are deleted, the
 * EXISTS clause matches nothing.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.IncidentDAO;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.Date;

import org.hibernate.Query;

public class IncidentDAOImpl extends GenericDAOImpl implements IncidentDAO {

    @Override
    public Set<String> getOldIncidents( long orgId, int retentionPeriod, int offset, int limit ) {
        // Truncating an Instant to days uses UTC. For example, retentionPeriod 30 gives midnight
        // UTC thirty days before today, and a retentionPeriod of 0 gives today's midnight.
        Instant expired = Instant.now().truncatedTo( ChronoUnit.DAYS ).minus( retentionPeriod, ChronoUnit.DAYS );
        // Ordering by when_created keeps offset/limit pages consistent between calls while the
        // rows are unchanged. Ids are cast to text in SQL.
        Query query = getSession().createSQLQuery(
            "SELECT CAST(i.incident_id AS VARCHAR) FROM incidents i WHERE i.org_id = :orgId AND i.when_created < :expired ORDER BY i.when_created LIMIT :limit OFFSET :offset")
            .setParameter( "orgId", orgId ).setParameter( "expired", Date.from( expired ) ).setParameter( "limit", limit )
            .setParameter( "offset", offset );
        List<Object> resultList = query.list();
        // Collecting into a Set discards the SQL ordering.
        return resultList.stream().map( Object::toString ).collect( Collectors.toSet() );
    }

    @Override
    public long purgeIncidentAttachments(long orgId, int retentionPeriod) {
        Instant expired = Instant.now().truncatedTo( ChronoUnit.DAYS ).minus( retentionPeriod, ChronoUnit.DAYS );
        Query query = getSession().createSQLQuery(
            "DELETE FROM incident_attachments ia "
                + "WHERE EXISTS ("
                + "  SELECT 1 FROM incidents i "
                + "  WHERE i.incident_id = ia.incident_id "
                + "  AND i.org_id = :orgId "
                + "  AND i.when_created < :expired)" )
           .setParameter( "orgId", orgId ).setParameter( "expired", Date.from( expired ) );
        // executeUpdate returns the number of attachment rows deleted.
        return query.executeUpdate();
    }

    @Override
    public long purgeIncidents(long orgId, int retentionPeriod) {
        // The cutoff matches the one in purgeIncidentAttachments, so both calls remove the same
        // set of incidents' data on the same day.
        Instant expired = Instant.now().truncatedTo( ChronoUnit.DAYS ).minus( retentionPeriod, ChronoUnit.DAYS );
        Query query = getSession().createSQLQuery(
                "DELETE FROM incidents i WHERE i.org_id = :orgId AND i.when_created < :expired" )
            .setParameter( "orgId", orgId ).setParameter( "expired", Date.from( expired ) );
        return query.executeUpdate();
    }

}
