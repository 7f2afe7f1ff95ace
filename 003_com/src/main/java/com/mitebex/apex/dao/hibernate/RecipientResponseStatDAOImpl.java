/*
 * Reads recipient response statistics through Hibernate in three ways: as raw rows for one
 * recipient, as per-reportee aggregates over a date window, and as a day-by-day or week-by-week
 * trend of response times. retrievePerformanceStats first builds a map of stat objects keyed by
 * reportee id with addRecipientUIData. It then runs a series of grouped HQL queries through
 * iterate, and each query's StatIterator callback fills one or two fields of the matching stat. A
 * context list restricts rows through nested parent sub-selects built by addSubMatch, whose
 * parameters :recipient0..n are bound by addContextParameters in reverse list order. Window dates
 * are always bound with the UTC timestamp user type, and the avg/max response-time SQL is picked
 * per database from getCurrentDBMS.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.RecipientResponseStatDAO;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.apex.database.TelviRoSupportedDBMS;
import com.mitebex.apex.exceptions.TelviRoTooManyResultsException;
import com.mitebex.apex.exceptions.TelviRoUnsupportedDatabaseException;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientImpl;
import com.mitebex.apex.model.RecipientResponseStat;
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
import org.hibernate.type.CustomType;

public class RecipientResponseStatDAOImpl extends DBMetaDataDAOImpl implements RecipientResponseStatDAO
{
   /**
    * Bucket widths used by retrieveTrend to step through its window.
    */
   private static final long MS_PER_DAY = 24L * 60L * 60L * 1000L;
   private static final long MS_PER_WEEK = MS_PER_DAY * 7L;
   
   /**
    * Oracle date subtraction yields days, so multiplying by 24 and 60 converts the average and
    * maximum delay to minutes.
    */
   private static final String ORACLE_AVG_MAX_STATS = "avg(cast(stat.responseReceived as date) - cast(stat.firstScheduled as date)) "
      + "* 24.0 * 60.0, max(cast(stat.responseReceived as date) - cast(stat.firstScheduled as date)) * "
      + "24.0 * 60.0 ";
   
   /**
    * The difference is cast to double before dividing by 60.0, so the minutes keep their fraction
    * instead of being truncated.
    */
   private static final String DB2_AVG_MAX_STATS = " avg(cast ( secondsdiff(stat.responseReceived, stat.firstScheduled) as double) "
      + "/ 60.0), max(cast(secondsdiff(stat.responseReceived, stat.firstScheduled)"
      + " as double) / 60.0) ";
   
   /**
    * DATEDIFF(minute, ...) returns whole minutes as an integer, and SQL Server's avg of integers
    * stays integral, which is why numeric2Double also accepts Integer.
    */
   private static final String SQLSERVER_AVG_MAX_STATS = "avg(DATEDIFF(minute,stat.firstScheduled," +
      "stat.responseReceived)), max(DATEDIFF(minute,stat.firstScheduled," +
      "stat.responseReceived)) ";
   
   // postgres
   private static final String POSTGRES_AVG_MAX_STATS =
      "EXTRACT(EPOCH FROM avg(stat.responseReceived - stat.firstScheduled)) / 60.0," +
      " EXTRACT(EPOCH FROM max(stat.responseReceived - stat.firstScheduled)) / 60.0 ";
   
   
   /**
    * Fetch all statistics for a particular recipient.
    * 
    * @see com.mitebex.apex.dao.RecipientResponseStatDAO#getStatisticsForRecipient(long)
    */
   public List<RecipientResponseStat> getStatisticsForRecipient(long recipientId)
   {
      // Returns every stat row for the recipient, in no guaranteed order.
      final String query = "from com.mitebex.apex.model.RecipientResponseStat rrs "
         + "where rrs.recipient.id = :recipientId";
      
      final Query q = getSession().createQuery(query);
      q.setParameter("recipientId", Long.valueOf(recipientId));
      
      return q.list();
   }
   
   public Collection<PerformanceAggregateStat> retrievePerformanceStats(
      final List<Long> contextRecipientIdList, final List<Long> reporteeRecipientIdList,
      final Date startDate, final Date endDate)
   {
      // Equal start and end dates are rejected as well, since before() is false for them.
      if (startDate == null || endDate == null || !startDate.before(endDate))
      {
         throw new IllegalArgumentException(
                           "Start date and end date cannot be null, and start date must preceed end date");
      }
      
      // Each context id adds one nested sub-select level in addSubMatch, so this caps the nesting
      // at four.
      if (contextRecipientIdList != null && contextRecipientIdList.size() > 4)
      {
         throw new IllegalArgumentException("Context cannot be more than 4 levels deep");
      }
      
      // The reportee list is dereferenced without a null check, so callers must pass a list,
      // possibly empty.
      if (reporteeRecipientIdList.size() > 1000)
      {
         throw new IllegalArgumentException("Cannot report on more than 1000 users");
      }
      
      // With context ids but no reportees, the queries are not limited by recipient id and cover
      // every recipient found under that context chain.
      if ((contextRecipientIdList == null || contextRecipientIdList.isEmpty())
         && reporteeRecipientIdList.isEmpty())
      {
         return Collections.emptyList();
      }

      //contains all query results keyed by reportee id
      final Map<Long, PerformanceAggregateStat> statByReporteeId =
         addRecipientUIData(contextRecipientIdList, reporteeRecipientIdList, startDate, endDate); 

      // When no reportees were requested, the map is filled from query rows, so the size can
      // exceed 1000; the check runs before the seven aggregate queries are issued.
      final int numUsers = statByReporteeId.size();
      if (numUsers > 1000)
      {
         throw new TelviRoTooManyResultsException(
            "Query returned more than 1000 results (" + numUsers + ")");
      }
      
      // A reportee with no matching rows never reaches the callback and keeps the stat's default
      // count.
      iterate("count(distinct stat.eventId) ", "", contextRecipientIdList,
              reporteeRecipientIdList, startDate, endDate,
              statByReporteeId, new StatIterator() {
          public void iterate(PerformanceAggregateStat stat, Object[] values)
          {
	          stat.setEventCount((Long) values[1]);
          }
      });

      // Keeps only the row whose responseReceived is the latest for its recipient and event, so
      // each event is judged by its final response; rows with a null responseReceived cannot match
      // the IN list.
      final String lastRecipientResponse =
         "  and stat.responseReceived in ("
         +"    select max(t.responseReceived)"
         +"    from RecipientResponseStat t"
         +"    where t.eventId = stat.eventId"
         +"      and t.recipient.id = stat.recipient.id"
         +"    group by t.recipient.id, t.eventId"
         +"  ) ";

      
      iterate("count(distinct stat.eventId) ", lastRecipientResponse, contextRecipientIdList,
              reporteeRecipientIdList, startDate, endDate,
              statByReporteeId, new StatIterator() {
          public void iterate(PerformanceAggregateStat stat, Object[] values)
          {
	          stat.setResponseCount((Long) values[1]);
          }
      });
	  
      // Escalation counts do not use the latest-response filter, so an event counts if any of its
      // rows carries the flag.
      iterate("count(distinct stat.eventId) ", " and stat.hasManagerEscalation = true ", contextRecipientIdList,
              reporteeRecipientIdList, startDate, endDate,
              statByReporteeId, new StatIterator() {
          public void iterate(PerformanceAggregateStat stat, Object[] values)
          {           
          stat.setManagementEscalationCount((Long) values[1]);
          }
      });

      iterate("count(distinct stat.eventId) ", " and stat.hasPeerEscalation = true", contextRecipientIdList,
              reporteeRecipientIdList, startDate, endDate,
              statByReporteeId, new StatIterator() {
          public void iterate(PerformanceAggregateStat stat, Object[] values)
          {           
          stat.setPeerEscalationCount((Long) values[1]);
          }
      });

      // An event counts as positive only when its latest response's contribution is POSITIVE; an
      // earlier positive response that was later superseded is not counted.
      iterate("count(distinct stat.eventId) ", lastRecipientResponse + 
		   "  and (stat.contribution = 'POSITIVE')", contextRecipientIdList,
		   reporteeRecipientIdList, startDate, endDate,
		   statByReporteeId, new StatIterator() {
          public void iterate(PerformanceAggregateStat stat, Object[] values)
          {	  
	      stat.setPositiveResponseCount((Long) values[1]);
          }
      });

      iterate("count(distinct stat.eventId) ", lastRecipientResponse + 
		   " and (stat.contribution = 'NEGATIVE')", contextRecipientIdList,
		   reporteeRecipientIdList, startDate, endDate,
		   statByReporteeId, new StatIterator() {
          public void iterate(PerformanceAggregateStat stat, Object[] values)
          {	  
	      stat.setNegativeResponseCount((Long) values[1]);
          }
      });

      // values[1] is the average and values[2] the maximum delay in minutes; a null from the
      // database is stored as 0.0.
      iterate(getAvgMaxStatsQuery(), lastRecipientResponse, contextRecipientIdList,
              reporteeRecipientIdList, startDate, endDate,
              statByReporteeId, new StatIterator() {
          public void iterate(PerformanceAggregateStat stat, Object[] values)
          {	  
	      Double val1 = values[1] == null ? new Double(0.0) : numeric2Double(values[1]);
	      Double val2 = values[2] == null ? new Double(0.0) : numeric2Double(values[2]);
	      
		  stat.setMeantTimeToRespondInMins(val1);
	      stat.setMaxTimeToRespondInMins(val2);
          }
      });

      // Results are ordered by display name, not by the input reportee order that the
      // LinkedHashMap keeps.
      final List<PerformanceAggregateStat> results = new ArrayList<PerformanceAggregateStat>(statByReporteeId.values());
      Collections.sort(results, new Comparator<PerformanceAggregateStat>() {
         public int compare(PerformanceAggregateStat o1, PerformanceAggregateStat o2)
         {
            return o1.getDisplayName().compareTo(o2.getDisplayName());
         }
      });
      return results;
   }
   
   /**
    * Converts a numeric query result (Integer, Long or Double) to a Double.
    */
   private Double numeric2Double(Object o)
   {
	   // Integer and Long are widened; any other type must already be a Double, or the cast throws
	   // ClassCastException.
	   if (o instanceof Integer)
	   {
		   return ((Integer)o).doubleValue();
	   }
	   else if (o instanceof Long)
	   {
		   return ((Long)o).doubleValue();
	   } 
	   return (Double)o;
   }

   /**
    * The database-specific query to get avg/max stats.
    * @return the query for the particular database
    */
   private String getAvgMaxStatsQuery()
   {
      // getCurrentDBMS comes from DBMetaDataDAOImpl.
      if (getCurrentDBMS().equals(TelviRoSupportedDBMS.SQLSERVER))
      {
         return SQLSERVER_AVG_MAX_STATS;
      }
      else if (getCurrentDBMS().equals(TelviRoSupportedDBMS.ORACLE))
      {
         return ORACLE_AVG_MAX_STATS;
      }
      else if (getCurrentDBMS().equals(TelviRoSupportedDBMS.POSTGRES))
      {
         return POSTGRES_AVG_MAX_STATS;
      }
      else if (getCurrentDBMS().equals(TelviRoSupportedDBMS.DB2))
      {
         return DB2_AVG_MAX_STATS;
      }
      
      // Because this is reached only from the last aggregate query, the count queries have already
      // run when it throws.
      throw new TelviRoUnsupportedDatabaseException("Invalid database");
   }

   /**
    * Seeds a stat for each requested reportee in list order, so reportees without data in the
    * window still appear. It then copies name, type and organization from the grouped query, and
    * falls back to the Recipient entity for any reportee still missing a name or type.
    */
   LinkedHashMap <Long, PerformanceAggregateStat> addRecipientUIData (List <Long> contextRecipientIdList,
                                                               List <Long> reporteeRecipientIdList, Date newStart, 
                                                               Date newEnd)
   {
      final LinkedHashMap <Long, PerformanceAggregateStat> statByReporteeId = new LinkedHashMap<Long, PerformanceAggregateStat>();
      for (Long reporteeId : reporteeRecipientIdList)
      {
         PerformanceAggregateStat stat = new PerformanceAggregateStat();
         stat.setRecipientId(reporteeId);
         statByReporteeId.put(reporteeId, stat);
      }
      // Get name
      final String contextClause = createContextClause(contextRecipientIdList);
      final String reporteeClause = createReporteeClause(reporteeRecipientIdList);
      // Grouping also includes displayName and recipientType, so a recipient whose rows carry
      // different names returns several rows; the loop below lets the last one win.
      final String queryString = "select recip.id, stat.displayName, stat.recipientType," +
   		"   recip.organization.id, "+
   		"   org.name, "+
   		"  max(stat.eventCreated) from RecipientResponseStat stat join stat.recipient as recip " +
   		"  join recip.organization as org where stat.eventCreated >= :startDate and stat.eventCreated <= :endDate " + reporteeClause +
         contextClause + " group by recip.organization.id, org.name, recip.id, stat.displayName, stat.recipientType";
      
      // Wraps the UTC user type so the window bounds are bound the same way as the
      // Hibernate.custom bindings in iterate and retrieveTrend.
      final CustomType utcType = new CustomType(new TimestampUTCUserType());
      final Query query = getSession().createQuery(queryString)
         .setParameter("startDate", newStart, utcType)
         .setParameter("endDate", newEnd, utcType);
      addContextParameters(query, contextRecipientIdList);
      addReporteeParameters(query, reporteeRecipientIdList);
      List <Object[]> list = query.list();
      for (Object[] values : list)
      {
         final Long id = (Long) values[0];
         PerformanceAggregateStat stat = statByReporteeId.get(id);
         // An unseeded id can only appear when no reportee restriction was applied, as the assert
         // records.
         if (stat == null)
         {
            assert reporteeRecipientIdList.isEmpty();
            stat = new PerformanceAggregateStat();
            stat.setRecipientId(id);
            statByReporteeId.put(id, stat);
         }
         stat.setDisplayName((String)values[1]);
         stat.setRecipientType((String)values[2]);
         stat.setOrgId((Long)values[3]);
         stat.setOrgName((String)values[4]);
         statByReporteeId.put(id, stat);
      }
      
      // The fallback loads the entity with session.get, which returns null for an unknown id, so
      // each requested reportee id must exist as a Recipient.
      for (Long reporteeId : reporteeRecipientIdList)
      {
         final PerformanceAggregateStat stat = statByReporteeId.get(reporteeId);
         if (StringUtility.isEmptyString(stat.getDisplayName()))
         {
            final Recipient r = (Recipient) getSession().get(RecipientImpl.class, reporteeId);
            stat.setDisplayName(r.getDisplayName());
            stat.setOrgId(r.getOrganization().getId());
         }
         if (StringUtility.isEmptyString(stat.getRecipientType()))
         {
            final Recipient r = (Recipient) getSession().get(RecipientImpl.class, reporteeId);
            stat.setRecipientType(r.getCategory().getName());
         }
      }
      
      return statByReporteeId;
   }

   /**
    * Creates a clause based on the requested reportees.
    * @param reporteeRecipientIdList the requested reportees
    * @return a clause restricting reportees if any were requested
    */
   private String createReporteeClause(List <Long> reporteeRecipientIdList)
   {
      // The clause refers to the alias recip, so every query that uses it must alias the recipient
      // as recip.
      return (reporteeRecipientIdList.isEmpty())?"":"  and recip.id in (:recipientList) ";
   }

   /**
    * Adds parameters necessary to fill in a properly-formed query to get data only for specific
    * reportees.
    * @param query the query to be set
    * @param reporteeRecipientIdList the list of reportees' recipient ids to limit the query results to
    */
   private void addReporteeParameters (Query query, List <Long> reporteeRecipientIdList)
   {
      // Binds only when createReporteeClause added the :recipientList placeholder; the two methods
      // must stay in step.
      if (!reporteeRecipientIdList.isEmpty())
      {
         query.setParameterList("recipientList", reporteeRecipientIdList);
      }
   }

   /**
    * Adds parameters necessary to fill in a properly-formed query to get data only for specific
    * contexts.
    * @param query the query to be set
    * @param contextRecipientIdList the list of recipient ids to limit the query results to
    */
   private void addContextParameters (Query query, List <Long> contextRecipientIdList)
   {
      if (contextRecipientIdList == null)
      {
         return;
      }
      // addSubMatch gives :recipient0 to the stat's direct parent, so the list runs from the top
      // of the chain down; for [A, B, C], recipient0=C, recipient1=B and recipient2=A.
      List <Long> reverseContext = new ArrayList <Long> (contextRecipientIdList);
      Collections.reverse(reverseContext);
      for (int i = 0; i < reverseContext.size(); ++i)
      {
         Long recipient = reverseContext.get(i);
         query.setParameter("recipient"+i, recipient);
      }
   }

   /**
    * A null or empty list adds no context restriction.
    */
   private String createContextClause(List <Long> contextRecipientIdList)
   {
      if (contextRecipientIdList == null || contextRecipientIdList.isEmpty())
      {
         return "";
      }
      final StringBuilder contextClause = new StringBuilder();
      addSubMatch(contextClause, 0, contextRecipientIdList.size());
      return contextClause.toString();
   }

   /**
    * Callback that copies one query row's values into the reportee's stat; values[0] is always the
    * recipient id.
    */
   private static interface StatIterator
   {
      public void iterate(PerformanceAggregateStat stat, Object[] values);
   }
   
   /**
    * Runs one grouped query and hands each row to stIt. The fields argument is followed directly
    * by "from", so it must end with a space, as every caller's string does. Grouping by
    * displayName too means a recipient can produce several rows, each passed to the callback in
    * turn.
    */
   private void iterate(String fields, String whereClause, List <Long> contextRecipientIdList,
                           List <Long> reporteeRecipientIdList, Date newStart, Date newEnd,
                           Map <Long, PerformanceAggregateStat> statByReporteeId, StatIterator stIt)
   {
      final String queryString = new StringBuilder()
            .append("select recip.id, ").append(fields)
            .append("from RecipientResponseStat stat join stat.recipient recip ")
            .append("where stat.eventCreated >= :startDate and stat.eventCreated <= :endDate ")
            .append(whereClause)
            .append(' ')
            .append(createContextClause(contextRecipientIdList))
            .append(createReporteeClause(reporteeRecipientIdList))
            .append(" group by recip.id, stat.displayName ")
            .toString();

      final Query query = getSession().createQuery(queryString)
                              .setParameter("startDate", newStart, Hibernate.custom(TimestampUTCUserType.class))
                              .setParameter("endDate", newEnd, Hibernate.custom(TimestampUTCUserType.class));
      addContextParameters(query, contextRecipientIdList);
      addReporteeParameters(query, reporteeRecipientIdList);
      for (Object e : query.list())
      {
         final Object[] values = (Object[]) e;
         // Rows are limited by the same window, context and reportee clauses that seeded the map,
         // which is what the assert relies on.
         final PerformanceAggregateStat stat = statByReporteeId.get((Long) values[0]);
         assert stat != null;
         stIt.iterate(stat, values);
      }
   }

   /**
    * Returns one entry per day or week bucket starting at startDate, each holding the average
    * minutes from firstScheduled to responseReceived for the events created in it, or null for
    * buckets with no events.
    */
   public List <Double> retrieveTrend(List <Long> contextRecipientIdList, 
                                      Long reporteeRecipientId,
                                      Date startDate, 
                                      Date endDate, 
                                      TimeUnit resolution)
   {
      if (reporteeRecipientId == null)
      {
         throw new IllegalArgumentException("Reportee cannot be empty");
      }
      
      // Any other TimeUnit is rejected, since only these two have a fixed bucket width here.
      if (resolution == null || !(resolution == TimeUnit.DAYS || resolution == TimeUnit.WEEKS))
      {
         throw new IllegalArgumentException("Resolution must be DAYS or WEEKS");
      }

      final long advanceMs = (resolution == TimeUnit.DAYS ? MS_PER_DAY : MS_PER_WEEK);
      
      final Query query = createTrendQuery(contextRecipientIdList, reporteeRecipientId);
      // The query orders rows by eventCreated, which lets the loop below walk the buckets forward
      // in a single pass.
      final Iterator <Object []> statsIt = query
         .setParameter("startDate", startDate, Hibernate.custom(TimestampUTCUserType.class))
         .setParameter("endDate", endDate, Hibernate.custom(TimestampUTCUserType.class))
         .iterate();

      final List <Double> averagePerDay = new ArrayList<Double>();
      
      // Cloned because currentDate is advanced with setTime, which would otherwise change the
      // caller's startDate.
      Date currentDate = (Date) startDate.clone();
      double currentTotal = 0;
      int itemCountForDay = 0;
      
      while (statsIt.hasNext())
      {
         final Object [] stat = statsIt.next();
         final Date eventCreated = (Date) stat[0];
         // stat[1] is responseReceived and stat[2] is firstScheduled; a gap of 90,000 ms becomes
         // 1.5 minutes.
         long timeToRespondInMs = ((Date) stat[1]).getTime() - ((Date) stat[2]).getTime();
         double timeToRespondInMins = (double) timeToRespondInMs / (60.0 * 1000.0);
      
         // If our current date range does not contain this event's creation, fill forward
         // averages and change to the next day or week
         //get inclusive boundary
         while (new Date(currentDate.getTime()+advanceMs-1).before(eventCreated))
         {
            // add average and transition to the next day/week
            addAverage(averagePerDay, currentTotal, itemCountForDay);

            // Empty buckets skipped by this inner loop still add a null through addAverage, so
            // bucket positions stay aligned with time.
            currentTotal = 0;
            itemCountForDay = 0;
            currentDate.setTime(currentDate.getTime() + advanceMs);
         }
         // With DAYS and startDate at midnight, the first bucket runs through 23:59:59.999, so an
         // event at the next midnight closes it first.
         currentTotal += timeToRespondInMins;
         itemCountForDay++;
      }
      // Flushes the open bucket, so the list always has at least one entry, null when no rows came
      // back.
      addAverage(averagePerDay, currentTotal, itemCountForDay);

      // Appends null entries, stepping one bucket at a time from currentDate, until a bucket's
      // inclusive end is no longer before endDate.
      while (new Date(currentDate.getTime()+advanceMs-1).before(endDate))
      {
         // pad the remaining days/weeks, which have no data
         averagePerDay.add(null);
         currentDate.setTime(currentDate.getTime() + advanceMs);
      }
      
      return averagePerDay;
   }

   /**
    * Builds the trend query with the reportee and context bound; the caller must still bind
    * startDate and endDate. Rows without a responseReceived are excluded, so unanswered events do
    * not affect the averages.
    */
   private Query createTrendQuery(List<Long> contextRecipientIdList,
       Long reporteeRecipientId)
   {
      final String contextClause = createContextClause(contextRecipientIdList);
      final Query query = getSession().createQuery(
                     "select stat.eventCreated, stat.responseReceived, stat.firstScheduled" +
                     " from RecipientResponseStat stat" +
                     " where stat.eventCreated >= :startDate" + 
                     " and stat.eventCreated <= :endDate "+
                     " and stat.responseReceived != null " + // only include data where responses were received
                     " and stat.recipient.id = :reportee " + contextClause //retrieve for only this reportee
                     + "order by eventCreated ");
      query.setParameter("reportee", reporteeRecipientId);
      addContextParameters(query, contextRecipientIdList);
      return query;
   }

   /**
    * Appends nested sub-selects restricting the stat's parent chain to the context recipients.
    */
   private void addSubMatch(StringBuilder chainHQL, int index, int size)
   {
      // Recurses before closing the parenthesis, so the sub-selects nest; for size 2 this yields
      // "and stat.parent in (from RecipientResponseStat p0 where p0.recipient.id = :recipient0 and
      // p0.parent in (from RecipientResponseStat p1 where p1.recipient.id = :recipient1))".
      if (index < size)
      {
         chainHQL.append(" and ").append(index == 0 ? "stat" : "p" + (index - 1))
            .append(".parent in (from RecipientResponseStat p").append(index)
            .append(" where p").append(index).append(".recipient.id = :recipient").append(index);
         addSubMatch(chainHQL, index + 1, size);
         chainHQL.append(") ");
      }
   }

   /**
    * An empty bucket is recorded as null, not 0, so callers can tell "no data" from a zero
    * average.
    */
   private void addAverage(List <Double> averagePerDay, double currentTotal, int itemCountForDay)
   {
      if (itemCountForDay > 0)
      {
         averagePerDay.add(Double.valueOf(currentTotal / itemCountForDay));
      }
      else
      {
         averagePerDay.add(null);
      }
   }
}
