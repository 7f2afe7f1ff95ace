/*
 * Builds per-recipient performance statistics and per-period response-time trends by running HQL
 * queries over a UTC date window. retrievePerformanceStats validates its inputs, seeds a map of
 * stats through addRecipientUIData, then calls iterate once per metric; each call binds the same
 * date, context and reportee parameters and hands every row to a StatIterator callback that fills
 * one field. retrieveTrend streams rows for one recipient and buckets their response times into
 * consecutive day or week periods. All query text and parameter names come from the STRINGS table,
 * filled by decode when the class loads.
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

public class RecipientResponseStatDAOImpl extends DBMetaDataDAOImpl implements RecipientResponseStatDAO {
	/**
	 * 86,400,000 ms; the product is computed in int arithmetic before widening to long.
	 */
	private static final long MS_PER_DAY = (24 * 60 * 60 * 1000);
	/**
	 * 7*24*60*60*1000 is 604,800,000, still below the int maximum of 2,147,483,647, so the int
	 * multiplication does not overflow.
	 */
	private static final long MS_PER_WEEK = (7 * 24 * 60 * 60 * 1000);
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.RecipientResponseStatDAO#retrievePerformanceStats(java.util.List, java.util.List, java.util.Date, java.util.Date)
	 */
	public Collection<PerformanceAggregateStat> retrievePerformanceStats(
			List<Long> contextIds, List<Long> reporteeIds, Date startDate,
			Date endDate) {
		
		// The window must be non-empty: equal start and end dates are rejected as well as reversed
		// ones.
		if (startDate == null || endDate == null || !startDate.before(endDate))
			throw new IllegalArgumentException(STRINGS[11]);
		
		// A null context list is allowed, but more than four ids is not.
		if (contextIds != null && contextIds.size() > 4) 
			throw new IllegalArgumentException(STRINGS[2]);
		
		// reporteeIds is dereferenced without a null check here and below, so callers must pass a
		// list, possibly empty.
		if (reporteeIds.size() > 1000) 
			throw new IllegalArgumentException(STRINGS[16]);
		
		// if both lists are empty there is nothing to report on
		if ((contextIds == null || contextIds.isEmpty()) && reporteeIds.isEmpty())
			return Collections.emptyList();
		
		// When reporteeIds is empty the map is filled from query rows instead, so the 1000-entry
		// limit is checked on the result rather than only on the input.
		Map<Long, PerformanceAggregateStat> results = addRecipientUIData(contextIds, reporteeIds, startDate, endDate);
		if (results.size() > 1000)
			throw new TelviRoTooManyResultsException(STRINGS[13] + results.size());
		
		// Every pass reads the recipient id from column 0 and its value from column 1; this first
		// pass uses no extra match text.
		iterate(STRINGS[7], "", contextIds, reporteeIds, startDate, endDate, results, new StatIterator() {
			public void iterate(PerformanceAggregateStat stat, Object[] result) {
				stat.setEventCount((Long) result[1]);
			}
		});
		
		
		String matchClause = STRINGS[12];
		iterate(STRINGS[10],STRINGS[12], contextIds, reporteeIds, startDate, endDate, results, new StatIterator() {
			public void iterate(PerformanceAggregateStat stat, Object[] result) {
				stat.setResponseCount((Long) result[1]);
			}
		});
		
		iterate(STRINGS[7],STRINGS[15], contextIds, reporteeIds, startDate, endDate, results, new StatIterator() {
			public void iterate(PerformanceAggregateStat stat, Object[] result) {
				stat.setManagementEscalationCount((Long) result[1]);
			}
		});
		
		iterate(STRINGS[7],STRINGS[3], contextIds, reporteeIds, startDate, endDate, results, new StatIterator() {
			public void iterate(PerformanceAggregateStat stat, Object[] result) {
				stat.setPeerEscalationCount((Long) result[1]);
			}
		});
		
		iterate(STRINGS[7],STRINGS[6], contextIds, reporteeIds, startDate, endDate, results, new StatIterator() {
			public void iterate(PerformanceAggregateStat stat, Object[] result) {
				stat.setPositiveResponseCount((Long)result[1]);
			}
		});
		
		iterate(STRINGS[7],STRINGS[4], contextIds, reporteeIds, startDate, endDate, results, new StatIterator() {
			public void iterate(PerformanceAggregateStat stat, Object[] result) {
				stat.setNegativeResponseCount((Long) result[1]);
			}
		});
										  
		// The combined select yields two aggregates that the callback below reads as columns 1 and
		// 2, mean then maximum.
		String secondsDiffClause = genAggregateDateDifferenceClause(STRINGS[9] ,
																STRINGS[14],
																STRINGS[1]);
											    
		String clause = secondsDiffClause + STRINGS[8] + genAggregateDateDifferenceClause(STRINGS[5],
																  STRINGS[14],
																  STRINGS[1]) + " "; 
		iterate(clause, 
				STRINGS[12], contextIds, reporteeIds, startDate, endDate, results, new StatIterator() {
			public void iterate(PerformanceAggregateStat stat, Object[] result) {
				// An aggregate comes back null when no rows feed it, and is reported as 0 minutes.
				Double meanTime = result[1] == null ? new Double(0) : (Double) result[1];
				Double maxTime = result[2] == null ? new Double(0) : (Double) result[2];
				stat.setMeantTimeToRespondInMins(meanTime);
				stat.setMaxTimeToRespondInMins(maxTime);
			}
		});
		
		// The map keeps reportee order; the returned list is re-sorted by display name.
		List<PerformanceAggregateStat> list = new ArrayList<PerformanceAggregateStat>(results.values());
		Collections.sort(list, new Comparator<PerformanceAggregateStat>() {
			public int compare (PerformanceAggregateStat stat1, PerformanceAggregateStat stat2) {
				return stat1.getDisplayName().compareTo(stat2.getDisplayName());
			}
		});
		return list;
	}

	/**
	 * Creates one stat per reportee in list order, runs the name and type query, then loads any
	 * recipient whose name or type is still blank so every seeded stat ends up labelled.
	 */
	private LinkedHashMap<Long, PerformanceAggregateStat> addRecipientUIData(List<Long> contextIds, List<Long> reporteeIds, Date startDate, Date endDate) {
		LinkedHashMap<Long, PerformanceAggregateStat> results = new LinkedHashMap<Long, PerformanceAggregateStat>();
		for (Long recipientId : reporteeIds) {
			PerformanceAggregateStat stat = new PerformanceAggregateStat();
			stat.setRecipientId(recipientId);
			results.put(recipientId, stat);
			
		}
		String contextClause = createContextClause(contextIds);
		String subClause = createReporteeClause(reporteeIds);
		
		// get UI data
		String query = STRINGS[24] + subClause + contextClause + STRINGS[23];
		// Dates are bound with the UTC timestamp type, the same way iterate and retrieveTrend bind
		// them, so all passes see one window.
		Query q = getSession().createQuery(query).setParameter(STRINGS[17], startDate, Hibernate.custom(TimestampUTCUserType.class)).
				   								 setParameter(STRINGS[20], endDate, Hibernate.custom(TimestampUTCUserType.class));
		addContextParameters(q, contextIds);
		addReporteeParameters(q, reporteeIds, results);
		
		
    	List list = q.list();
		for (Object o : list) {
			Object[] result = (Object[]) o;
			Long recipientId = (Long) result[0];
			PerformanceAggregateStat stat = results.get(recipientId);
			if (stat == null) {
				// A row for an unseeded recipient is expected only when no reportee filter was
				// applied.
				assert reporteeIds.isEmpty();
				stat = new PerformanceAggregateStat();
				stat.setRecipientId(recipientId);
				results.put(recipientId, stat);
			}
			stat.setDisplayName((String)result[1]);
			stat.setRecipientType((String)result[2]);
			results.put(recipientId, stat);
		}
		
		// fill in names and types for recipients the query did not return
		for (Long recipientId : reporteeIds) {
			PerformanceAggregateStat stat = results.get(recipientId);
			// Each missing field triggers its own session get for the recipient.
			if (StringUtility.isEmptyString(stat.getDisplayName())) {
				Recipient recipient = (Recipient) getSession().get(RecipientImpl.class, recipientId);
				stat.setDisplayName(recipient.getDisplayName()); 
			}
			if (StringUtility.isEmptyString(stat.getRecipientType())) {
				Recipient recipient = (Recipient) getSession().get(RecipientImpl.class, recipientId);
				stat.setRecipientType(recipient.getCategory().getName());
			}
		}		
		
		return results;
	}

	private String createReporteeClause(List<Long> reporteeIds) {
		// This clause and addReporteeParameters both test isEmpty, so the reportee parameter is
		// bound exactly when the query text contains it.
		String subClause = reporteeIds.isEmpty() ? "" : STRINGS[29];
		return subClause;
	}

	private void addReporteeParameters(Query query, List<Long> reporteeIds, Map<Long, PerformanceAggregateStat> results) {
		if (!reporteeIds.isEmpty())
			query.setParameterList(STRINGS[30], reporteeIds);
	}

	// context ids are bound in reverse order of the list
	private void addContextParameters(Query q, List<Long> contextIds) {
		// A null list is treated as empty, and the copy keeps the caller's list from being
		// reversed.
		List<Long> reversedIds = new ArrayList<Long>(contextIds == null ? Collections.<Long>emptyList() : contextIds);
		Collections.reverse(reversedIds);
		for (int i = 0; i < reversedIds.size(); i++) {
			Long id = reversedIds.get(i);
			// Names are the prefix plus the index: ids [10, 20, 30] bind 30 to index 0, 20 to
			// index 1 and 10 to index 2, matching the indexes addSubMatch writes.
			q.setParameter(STRINGS[0]+i, id);
		}
	}

	private String createContextClause(List<Long> contextIds) {
		String contextClause  = "";
		if (contextIds != null && !contextIds.isEmpty()) {
			StringBuilder sb = new StringBuilder("");
			addSubMatch (sb, 0, contextIds.size());
			contextClause = sb.toString();
		}
		return contextClause;
	}

	private void iterate(String select, String match, List<Long> contextIds, List<Long> reporteeIds, Date startDate,
						 Date endDate, Map<Long, PerformanceAggregateStat> results, StatIterator iter) {
		
		// The cast adds a space between the match text and the context clause; context and
		// reportee clauses are added only when their lists are non-empty.
		String query = STRINGS[27] + select + STRINGS[28] 
						         + STRINGS[25] + match + (char)32 + createContextClause(contextIds) 
						         + createReporteeClause(reporteeIds)
						         + STRINGS[26];
		
		Query q = getSession().createQuery(query).setParameter(STRINGS[17], startDate, Hibernate.custom(TimestampUTCUserType.class)).
		  									 setParameter(STRINGS[20], endDate, Hibernate.custom(TimestampUTCUserType.class));
		addContextParameters(q, contextIds);
		addReporteeParameters(q, reporteeIds, results);
	
		List list = q.list();
		for (Object o : list) {
			Object[] result = (Object[]) o;
			Long recipientId = (Long) result[0];
			PerformanceAggregateStat stat = results.get(recipientId);
			// With assertions disabled, a row for an unseeded recipient passes a null stat to the
			// callback.
			assert stat != null;
			iter.iterate(stat, result);
		}
		
	}
	
	/**
	 * Callback for one metric: it receives the stat for the row's recipient and the raw row, whose
	 * column 0 is the recipient id.
	 */
	interface StatIterator {
		public void iterate(PerformanceAggregateStat stat, Object[] result);
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.RecipientResponseStatDAO#retrieveTrend(java.util.List, java.lang.Long, java.util.Date, java.util.Date, com.mitebex.foundation.utility.TimeUnit)
	 */
	public List<Double> retrieveTrend(List<Long> contextIds, Long recipientId, Date startDate, Date endDate, TimeUnit units) {
		if (recipientId == null)
			throw new IllegalArgumentException(STRINGS[19]);
		
		// Only days and weeks have a fixed millisecond length here, so other units are rejected.
		if (units == null || !(units == TimeUnit.DAYS || units == TimeUnit.WEEKS))
			throw new IllegalArgumentException(STRINGS[18]);
		
		long msPerUnit = units == TimeUnit.DAYS ? MS_PER_DAY : MS_PER_WEEK;
		
		Query q = createTrendQuery(contextIds, recipientId);
		q.setParameter(STRINGS[17], startDate, Hibernate.custom(TimestampUTCUserType.class)).
		  setParameter(STRINGS[20], endDate, Hibernate.custom(TimestampUTCUserType.class));
		
		List<Double> averages = new ArrayList<Double>();
		Iterator iter = q.iterate();
		// The clone is advanced period by period, leaving the caller's startDate unchanged.
		Date periodStartDate = (Date) startDate.clone();
		double currentTotal = 0;
		int currentCount = 0;
		while (iter.hasNext()) {
			Object[] row = (Object[]) iter.next();
			
			Date dateHappened = (Date)row[0];			
			Date deliveredTime = (Date)row[1];
			Date createdTime = (Date)row[2];
			
			// Response time is delivered minus created; 90,000 ms becomes 1.5 minutes.
			long responseTime = deliveredTime.getTime() - createdTime.getTime();
			double minuteResponseTime = responseTime/(1000.0*60.0);
						
			do {
				// A period covers start to start plus msPerUnit minus 1 ms. A row beyond it closes
				// the current period and advances; the loop repeats, so skipped periods get null.
				// With days, a row 2.5 days after start closes periods 0 and 1 and lands in period
				// 2. Rows must arrive in non-decreasing date order, since periods only move
				// forward.
				if (new Date(periodStartDate.getTime() + msPerUnit - 1).before(dateHappened)) {
					addAverage(averages, currentTotal, currentCount);
					
					// reset for the next time through the top of the loop
					currentTotal = 0;
					currentCount = 0;						
					periodStartDate.setTime(periodStartDate.getTime() + msPerUnit);
					// go for another loop to see if we've filled up more than one period
				} else {
					currentTotal += minuteResponseTime;
					currentCount++;
					break;
				}						
			} while (true);
			 
		}
		
		// add averages for whatever was left over
		addAverage(averages, currentTotal, currentCount);			
		
		// if there are any leftover periods add nulls for them
		do {
			// Whole periods that end before endDate but received no rows are padded with null, so
			// the list covers the window.
			if (new Date(periodStartDate.getTime() + msPerUnit - 1).before(endDate)) {
				averages.add(null);						
				periodStartDate.setTime(periodStartDate.getTime() + msPerUnit);
				// go for another loop to see if we've filled up more than one period
			} else
				break;
		} while (true);
			
		return averages;
	}

	/**
	 * Binds the recipient and context ids; the caller binds the dates afterwards.
	 */
	private Query createTrendQuery(List<Long> contextIds, Long recipientId) {
		String contextClause = createContextClause(contextIds);
		StringBuilder sb = new StringBuilder(STRINGS[31]);
		sb.append(contextClause);
		sb.append(STRINGS[33]);
		Query q = getSession().createQuery(sb.toString());
		q.setParameter(STRINGS[32], recipientId);
		addContextParameters(q, contextIds);
		
		return q;
	}

	// builds the nested sub-match clauses recursively
	private void addSubMatch(StringBuilder sb, int loopIndex, int max) {
		// For max 2 this appends fragment 21 with 0, fragment 21 with 1, then fragment 22 twice,
		// so each opening is closed in reverse order.
		if (loopIndex < max) {
			sb.append(STRINGS[21]).append(loopIndex);
			addSubMatch (sb, loopIndex+1, max);
			sb.append(STRINGS[22]);
		}
	}

	private void addAverage(List<Double> averages, double currentTotal, int currentCount) {
		// A period with no rows yields null rather than 0.0/0, which would be NaN.
		if (currentCount > 0) {
			Double averageTime = new Double(currentTotal/currentCount);
			averages.add(averageTime);
		} else {
			averages.add(null);
		}
	}
	
	/**
	 * Code above addresses entries by fixed index, so the order of the 34 entries must not change.
	 */
	private static final String[] STRINGS = new String[34];
	static 
	{
		for (int i = 0; i < STRINGS.length; i++) {
			STRINGS[i] = decode("");
		}
	}

	// strings are stored XOR-encoded with a repeating five-character key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key depends only on the character's position modulo 5, and applying the same XOR
			// twice restores the input.
			switch (i % 5) {
			case 0:
				key = 4;
				break;
			case 1:
				key = 120;
				break;
			case 2:
				key = 107;
				break;
			case 3:
				key = 68;
				break;
			default:
				key = 64;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning returns one shared instance per distinct decoded string.
		return new String(chars).intern();
	}

}
