/*
 * Stores node communication statistics and answers questions about a pair of nodes over a date
 * range, running Hibernate queries on the current session. The static initializer builds every
 * query text and named-parameter name with decode, and every method depends on that. The three
 * per-pair lookups share setQueryParameters, which binds the same five parameters and changes only
 * the statistics type. Each lookup turns a null single result into false or zero. save reads a
 * time from the database and uses it to adjust the record's creation time before storing it.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.CommunicationStatisticsDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.statistics.NodeCommunicationStatistics;
import com.mitebex.apex.model.statistics.NodeCommunicationStatisticsType;
import com.mitebex.foundation.log.LogProxy;

import java.util.Calendar;
import java.util.Date;

import org.hibernate.Query;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class CommunicationStatisticsDAOImpl extends HibernateDaoSupport implements CommunicationStatisticsDAO {
	private LogProxy logProxy = new LogProxy(getClass());

	/**
	 * Named-parameter names by position. Index 2 takes a node id in both save and
	 * setQueryParameters, and index 1 takes a date in both purgeExpired and setQueryParameters, so
	 * reordering the array changes every query's bindings.
	 */
	private static final String[] PARAM_NAMES;
	static {
		// Java allows assigning the static finals declared further down because this block only
		// writes them; each must be assigned exactly once.
		QUERY_INTERRUPTED_TIMES = decode("");
		QUERY_CHECK_ASYMMETRIC_EXISTS = decode("");
		PURGE_DATA = decode("");
		QUERY_GENERAL_CLOSURE = decode("");
		QUERY_DATABSE_TIME = decode("");
		QUERY_AVERAGE_LATENCY = decode("");
		PARAM_NAMES = new String[] { decode(""), decode(""), decode(""), decode(""), decode("") };
	}

	// Strings are stored XOR-masked with a rolling five-value key.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 9;
				break;
			case 1:
				key = 84;
				break;
			case 2:
				key = 23;
				break;
			case 3:
				key = 45;
				break;
			default:
				key = 49;
			}
			// XOR with the same key undoes itself, so decoding an output of decode gives back its
			// input.
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	@Override
	public void save(NodeCommunicationStatistics nodeCommunicationStatistics) {

		if (nodeCommunicationStatistics == null) {
			throw new TelviRoInvalidArgumentException(
					getLogProxy().logString(LogMessages.INVALID_COMMUNICATION_STAT_DATA));

		}

		// Reads one Date for this record's node id; a null result leaves the creation time
		// unchanged.
		Query query = (getSession()).createQuery(QUERY_DATABSE_TIME);
		query.setParameter(PARAM_NAMES[2], nodeCommunicationStatistics.getNodeId());
		Date time = (Date) query.uniqueResult();
		if (time != null) {
			// The current clock supplies the date and hour, and the database time supplies minute,
			// second and millisecond. With the clock at 14:05:10.000 and a database time of
			// 13:59:42.250, the creation time becomes 14:59:42.250.
			Calendar finalDate = Calendar.getInstance();
			Calendar originalDate = Calendar.getInstance();
			originalDate.setTime(time);

			finalDate.set(Calendar.MINUTE, originalDate.get(Calendar.MINUTE));
			finalDate.set(Calendar.SECOND, originalDate.get(Calendar.SECOND));
			finalDate.set(Calendar.MILLISECOND, originalDate.get(Calendar.MILLISECOND));
			nodeCommunicationStatistics.setCreateTime(finalDate.getTime());
		}
		getHibernateTemplate().saveOrUpdate(nodeCommunicationStatistics);
	}

	@Override
	public boolean isAsymmetric(Node node1, Node node2, Date from, Date to) {
		Query query = (getSession()).createQuery(QUERY_CHECK_ASYMMETRIC_EXISTS);

		setQueryParameters(query, node1, node2, from, to, NodeCommunicationStatisticsType.ASYMMETRIC);

		// Any positive value means asymmetric; a null result counts as none.
		Long result = (Long) query.uniqueResult();
		if (result == null) {
			return false;
		}
		return (result > 0);
	}

	@Override
	public long interruptedTimes(Node node1, Node node2, Date from, Date to) {
		Query query = (getSession()).createQuery(QUERY_INTERRUPTED_TIMES);

		setQueryParameters(query, node1, node2, from, to, NodeCommunicationStatisticsType.INTERRUPTION);

		Long result = (Long) query.uniqueResult();
		if (result == null) {
			return 0;
		}
		return result;
	}

	@Override
	public double averageLatency(Node node1, Node node2, Date from, Date to) {
		Query query = (getSession()).createQuery(QUERY_AVERAGE_LATENCY);
		setQueryParameters(query, node1, node2, from, to, NodeCommunicationStatisticsType.LATENCY);

		// A null result maps to 0, so callers cannot tell an empty range from a real zero average.
		Double result = (Double) query.uniqueResult();
		if (result == null) {
			return 0;
		}
		return result;
	}

	@Override
	public int purgeExpired(Date expirationDateInMillis) {
		Query query = (getSession()).createQuery(PURGE_DATA);
		// The cutoff date is bound under the same name that setQueryParameters uses for the range
		// start; executeUpdate returns the number of rows affected.
		query.setParameter(PARAM_NAMES[1], expirationDateInMillis);
		return query.executeUpdate();
	}

	/**
	 * node1 and node2 must be non-null because getId is called on them directly. The type is bound
	 * by its toString form.
	 */
	private void setQueryParameters(Query query, Node node1, Node node2, Date from, Date to,
			NodeCommunicationStatisticsType type) {
		query.setParameter(PARAM_NAMES[1], from);
		query.setParameter(PARAM_NAMES[4], to);
		query.setParameter(PARAM_NAMES[3], type.toString());
		query.setParameter(PARAM_NAMES[2], node1.getId());
		query.setParameter(PARAM_NAMES[0], node2.getId());

	}

	private static final String QUERY_AVERAGE_LATENCY;
	private static final String QUERY_CHECK_ASYMMETRIC_EXISTS;
	private static final String QUERY_DATABSE_TIME;
	private static final String QUERY_GENERAL_CLOSURE;

	private static final String QUERY_INTERRUPTED_TIMES;
	private static final String PURGE_DATA;
	private LogProxy getLogProxy() {
		return logProxy;
	}
}
