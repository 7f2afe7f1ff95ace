/*
 * Declares the storage of node communication statistics and the queries over a time window between
 * two nodes: asymmetry, interruption count and average latency, whole or as a list limited by a
 * sample size in seconds.
 */
package com.mitebex.apex.services.statistics;

import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.statistics.NodeCommunicationStatistics;
import java.util.Date;
import java.util.List;

public interface CommunicationStatisticsService {

    void save(NodeCommunicationStatistics statistics);

    boolean isAsymmetric(Node node, Node otherNode, Date startTime, Date endTime);

    long interruptedTimes(Node node, Node otherNode, Date startTime, Date endTime);

    List<Double> averageLatencyWithMaxSamples(Node node, Node otherNode, Date startTime, Date endTime, long maxSampleSizeInSeconds);

    Double averageLatency(Node node, Node otherNode, Date startTime, Date endTime);
}
