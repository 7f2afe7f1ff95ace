/*
 * Stores NodeCommunicationStatistics and answers questions about a pair of nodes over a Date
 * range: whether the link is asymmetric, how often it was interrupted, and its average latency.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.statistics.NodeCommunicationStatistics;
import java.util.Date;

public interface CommunicationStatisticsDAO {

    void save(NodeCommunicationStatistics nodeCommunicationStatistics);

    boolean isAsymmetric(Node node1, Node node2, Date from, Date to);

    long interruptedTimes(Node node1, Node node2, Date from, Date to);

    double averageLatency(Node node1, Node node2, Date from, Date to);

    /**
     * Takes a Date cutoff and returns an int.
     */
    int purgeExpired(Date expirationDateInMillis);
}
