/*
 * Tracks commit points, rows in evs_commit_point that tie an event to an organization, a
 * CommitPointType and a commit time, using native SQL through the Hibernate session. Writers
 * replace an event's row by removing it and inserting a new one, or stamp it with the database's
 * now(); readers find rows whose commit time is older than now minus an expire interval in
 * milliseconds. Expired events come back either as a capped list or streamed to a callback. A
 * streamed event the callback accepts gets its commit time refreshed, so it is not picked up again
 * until the interval passes once more. Terminated events are excluded from event queries.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.CommitPointDAO;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.model.CommitPoint;
import com.mitebex.apex.model.CommitPointType;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.event.EventImpl;
import com.mitebex.apex.services.commitpoint.ExtractEventCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.SQLQuery;
import org.springframework.util.CollectionUtils;

public class CommitPointDAOImpl
    extends GenericDAOImpl
    implements CommitPointDAO
{

    private static final String DELETE_COMMIT_POINT = "DELETE FROM evs_commit_point WHERE ev_id = :eventId";
    private static final String ADD_COMMIT_POINT = "INSERT INTO evs_commit_point(ev_id, org_id, commit_point_type)  VALUES (:eventId, :orgId, :commitPointType)";

    /**
     * Gets the non-terminated events that are check-pointed with one of the given types. Ordered by the event id.
     */
    private static final String GET_EXPIRED_EVENT = "SELECT evs.*" + 
    										" FROM evs" + 
    			                            " JOIN evs_commit_point ON evs.ev_id = evs_commit_point.ev_id" + 
    										" WHERE evs.status NOT LIKE 'TERMINATED%'" +
    										" AND evs_commit_point.org_id = :orgId" +
    			                            " AND commit_point_type IN (:types)" + 
    										" AND commit_time < :expired" + 
    										" ORDER BY evs_commit_point.ev_id";

    /**
     * Same as GET_EXPIRED_EVENT but without the type filter; used when no types are given.
     */
    private static final String GET_ALL_EXPIRED_EVENT = "SELECT evs.*" + 
            " FROM evs" + 
            " JOIN evs_commit_point ON evs.ev_id = evs_commit_point.ev_id" + 
            " WHERE evs.status NOT LIKE 'TERMINATED%'" +
            " AND evs_commit_point.org_id = :orgId" +
            " AND commit_time < :expired" + 
            " ORDER BY evs_commit_point.ev_id";

    /**
     * Oldest commit first, so a limit keeps the points that have been expired longest.
     */
    private static final String GET_EXPIRED_COMMITPOINT = "SELECT ev_id, commit_point_type, commit_time"
            + " FROM evs_commit_point" + " WHERE org_id = :orgId AND commit_time < :expired"
            + " ORDER BY commit_time";

    /**
     * now() is evaluated by the database, so this timestamp follows the database clock, while the
     * expired cutoffs are computed from the JVM clock.
     */
    private static final String UPDATE_COMMIT_POINT = "UPDATE evs_commit_point SET commit_time = now() WHERE ev_id = :eventId";

    @Override
    public int updateOrCreate(long eventId,
                              long orgId,
                              CommitPointType commitPointType)
    {
        // Deleting first means a repeated call leaves one row for the event, carrying the new
        // type; the returned count is that of the insert only.
        remove(eventId);
        final SQLQuery query = getSession().createSQLQuery(ADD_COMMIT_POINT);
        query.setParameter("eventId",
                           eventId);
        query.setParameter("orgId",
                           orgId);
        query.setParameter("commitPointType",
                           commitPointType.toString());
        return query.executeUpdate();
    }

    @Override
    public int updateCommitTimestamp(long eventId)
    {
        final SQLQuery query = getSession().createSQLQuery(UPDATE_COMMIT_POINT);
        query.setParameter("eventId",
                           eventId);
        return query.executeUpdate();
    }

    @Override
    public int remove(long eventId)
    {
        final SQLQuery query = getSession().createSQLQuery(DELETE_COMMIT_POINT);
        query.setParameter("eventId",
                           eventId);
        return query.executeUpdate();
    }

    @Override
    public List<Event> getExpiredEvents(long orgId,
                                        List<CommitPointType> commitPointTypes,
                                        long expire,
                                        int limit)
    {

        SQLQuery query = createQuery(orgId, commitPointTypes, expire);
        // A limit of 0 or less means no cap.
        if (limit > 0)
        {
            query.setMaxResults(limit);
        }
        query.setParameter("orgId", orgId);
        // The cutoff is now minus expire: with expire 3,600,000 ms, events whose commit point is
        // more than an hour old match.
        query.setParameter("expired", new Date(System.currentTimeMillis() - expire));
        return HibernateCastUtil.list(query);
    }
    
    @Override
    public void getExpiredEvents(long orgId,
                                 List<CommitPointType> commitPointTypes,
                                 long expire,
                                 ExtractEventCallback callback,
                                 int fetchSize)
    {

        SQLQuery query = createQuery(orgId, commitPointTypes, expire);
        if (fetchSize > 0) {
            query.setFetchSize(fetchSize);
        }
        query.setParameter("orgId", orgId);
        query.setParameter("expired", new Date(System.currentTimeMillis() - expire));
        // Forward-only scrolling reads rows as they are fetched instead of loading the whole
        // result, with fetchSize as the batch hint; no row cap applies here.
        ScrollableResults scrollableResults = query.scroll(ScrollMode.FORWARD_ONLY);
        while (scrollableResults.next()) {
            Event event = (Event) scrollableResults.get(0);
            // Accepted events get commit_time set to now() in the same session while the scroll is
            // still open, which moves them out of the expired window for later runs.
            if (callback.onReceiveEvent(event)) {
                updateCommitTimestamp(event.getId());
            }
        }
    }
    
    @SuppressWarnings({ "unchecked" })
	@Override
    public List<CommitPoint> getExpiredCommitPoint(long orgId, long expire, int limit)
    {
    	final List<CommitPoint> commitPoints = new ArrayList<CommitPoint>();

    	final SQLQuery query = getSession().createSQLQuery(GET_EXPIRED_COMMITPOINT);
        if (limit > 0)
        {
            query.setMaxResults(limit);
        }
        query.setParameter("orgId", orgId);
        query.setParameter("expired", new Date(System.currentTimeMillis() - expire));
        List<Object[]> results = HibernateCastUtil.list(query);
    	for(Object[] result:results)
    	{
    		// Native queries return whatever numeric type the driver maps the column to, so going
    		// through Number handles any of them.
    		long eventId = ((Number)result[0]).longValue();
    		// valueOf throws IllegalArgumentException if the stored string is not the name of a
    		// CommitPointType constant.
    		CommitPointType type =CommitPointType.valueOf((String)result[1]);
    		Date commitDate= (Date)result[2];
    		CommitPoint point= new CommitPoint();
    		point.setEventId(eventId);
    		// orgId comes from the argument: the query selects only that organization's rows and
    		// does not return the column.
    		point.setOrgId(orgId);
    		point.setTimestamp(commitDate);
    		point.setType(type);
    		commitPoints.add(point);
    	}
    	return commitPoints;
    }
    
    private SQLQuery createQuery(long orgId, List<CommitPointType> commitPointTypes, long expire)
    {
    	SQLQuery query = null;
        // A null or empty type list means all types, so the query without the IN clause is used.
        if(CollectionUtils.isEmpty(commitPointTypes)) {
            // addEntity maps each selected evs row to EventImpl, which is why callers can read
            // Event objects from column 0.
            query = getSession()
                    .createSQLQuery(GET_ALL_EXPIRED_EVENT).addEntity(EventImpl.class);
        }
        else {
            query = getSession()
                    .createSQLQuery(GET_EXPIRED_EVENT).addEntity(EventImpl.class);
            
            List<String> types = commitPointTypes.stream().map(s -> s.toString()).collect(Collectors.toList());
            query.setParameterList("types", types);            
        }
        query.setParameter("orgId", orgId);
        query.setParameter("expired", new Date(System.currentTimeMillis() - expire));
        return query;
    }
    
}
