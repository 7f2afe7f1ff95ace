/*
 * Deletes one organisation's post-incident rows created before a day-aligned cutoff, using native
 * SQL, and returns the number of rows removed.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.PostIncidentDAO;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import org.hibernate.Query;

public class PostIncidentDAOImpl extends GenericDAOImpl implements PostIncidentDAO
{
    @Override
    public long purgePostIncidents( long orgId, int retentionPeriod )
    {
	    // The cutoff is UTC midnight today minus retentionPeriod days. For example, at 10:15 UTC
	    // with a retention of 30, the cutoff is midnight 30 days earlier. Only rows created
	    // strictly before that moment are deleted.
	    Instant expired = Instant.now().truncatedTo(ChronoUnit.DAYS).minus(retentionPeriod, ChronoUnit.DAYS);

        // The org ID is mapped to its customer_id by a subquery. If no org matches, the comparison
        // is with null and nothing is deleted.
        final Query query = getSession().createSQLQuery( "DELETE " +
                "FROM post_incidents pi " +
                "WHERE pi.org_uuid = (SELECT customer_id FROM orgs WHERE org_id = :orgId) " +
                "AND pi.when_created < :expired" )
	                .setParameter( "orgId", orgId )
	                .setParameter( "expired", Date.from( expired ) );

        return query.executeUpdate();
    }

}
