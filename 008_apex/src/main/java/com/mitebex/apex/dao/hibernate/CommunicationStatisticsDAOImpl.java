/*
 * Stores communication statistics between node pairs and answers aggregate questions about them
 * using Hibernate sessions from Spring's HibernateDaoSupport. The asymmetric, interruption and
 * latency queries share one where-clause and differ only in the aggregate put in front of it.
 * setQueryParameters binds the same five named parameters for each of them. save stamps part of
 * the record's create time from the database clock before persisting it, and purgeExpired
 * bulk-deletes records at or before a cutoff.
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

public class CommunicationStatisticsDAOImpl extends HibernateDaoSupport implements CommunicationStatisticsDAO
{
    /**
     * Both time bounds are inclusive. The type column is compared as a string, so callers bind the
     * enum's toString value.
     */
    private final static String QUERY_GENERAL_CLOSURE = "from com.mitebex.apex.model.statistics.NodeCommunicationStatistics as stat"
            + " where stat.createTime >= :startTime and stat.createTime <= :endTime and stat.type = :type and stat.nodeId = :nodeId and stat.remoteNodeId = :remoteNodeId";
    private static final String QUERY_CHECK_ASYMMETRIC_EXISTS = "select count(stat) " + QUERY_GENERAL_CLOSURE;
    private static final String QUERY_INTERRUPTED_TIMES = "select sum(stat.value) " + QUERY_GENERAL_CLOSURE;
    private static final String QUERY_AVERAGE_LATENCY = "select avg(stat.value) " + QUERY_GENERAL_CLOSURE;
    private static final String PURGE_DATA = "delete com.mitebex.apex.model.statistics.NodeCommunicationStatistics stat" 
        + " where stat.createTime <= :startTime";
    /**
     * Reads the database's current timestamp, with the node row serving only as a one-row source.
     * If no node has the given id, the query yields no row.
     */
    private static final String QUERY_DATABSE_TIME = "select current_timestamp() from com.mitebex.apex.model.location.NodeImpl as node"
            + " where node.id = :nodeId";

    
    private LogProxy logProxy = new LogProxy(this.getClass());

    public void save(NodeCommunicationStatistics data)
    {
        if (data == null)
        {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_COMMUNICATION_STAT_DATA));
        }
        
        // Take the minutes, seconds and milliseconds of the create time from the database clock.

        Query query = getSession().createQuery(QUERY_DATABSE_TIME);
        query.setParameter("nodeId", data.getNodeId());
        // uniqueResult gives null when no node matches, and the create time then stays as the
        // caller set it.
        Date result = (Date) query.uniqueResult();
        if (result != null)
        {
            // cal keeps the local date and hour, and only minute, second and millisecond come from
            // the database. Example: local 14:05:10.000 with database 14:07:33.250 gives
            // 14:07:33.250 on the local date.
            Calendar cal = Calendar.getInstance();        
            Calendar dcal = Calendar.getInstance();
            dcal.setTime(result);            
            cal.set(Calendar.MINUTE, dcal.get(Calendar.MINUTE));
            cal.set(Calendar.SECOND, dcal.get(Calendar.SECOND));
            cal.set(Calendar.MILLISECOND, dcal.get(Calendar.MILLISECOND));
            data.setCreateTime(cal.getTime());
        }
        // saveOrUpdate inserts a record without an identifier and updates one that already has
        // one.
        getHibernateTemplate().saveOrUpdate(data);
    }
    
    public boolean isAsymmetric(Node node, Node remoteNode, Date startTime, Date endTime)
    {
        Query query = getSession().createQuery(QUERY_CHECK_ASYMMETRIC_EXISTS);
        setQueryParameters(query, node, remoteNode, startTime, endTime, NodeCommunicationStatisticsType.ASYMMETRIC);
        Long result = (Long) query.uniqueResult();
        if (result == null)
        {
            return false;
        }
        
        // A single ASYMMETRIC record in the window is enough to report the pair as asymmetric.
        return (result > 0L);
    }
    
    public long interruptedTimes(Node node, Node remoteNode, Date startTime, Date endTime)
    {
        Query query = getSession().createQuery(QUERY_INTERRUPTED_TIMES);
        setQueryParameters(query, node, remoteNode, startTime, endTime, NodeCommunicationStatisticsType.INTERRUPTION);
        Long result = (Long) query.uniqueResult();
        
        // sum yields null when no INTERRUPTION rows match, and this is reported as zero
        // interruptions.
        if (result == null)
        {
            return 0L;
        }
        
        return result;
    }

    public double averageLatency(Node node, Node remoteNode, Date startTime, Date endTime)
    {
        Query query = getSession().createQuery(QUERY_AVERAGE_LATENCY);
        setQueryParameters(query, node, remoteNode, startTime, endTime, NodeCommunicationStatisticsType.LATENCY);
        Double result = (Double) query.uniqueResult();
        
        // avg yields null when no LATENCY rows match, so a pair with no data also reports 0.
        if (result == null)
        {
            return 0D;
        }
        
        return result;
    }
    
    public int purgeExpired(Date startTime)
    {
        // This is a bulk HQL delete that runs directly in the database. The cutoff is inclusive,
        // and the return value is the number of rows removed.
        Query query = getSession().createQuery(PURGE_DATA);
        query.setParameter("startTime", startTime);
        return query.executeUpdate();
    }
    
    /**
     * node and remoteNode are dereferenced, so neither may be null. They bind nodeId and
     * remoteNodeId separately, so swapping them selects statistics for the opposite direction.
     */
    private void setQueryParameters(Query query, Node node, Node remoteNode, Date startTime, Date endTime, NodeCommunicationStatisticsType type)
    {
        query.setParameter("startTime", startTime);
        query.setParameter("endTime", endTime);
        query.setParameter("type", type.toString());
        query.setParameter("nodeId", node.getId());
        query.setParameter("remoteNodeId", remoteNode.getId());
    }
   
    private LogProxy getLogProxy()
    {
        return this.logProxy;
    }
}
