/*
 * Persists node communication statistics and answers questions about them through Hibernate
 * queries on the current session. Every query text and parameter name is a static constant built
 * once by decode when the class loads. The three read methods bind the same five named parameters
 * through setQueryParameters, each with its own statistics type, and turn a null aggregate into
 * false or zero. save aligns the record's create time with the database clock before writing it,
 * and purgeExpired deletes rows by a cutoff date.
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
     * Named-parameter slots shared by all queries: as the binding code uses them, index 0 takes a
     * node id, 1 the earliest date, 2 the statistics type, 3 the latest date and 4 the second node
     * id.
     */
    private static final String[] PARAM_NAMES = { decode(""), decode(""), decode(""), decode(""), decode("") };

    private static final String QUERY_GENERAL_CLOSURE = decode("");

    private static final String QUERY_CHECK_ASYMMETRIC_EXISTS = decode("");

    private static final String QUERY_INTERRUPTED_TIMES = decode("");

    private static final String QUERY_AVERAGE_LATENCY = decode("");

    private static final String PURGE_DATA = decode("");

    private static final String QUERY_DATABSE_TIME = decode("");

    /**
     * Restores a string literal that is stored in XOR-encoded form.
     */
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys picked by its position modulo 5, so index
        // 7 uses the key for case 2. XOR undoes itself, so the same pass both encodes and decodes.
        // The result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 82;
                    break;
                case 1:
                    key = 34;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 45;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void save(NodeCommunicationStatistics statistics) {

        if (statistics == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_COMMUNICATION_STAT_DATA));
        }

        // Reads the database time for the statistics' node, bound to parameter slot 0.
        Query query = getSession().createQuery(QUERY_DATABSE_TIME);
        query.setParameter(PARAM_NAMES[0], statistics.getNodeId());

        Date dbTime = (Date) query.uniqueResult();

        // With no database time, the create time already set on the statistics is kept.
        if (dbTime != null) {

            Calendar timeSlave = Calendar.getInstance();
            Calendar timeServer = Calendar.getInstance();
            timeServer.setTime(dbTime);

            // Only minute, second and millisecond come from the database; date and hour stay
            // local, so local 14:05:10.200 with database 09:47:33.050 gives 14:47:33.050.
            timeSlave.set(Calendar.MINUTE, timeServer.get(Calendar.MINUTE));
            timeSlave.set(Calendar.SECOND, timeServer.get(Calendar.SECOND));
            timeSlave.set(Calendar.MILLISECOND, timeServer.get(Calendar.MILLISECOND));
            statistics.setCreateTime(timeSlave.getTime());

        }

        // Inserts a new record or updates one Hibernate already knows.
        getHibernateTemplate().saveOrUpdate(statistics);

    }

    @Override
    public boolean isAsymmetric(Node one, Node theOther, Date earliest, Date latest) {

        Query query = getSession().createQuery(QUERY_CHECK_ASYMMETRIC_EXISTS);
        setQueryParameters(query, one, theOther, earliest, latest, NodeCommunicationStatisticsType.ASYMMETRIC);

        // The query yields a count; any positive count means at least one asymmetric record lies
        // in the window.
        Long result = (Long) query.uniqueResult();

        if (result == null) {
            return false;
        }

        return (result > 0 ? true : false);
    }

    @Override
    public long interruptedTimes(Node one, Node theOther, Date earliest, Date latest) {

        Query query = getSession().createQuery(QUERY_INTERRUPTED_TIMES);
        setQueryParameters(query, one, theOther, earliest, latest, NodeCommunicationStatisticsType.INTERRUPTION);

        Long result = (Long) query.uniqueResult();

        // No result is reported as zero interruptions.
        if (result == null) {
            return 0;
        }

        return result;
    }

    @Override
    public double averageLatency(Node one, Node theOther, Date earliest, Date latest) {

        Query query = getSession().createQuery(QUERY_AVERAGE_LATENCY);
        setQueryParameters(query, one, theOther, earliest, latest, NodeCommunicationStatisticsType.LATENCY);

        Double result = (Double) query.uniqueResult();

        // A null average, as when no latency rows match, is returned as 0.0.
        if (result == null) {
            return 0;
        }

        return result;
    }

    @Override
    public int purgeExpired(Date earliest) {

        Query query = getSession().createQuery(PURGE_DATA);
        query.setParameter(PARAM_NAMES[1], earliest);

        // Returns the number of rows deleted.
        return query.executeUpdate();
    }

    /**
     * one, theOther and type must be non-null, because their getters are called without checks.
     */
    private void setQueryParameters(Query query, Node one, Node theOther, Date earliest, Date latest, NodeCommunicationStatisticsType type) {
        query.setParameter(PARAM_NAMES[1], earliest);
        query.setParameter(PARAM_NAMES[3], latest);
        query.setParameter(PARAM_NAMES[2], type.toString());
        query.setParameter(PARAM_NAMES[0], one.getId());
        query.setParameter(PARAM_NAMES[4], theOther.getId());
    }

    private LogProxy getLogProxy() {
        return logProxy;
    }
}
