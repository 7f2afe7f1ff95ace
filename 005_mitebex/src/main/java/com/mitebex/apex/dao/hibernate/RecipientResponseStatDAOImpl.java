/*
 * Computes per-recipient response performance aggregates and response-time trends from
 * RecipientResponseStat rows, using HQL queries on the current Hibernate session.
 * retrievePerformanceStats first builds a map of PerformanceAggregateStat objects keyed by
 * recipient id and filled with display data. It then runs several grouped queries through the
 * shared iterate helper, and each query writes one or two counters into the matching map entry
 * through a StatIterator callback. Every query shares the same date-range filter, the optional
 * reportee filter and a nested parent-chain context clause, whose named parameters
 * createContextClause and addContextParameters must number identically. retrieveTrend instead
 * streams single rows ordered by creation time and averages them into fixed day or week buckets.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.RecipientResponseStatDAO;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.apex.exceptions.TelviRoTooManyResultsException;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientImpl;
import com.mitebex.apex.model.reports.PerformanceAggregateStat;
import com.mitebex.foundation.utility.StringUtility;
import com.mitebex.foundation.utility.TimeUnit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Hibernate;
import org.hibernate.Query;

public class RecipientResponseStatDAOImpl extends DBMetaDataDAOImpl
        implements RecipientResponseStatDAO {
    /**
     * Bucket widths for retrieveTrend: 86,400,000 ms per day, which still fits in int arithmetic
     * before widening to long, and 604,800,000 ms per week.
     */
    private static final long MS_PER_DAY = 24 * 60 * 60 * 1000;
    private static final long MS_PER_WEEK = MS_PER_DAY * 7;

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public Collection<PerformanceAggregateStat> retrievePerformanceStats (
            List<Long> contextRecipientIdList,
            List<Long> reporteeRecipientIdList, Date startDate, Date endDate) {
        // A strictly earlier start is required, so equal start and end dates are rejected too.
        if (startDate == null || endDate == null || !startDate.before(endDate)) {
            throw new IllegalArgumentException(
                    "Start date and end date cannot be null," +
                            " and start date must preceed end date");
        }
        // A null context is allowed; at most four ancestors are accepted, and each adds one nested
        // subquery level in addSubMatch.
        if ((contextRecipientIdList != null && contextRecipientIdList.size()>4) ) {
            throw new IllegalArgumentException("Context cannot be more than 4 levels deep");
        }
        // Callers must pass a non-null reportee list, possibly empty; this cap bounds the size of
        // the in (:recipientList) parameter.
        if (reporteeRecipientIdList.size() > 1000) {
            throw new IllegalArgumentException("Cannot report on more than 1000 users");
        }
        // With neither filter, the date range would be the only restriction, so nothing is queried
        // and an empty list is returned.
        if (  (contextRecipientIdList == null || contextRecipientIdList.isEmpty()) &&
                reporteeRecipientIdList.isEmpty()
        ) {
            return Collections.emptyList();
        }
        // The map holds every recipient the counter queries can return; a counter for which a
        // query yields no row for a recipient is left as PerformanceAggregateStat initialises it.
        Map<Long, PerformanceAggregateStat> statByReporteeId =
                addRecipientUIData(contextRecipientIdList,
                        reporteeRecipientIdList, startDate,
                        endDate);
        // A non-empty reportee list restricts rows to its at most 1000 ids, so this can only
        // trigger when the reportee list is empty and the context alone matches more recipients.
        if (statByReporteeId.size() > 1000) {
            throw new TelviRoTooManyResultsException("Query returned more than 1000 results (" +
            statByReporteeId.size() + ')');
        }
        // Counts all distinct events created in the range per recipient, including rows superseded
        // by later responses; values[1] is the first column after recipient.id.
        iterate("count(distinct eventId) ", "", contextRecipientIdList,
                reporteeRecipientIdList, startDate,
                endDate, statByReporteeId, new StatIterator() {
                    @Override
                    public void iterate(
                            PerformanceAggregateStat stat,
                            Object[] values) {
                        stat.setEventCount((Long) values[1]);
                    }
                });
        // The subquery keeps only each recipient's latest responseReceived row per event, so an
        // event with several responses counts once; rows with a null responseReceived never match
        // the in, so only answered events count. The s alias is the one declared in iterate's from
        // clause.
        iterate("count(distinct s.eventId) ",
                "  and responseReceived in ("
                + "    select max(t.responseReceived)"
                + "    from RecipientResponseStat t"
                + "    where t.eventId = s.eventId"
                + "      and t.recipient.id = s.recipient.id"
                + "    group by t.recipient.id, t.eventId"
                + "  ) ",
                contextRecipientIdList, reporteeRecipientIdList,
                startDate, endDate, statByReporteeId, new StatIterator() {
                    @Override
                    public void iterate(
                            PerformanceAggregateStat stat,
                            Object[] values) {
                        stat.setResponseCount((Long) values[1]);
                    }
                });
        // Escalation counts look at every row in range, not just the latest response, so an event
        // escalated in any row counts.
        iterate("count(distinct eventId) ",
                " and hasManagerEscalation = true ", contextRecipientIdList,
                reporteeRecipientIdList, startDate, endDate, statByReporteeId,
                new StatIterator() {
                    @Override
                    public void iterate(PerformanceAggregateStat stat,
                                        Object[] values) {
                        stat.setManagementEscalationCount((Long) values[1]);
                    }
                }
        );
        iterate("count(distinct eventId) ",
                " and hasPeerEscalation = true", contextRecipientIdList,
                reporteeRecipientIdList, startDate, endDate, statByReporteeId,
                new StatIterator() {
                    @Override
                    public void iterate(PerformanceAggregateStat stat,
                                        Object[] values) {
                        stat.setPeerEscalationCount((Long) values[1]);
                    }
                }
        );
        // Uses the same latest-response restriction as the response count and also requires a
        // POSITIVE contribution, so an event whose latest response is negative does not count as
        // positive even if an earlier response was.
        iterate("count(distinct eventId) ",
                "  and responseReceived in ("
				+ "    select max(t.responseReceived)"
				+ "    from RecipientResponseStat t"
				+ "    where t.eventId = s.eventId"
				+ "      and t.recipient.id = s.recipient.id"
				+ "    group by t.recipient.id, t.eventId"
                + "  )   and (contribution = 'POSITIVE')",
                contextRecipientIdList,
                reporteeRecipientIdList, startDate, endDate, statByReporteeId,
                new StatIterator() {
                    @Override
                    public void iterate(PerformanceAggregateStat stat,
                                        Object[] values) {
                        stat.setPositiveResponseCount((Long) values[1]);
                    }
                }
        );
        iterate("count(distinct eventId) ",
                "  and responseReceived in ("
				+ "    select max(t.responseReceived)"
				+ "    from RecipientResponseStat t"
				+ "    where t.eventId = s.eventId"
				+ "      and t.recipient.id = s.recipient.id"
				+ "    group by t.recipient.id, t.eventId"
                + "  )  and (contribution = 'NEGATIVE')",
                contextRecipientIdList, reporteeRecipientIdList, startDate, endDate,
                statByReporteeId, new StatIterator() {
                    @Override
                    public void iterate(PerformanceAggregateStat stat,
                                        Object[] values) {
                        stat.setNegativeResponseCount((Long) values[1]);
                    }
                }
        );
        // Two aggregate columns, the avg and then the max of the responseReceived to
        // firstScheduled difference built by genAggregateDateDifferenceClause, arrive in values[1]
        // and values[2], computed over latest responses only.
        iterate(genAggregateDateDifferenceClause("avg", "responseReceived",
                "firstScheduled") + ", " +
                genAggregateDateDifferenceClause("max", "responseReceived"
                        , "firstScheduled")
                + " ",
                "  and responseReceived in ("
				+ "    select max(t.responseReceived)"
				+ "    from RecipientResponseStat t"
				+ "    where t.eventId = s.eventId"
				+ "      and t.recipient.id = s.recipient.id"
				+ "    group by t.recipient.id, t.eventId"
                + "  ) ",
                contextRecipientIdList, reporteeRecipientIdList, startDate, endDate,
                statByReporteeId,
                new StatIterator() {
                    @Override
                    public void iterate(PerformanceAggregateStat stat,
                                        Object[] values) {
                        // A null aggregate, which occurs when there is nothing to aggregate, is
                        // stored as 0.
                        Double val1 = (values[1] == null ? new Double(0)
                                : (Double) values[1]);
                        Double val2 = (values[2] == null ? new Double(0)
                                : (Double) values[2]);

                        stat.setMeantTimeToRespondInMins(val1);
                        stat.setMaxTimeToRespondInMins(val2);
                    }
                }
        );
        // The map's insertion order is dropped; the output is ordered by display name.
        List<PerformanceAggregateStat> results =
                new ArrayList<PerformanceAggregateStat>(statByReporteeId.values());
        Collections.sort(results, new Comparator<PerformanceAggregateStat>() {
            @Override
            public int compare(PerformanceAggregateStat o1,
                               PerformanceAggregateStat o2) {
                // Display names must be non-null here; addRecipientUIData fills one for every
                // reportee from its Recipient entity when no stat row supplies it.
                return o1.getDisplayName().compareTo(o2.getDisplayName());
            }
        }
        );
        return results;
    }

    /**
     * Reportees are inserted first so each one appears even with no rows in the range. With an
     * empty reportee list, the map is instead built from whatever recipients the date and context
     * filters match. Only the first three selected columns are read.
     */
    private LinkedHashMap<Long, PerformanceAggregateStat> addRecipientUIData (
            List<Long> contextRecipientIdList, List<Long> reporteeRecipientIdList,
            Date newStart, Date newEnd) {
        LinkedHashMap<Long, PerformanceAggregateStat> statByReporteeId =
                new LinkedHashMap<Long, PerformanceAggregateStat>();
        for (Long reporteeId : reporteeRecipientIdList) {
            PerformanceAggregateStat stat = new PerformanceAggregateStat();
            stat.setRecipientId(reporteeId);
            statByReporteeId.put(reporteeId, stat);
        }
        String contextClause = createContextClause(contextRecipientIdList);
        String reporteeClause = createReporteeClause(reporteeRecipientIdList);
        // Because the query groups by displayName and recipientType as well as id, a recipient
        // whose stored name or type differs across rows yields several rows, and each later row
        // overwrites that id's values.
        String queryString = "select recipient.id, displayName"
                + ", recipientType, max(eventCreated)"
                + " from RecipientResponseStat s "
                + "where eventCreated >= :startDate and eventCreated <= :endDate "
                + reporteeClause + contextClause
                + " group by recipient.id, displayName, recipientType";
        // Both dates are bound through TimestampUTCUserType, and iterate and retrieveTrend use the
        // same binding, so every query compares eventCreated the same way.
        Query query = getSession()
                .createQuery(
                queryString)
                .setParameter(
                        "startDate",
                        newStart,
                        Hibernate
                                .custom(
                                        TimestampUTCUserType.class))
                .setParameter(
                        "endDate",
                        newEnd,
                        Hibernate
                                .custom(
                                        TimestampUTCUserType.class));
        // Parameters are bound for exactly the placeholders the two clause builders emitted; the
        // reportee binding is skipped when its clause was empty.
        addContextParameters(query, contextRecipientIdList);
        addReporteeParameters(query, reporteeRecipientIdList, statByReporteeId);
        Iterator<Object[]> statsIt = (Iterator<Object[]>)query.list().iterator();
        while (statsIt.hasNext()) {
            Object[] values = (Object[]) statsIt.next();
            Long id = (Long) values[0];
            PerformanceAggregateStat stat = (PerformanceAggregateStat)
                    statByReporteeId.get(id);
            // A missing entry can only come from an empty reportee list, since a non-empty list
            // restricts rows to ids already in the map.
            if (stat == null) {
                assert reporteeRecipientIdList.isEmpty();
                stat = new PerformanceAggregateStat();
                stat.setRecipientId(id);
                statByReporteeId.put(id, stat);
            }
            stat.setDisplayName((String) values[1]);
            stat.setRecipientType((String) values[2]);
            statByReporteeId.put(id, stat);
        }
        // Reportees with no row in the range still need a name and type, so they are loaded as
        // RecipientImpl entities, which means every reportee id must exist as one.
        for (Long reporteeId : reporteeRecipientIdList) {
            PerformanceAggregateStat stat = (PerformanceAggregateStat)
                    statByReporteeId.get(reporteeId);
            if (StringUtility.isEmptyString(stat.getDisplayName())) {
                Recipient r = (Recipient)
                        getSession().get(RecipientImpl.class, reporteeId);
                stat.setDisplayName(r.getDisplayName());
            }
            if (StringUtility.isEmptyString(stat.getRecipientType())) {
                Recipient r = (Recipient)
                        getSession().get(RecipientImpl.class, reporteeId);
                stat.setRecipientType(r.getCategory().getName());
            }
        }
        return statByReporteeId;
    }

    /**
     * An empty list yields no filter, which leaves recipients limited only by the date range and
     * the context.
     */
    private String createReporteeClause(List<Long> reporteeRecipientIdList) {
        return reporteeRecipientIdList.isEmpty() ? "" :
                "  and recipient.id in (:recipientList) ";
    }

    /**
     * The condition mirrors createReporteeClause, so recipientList is bound exactly when the query
     * string contains it.
     */
    private void addReporteeParameters(Query query,
                                       List<Long> reporteeRecipientIdList,
                                       Map<Long, PerformanceAggregateStat>
                                               statByReporteeId) {
        if (!reporteeRecipientIdList.isEmpty()) {
            query.setParameterList("recipientList", reporteeRecipientIdList);
        }
    }

    /**
     * Reverses a copy of the context so recipient0, the outermost parent test from addSubMatch,
     * gets the last context id. For context [A, B] the reversed list is [B, A], so recipient0=B
     * and recipient1=A: the row's parent belongs to B, and that parent row's own parent belongs to
     * A. The list therefore runs from the farthest ancestor to the nearest.
     */
    private void addContextParameters(Query query,
                                      List<Long> contextRecipientIdList) {
        List<Long> reverseContext = new ArrayList<Long>(contextRecipientIdList == null
                ? Collections.<Long>emptyList() : contextRecipientIdList);
        Collections.reverse(reverseContext);
        for (int i = 0; i < reverseContext.size(); i++) {
            Long recipient = (Long) reverseContext.get(i);
            query.setParameter("recipient" + i, recipient);
        }
    }

    /**
     * The callback receives the map entry for a row and the row itself; values[0] is recipient.id,
     * and the later indexes follow the order of the fields string.
     */
    private interface StatIterator {
        void iterate(PerformanceAggregateStat stat, Object[] values);
    }

    /**
     * A null or empty context yields no clause, which matches addContextParameters binding nothing
     * in that case.
     */
    private String createContextClause(List<Long> contextRecipientIdList) {
        if (contextRecipientIdList == null || contextRecipientIdList.isEmpty()) {
            return "";
        }
        StringBuilder contextClause = new StringBuilder("");
        addSubMatch(contextClause, 0, contextRecipientIdList.size());
        return contextClause.toString();
    }

    /**
     * Both fields and whereClause are concatenated verbatim, so fields must end with a space
     * before from, and a non-empty whereClause must begin with and. Each result row is routed to
     * its map entry by recipient id.
     */
    private void iterate(String fields, String whereClause,
                         List<Long> contextRecipientIdList,
                         List<Long> reporteeRecipientIdList,
                         Date newStart, Date newEnd,
                         Map<Long, PerformanceAggregateStat> statByReporteeId,
                         StatIterator stIt) {
        String queryString = "select recipient.id, " + fields
                + "from RecipientResponseStat s "
                + "where eventCreated >= :startDate and eventCreated <= :endDate " + whereClause
                + ' ' + createContextClause(contextRecipientIdList) +
                createReporteeClause(reporteeRecipientIdList) +
                " group by recipient.id ";
        Query query = getSession().createQuery(
                queryString)
                .setParameter(
                        "startDate",
                        newStart,
                        Hibernate
                                .custom(
                                        TimestampUTCUserType.class))
                .setParameter(
                        "endDate",
                        newEnd,
                        Hibernate
                                .custom(
                                        TimestampUTCUserType.class));
        addContextParameters(query, contextRecipientIdList);
        addReporteeParameters(query, reporteeRecipientIdList, statByReporteeId);
        Iterator<Object[]> statsIt = (Iterator<Object[]>)query.list().iterator();
        while (statsIt.hasNext()) {
            Object[] values = statsIt.next();
            PerformanceAggregateStat stat = (PerformanceAggregateStat) statByReporteeId
                    .get((Long) values[0]);
            // Rows pass the same date, reportee and context filters used to build the map, so
            // every returned id should already have an entry.
            assert stat != null;
            stIt.iterate(stat, values);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Double> retrieveTrend(List<Long> contextRecipientIdList,
                                      Long reporteeRecipientId, Date startDate,
                                      Date endDate, TimeUnit resolution) {
        if (reporteeRecipientId == null) {
            throw new IllegalArgumentException("Reportee cannot be empty");
        }
        // Only DAYS and WEEKS have bucket widths defined.
        if (resolution == null ||
                (resolution != TimeUnit.DAYS && resolution != TimeUnit.WEEKS)) {
            throw new IllegalArgumentException(
                    "Resolution must be DAYS or WEEKS");
        }
        long advanceMs = resolution == TimeUnit.DAYS ? MS_PER_DAY : MS_PER_WEEK;
        Query query = createTrendQuery(contextRecipientIdList,
                reporteeRecipientId);
        // Rows are streamed with Query.iterate in eventCreated order, and the bucketing loop below
        // depends on that ordering.
        Iterator<Object[]> statsIt = query
                .setParameter("startDate", startDate,
                        Hibernate.custom(TimestampUTCUserType.class))
                .setParameter("endDate", endDate,
                        Hibernate.custom(TimestampUTCUserType.class)).iterate();
        List<Double> averagePerDay = new ArrayList<Double>();
        // The date is cloned because currentDate is advanced in place and must not change the
        // caller's startDate.
        Date currentDate = (Date) startDate.clone();
        double currentTotal = 0;
        int itemCountForDay = 0;
        while (statsIt.hasNext()) {
            Object[] stat = statsIt.next();
            Date eventCreated = (Date) stat[0];
            // Response time runs from firstScheduled to responseReceived and is converted to
            // fractional minutes, so 90,000 ms becomes 1.5.
            long timeToRespondInMs = ((Date) stat[1]).getTime() -
                    ((Date) stat[2]).getTime();
            double timeToRespondInMins = timeToRespondInMs / 60000.0d;
            // Closes buckets until reaching the one that contains eventCreated; currentDate +
            // advanceMs - 1 is the last millisecond of the current bucket. For example, with DAYS,
            // a start of Monday 00:00 and a first event on Wednesday 10:00, Monday and Tuesday are
            // emitted as null and the loop stops at Wednesday, which then collects the event.
            while (new Date(currentDate.getTime() + advanceMs - 1)
                    .before(eventCreated)) {
                addAverage(averagePerDay, currentTotal, itemCountForDay);
                currentTotal = 0;
                itemCountForDay = 0;
                currentDate.setTime(currentDate.getTime() + advanceMs);
            }
            currentTotal += timeToRespondInMins;
            itemCountForDay++;
        }
        // Flushes the bucket in progress, which adds one entry even when the query returned no
        // rows.
        addAverage(averagePerDay, currentTotal, itemCountForDay);
        // Pads the remaining buckets up to endDate with null. For example, with no rows, DAYS, a
        // start of Monday 00:00 and an end of Wednesday 00:00, the flush adds Monday and this loop
        // adds Tuesday and Wednesday, giving three nulls.
        while (new Date(currentDate.getTime() + advanceMs - 1).before(endDate)) {
            averagePerDay.add(null);
            currentDate.setTime(currentDate.getTime() + advanceMs);
        }
        return averagePerDay;
    }

    /**
     * Applies the same date and context filters as the aggregate queries, but for a single
     * reportee and without the s alias. Rows with no response are excluded because their response
     * time cannot be computed.
     */
    private Query createTrendQuery(List<Long> contextRecipientIdList,
                                   Long reporteeRecipientId) {
        String contextClause = createContextClause(contextRecipientIdList);
        Query query = getSession().createQuery(
                "select eventCreated, responseReceived, firstScheduled "
                        + "from RecipientResponseStat where eventCreated >= :startDate"
                        + " and eventCreated <= :endDate "
						+ " and responseReceived != null "
                        + " and recipient.id = :reportee " + contextClause
                        + "order by eventCreated ");
        query.setParameter("reportee", reporteeRecipientId);
        addContextParameters(query, contextRecipientIdList);
        return query;
    }

    /**
     * Recursive: each level opens a parent-in subquery bound to :recipient<index> and nests the
     * next level inside it before closing, so the parentheses balance. Size 2 gives " and parent
     * in (from RecipientResponseStat where recipient.id = :recipient0 and parent in (from
     * RecipientResponseStat where recipient.id = :recipient1) ) ".
     */
    private void addSubMatch(StringBuilder chainHQL, int index, int size) {
        if (index < size) {
            chainHQL.append(" and parent in (from RecipientResponseStat where recipient.id = :recipient").append(
                    index);
            addSubMatch(chainHQL, index + 1, size);
            chainHQL.append(") ");
        }
    }

    /**
     * An empty bucket gets null rather than 0, so callers can tell a bucket with no data from an
     * average of zero.
     */
    private void addAverage(List<Double> averagePerDay, double currentTotal,
                            int itemCountForDay) {
        if (itemCountForDay > 0) {
            averagePerDay.add(Double.valueOf(currentTotal / itemCountForDay));
        } else { // no data for this day
            averagePerDay.add(null);
        }
    }
}
