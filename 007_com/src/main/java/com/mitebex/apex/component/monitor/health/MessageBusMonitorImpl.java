package com.mitebex.apex.component.monitor.health;

import com.mitebex.apex.component.communication.messages.PingMessage;
import com.mitebex.apex.component.node.NodeSubcomponentImpl;
import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.statistics.NodeCommunicationStatistics;
import com.mitebex.apex.model.statistics.NodeCommunicationStatisticsType;
import com.mitebex.apex.services.statistics.CommunicationStatisticsService;
import com.mitebex.apex.services.view.NodeService;
import com.mitebex.foundation.component.communication.MessageBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This component is the implementation of the MessageBusMonitor that runs on every node.
 * <p>This has a check method for the client to invoke to check the status of the MessageBus. The check method will
 * send ping messages to the remote nodes and return the resulting health events. It also has the implementation of the ping
 * handler method {@link #receivePingMessage}</p>
 * <p>
 * The check method is synchronized, so only one check is executed at the same time under a multithreading
 * environment.
 * </p>
 *
 */
public class MessageBusMonitorImpl extends NodeSubcomponentImpl implements MessageBusMonitor {
    private static final long STABLE_TIME = 300000; // 5 minutes

    // Concurrent maps are used to store the status of the nodes.
    private final ConcurrentMap<String, LatencyData> latencyMap = new ConcurrentHashMap<String, LatencyData>();
    private final ConcurrentMap<String, Long> interruptedMap = new ConcurrentHashMap<String, Long>();
    // The element of this map is node identifier and the last logged node snapshot.
    // This map is to record the slow communication node, it is cleaned when the communication recovered.
    private final ConcurrentMap<Long, Node> lastSlowNodeMap = new ConcurrentHashMap<Long, Node>();
    // This map is to record the interrupted communication node, it is cleaned when the communication recovered.
    private final ConcurrentMap<Long, Node> lastInterruptedNodeMap = new ConcurrentHashMap<Long, Node>();
    // This map is to record the asymmetric connection relations.
    private final ConcurrentMap<Long, Node> lastAsymmetricNodeMap = new ConcurrentHashMap<Long, Node>();
    // This map is used to record the startup time of every single node
    private ConcurrentMap<Node, Date> nodeStartupMap = new ConcurrentHashMap<Node, Date>();
    // Start of the current aggregation period
    private Date aggregationStartTime = new Date();
    // This time is used to judge if the ping will be processed or not.
    private AtomicLong nodeStartTime = new AtomicLong(System.currentTimeMillis());
    // The time without two-way communication after which a node is reported as disconnected
    private long disconnectedThreshold;

    private Node currentNode;
    private MessageBus messageBus;
    private NodeService nodeService;
    private CommunicationStatisticsService communicationStatisticsService;
    // the time this node has to run before it is monitored
    private long nodeStableTime = STABLE_TIME; // in millisecond

    /**
     * Creates a new message bus monitor impl
     */
    public MessageBusMonitorImpl() {
    }

    public void setMessageBus(MessageBus messageBus) {
        if (messageBus == null) {
            throw new IllegalArgumentException(messages[5]);
        }
        this.messageBus = messageBus;
    }

    public void setNodeService(NodeService nodeService) {
        if (nodeService == null) {
            throw new IllegalArgumentException(messages[0]);
        }
        this.nodeService = nodeService;
    }

    @Override
    public synchronized List<HealthEvent> checkMessageBus() {
        List<HealthEvent> healthEvents = new ArrayList<HealthEvent>();
        Date currentTime = new Date();

        // Judge if the applied time exceed the stable time
        if (!isNodeStable()) {
            return healthEvents;
        }
        List<Node> allNodes = this.getNodeService().getAllNodes();
        if (isAggregateDue()) {    // 2.1 indicate that it is time to aggregate.
            //2.1.1 Get the statistics from the maps(interruptedMap, latencyMap),
            // and save the health event array for sending with resource state.
            createHealthEvent(healthEvents, allNodes);
            //2.1.3 Update the aggregationStartTime
            this.setAggregationStartTime(new Date());
            //2.1.4 clean the stored statistics in the maps(interruptedMap, latencyMap)
            cleanBufferedStatistcisData();
        }
        // 3. Update the node startup map with started nodes and remove stopped or failed nodes.
        for (Node node : allNodes) {
            // 3.1 skip the current node
            if (node.getId() != this.getMessageBus().getMessageBusId()) {
                switch (node.getActivityStatus()) {
                    case STARTED:
                        if (this.getNodeStartupMap().putIfAbsent(node, currentTime) == null) {
                            logDebug(LogMessages.NODE_STARTUP_DETECTED, new Object[]{node.getId(), node.getURL()});
                        }
                        break;
                    case STOPPED:
                    case FAILED:  // remove the shutdown node from the processing, but no event generated
                        if (this.getNodeStartupMap().remove(node) != null) {
                            logDebug(LogMessages.NODE_SHUTDOWN_DETECTED, new Object[]{node.getId(), node.getURL()});
                        }
                        this.getLastSlowNodeMap().remove(node.getId());
                        this.getLastInterruptedNodeMap().remove(node.getId());
                        this.getLastAsymmetricNodeMap().remove(node.getId());
                        break;
                    default:
                        throw new RuntimeException(messages[1] + node.getActivityStatus());
                }
            }
        }

        // 4. send PING to the started nodes and check their communication
        for (Map.Entry<Node, Date> entry : this.getNodeStartupMap().entrySet()) {
            Node node = entry.getKey();
            Date updateTime = entry.getValue();
            // 4.1 send a ping message to all target nodes
            sendPingMessage(node);
            // 4.2 save interruption and asymmetric traffic statistics
            gatherAndSaveStatisticsData(node);

            if (this.getMessageBus().hasTwoWayCommunication(node.getId())) {
                // update the value in the map
                entry.setValue(currentTime);
                // report recovery only if an asymmetric relation was recorded for this node
                if (this.getLastAsymmetricNodeMap().get(node.getId()) != null) {
                    healthEvents.add(new HealthEvent(HealthNotificationType.NODE_COMMUNICATION_RECOVERY,
                            this.getCurrentNode().getDescription(), node.getDescription(),
                            String.valueOf(this.getAggregationPeriodInMinutes())));
                    // clean communication status
                    this.getLastAsymmetricNodeMap().remove(node.getId());
                }
            } else {
                String notificationKey;
                if (currentTime.getTime() - updateTime.getTime() >= this.getDisconnectedThreshold()) {
                    // 4.3 no two-way communication for longer than the disconnected threshold
                    if (this.getMessageBus().hasInboundCommunication(node.getId())) {
                        notificationKey = messages[3];
                        // reconnection to the target node
                        this.handleConnectionLossWithNode(node);
                    } else if (this.getMessageBus().hasOutboundCommunication(node.getId())) {
                        notificationKey = messages[4];
                        this.handleConnectionLossWithNode(node);
                    } else {
                        notificationKey = messages[2];
                        this.handleConnectionLossWithNode(node);
                    }
                    healthEvents.add(new HealthEvent(HealthNotificationType.NODE_COMMUNICATION_EXCEPTION,
                            notificationKey, node.getDescription(), String.valueOf(this.getDisconnectedThreshold() / 1000)));
                    // update the last node map for recovery judgment
                    if (this.getLastAsymmetricNodeMap().get(node.getId()) == null) {
                        this.getLastAsymmetricNodeMap().put(node.getId(), node);
                    }
                    // Update the time record for the node
                    entry.setValue(currentTime);
                }
            }
        }

        if (isDebugLoggingEnabled()) {
            logDebug(LogMessages.ENUMERATE_NODE_CONNECTIVITY_BEGIN,
                    new Object[] {this.getMessageBus().getMessageBusId(), this.getMessageBus().getURL()});
            for (Node node : nodeStartupMap.keySet()) {
                if (this.getMessageBus().hasTwoWayCommunication(node.getId())) {
                    logDebug(LogMessages.ENUMERATE_NODE_CONNECTIVITY_BIDIRECTIONAL,
                            new Object[] {node.getId(), node.getURL()});
                } else if (this.getMessageBus().hasInboundCommunication(node.getId())) {
                    logDebug(LogMessages.ENUMERATE_NODE_CONNECTIVITY_INBOUND,
                            new Object[] {node.getId(), node.getURL()});
                } else if (this.getMessageBus().hasOutboundCommunication(node.getId())) {
                    logDebug(LogMessages.ENUMERATE_NODE_CONNECTIVITY_OUTBOUND,
                            new Object[] {node.getId(), node.getURL()});
                } else {
                    logDebug(LogMessages.ENUMERATE_NODE_CONNECTIVITY_NONE,
                            new Object[] {node.getId(), node.getURL()});
                }
            }
            logDebug(LogMessages.ENUMERATE_NODE_CONNECTIVITY_END, new Object[0]);
        }

        return  healthEvents;
    }

    /**
     * The ping message handler, it processes the ping message sent from a remote node.
     * If the ping originated from this node, its latency is recorded and saved,
     * else, the source and target are switched and the message is posted back.
     * @param message the ping message
     */
    @Override
    public void receivePingMessage(PingMessage message) {
        // if timing not right, ignore the message
        if (!this.isNodeStable()) {
            logTrace(LogMessages.RECEIVE_PING_NO_STABLE,
                    new Object[] {message.getSourceNodeId(), message.getSourceUrl()});
            return;
        }
        logTrace(LogMessages.RECEIVE_PING, new Object[]{message.getSourceNodeId(), message.getSourceUrl()});
        if (message.getOriginalNodeId() == this.getMessageBus().getMessageBusId()) {
            Date sendTime = message.getSendTime();
            Date receiveTime = new Date();
            long latencyTime = receiveTime.getTime() - sendTime.getTime();

            LatencyData latencyData = this.getLatencyMap().get(message.getSourceUrl());
            if (latencyData == null) {
                latencyData = new LatencyData();
                latencyData.setTotalLatency(latencyTime);
                latencyData.setSampleTimes(1);
            } else {
                latencyData.setTotalLatency(latencyData.getTotalLatency() + latencyTime);
                latencyData.setSampleTimes(latencyData.getSampleTimes() + 1);
            }
            this.getLatencyMap().put(message.getSourceUrl(), latencyData);
            NodeCommunicationStatistics statistics = new NodeCommunicationStatistics();
            statistics.setNodeId(this.getMessageBus().getMessageBusId());
            statistics.setRemoteNodeId(message.getSourceNodeId());
            statistics.setCreateTime(message.getSendTime());
            statistics.setType(NodeCommunicationStatisticsType.LATENCY);
            statistics.setValue(latencyTime);
            this.getCommunicationStatisticsService().save(statistics);
        } else {
            message.switchSourceTarget();
            message.setSourceNodeId(this.getMessageBus().getMessageBusId());
            message.setAttemptTime(null);
            this.getMessageBus().post(message);
        }
    }

    private void sendPingMessage(Node pingTarget) {
        if (this.getMessageBus().getURL().equalsIgnoreCase(pingTarget.getURL()) ||
                this.getMessageBus().getMessageBusId() == pingTarget.getId()) {
            // no need to send ping message back to self
        } else {
            PingMessage message = new PingMessage(this.getMessageBus().getMessageBusId(),
                    this.getMessageBus().getURL(), pingTarget.getURL());
            logTrace(LogMessages.SEND_PING, new Object[]{pingTarget.getId(), pingTarget.getURL()});
            this.getMessageBus().post(message);
        }
    }

    private void gatherAndSaveStatisticsData(Node node) {
        // Get broken times for a certain URL , and save it into DB.
        String targetURL = node.getURL();
        long brokenTimes = this.getMessageBus().getNetworkInterruptedTimes(targetURL);

        if (brokenTimes != 0) {
            Long oldValue = this.getInterruptedMap().get(targetURL);
            if (oldValue == null) {
                this.getInterruptedMap().put(targetURL, brokenTimes);
            } else {
                this.getInterruptedMap().put(targetURL, brokenTimes + oldValue);
            }
            NodeCommunicationStatistics statistics = new NodeCommunicationStatistics();
            statistics.setNodeId(this.getMessageBus().getMessageBusId());
            statistics.setRemoteNodeId(node.getId());
            statistics.setCreateTime(new Date());
            statistics.setType(NodeCommunicationStatisticsType.INTERRUPTION);
            statistics.setValue(brokenTimes);
            this.getCommunicationStatisticsService().save(statistics);
        }

        if (!this.getMessageBus().hasTwoWayCommunication(node.getId())) {
            NodeCommunicationStatistics statistics = new NodeCommunicationStatistics();
            statistics.setNodeId(this.getMessageBus().getMessageBusId());
            statistics.setRemoteNodeId(node.getId());
            statistics.setCreateTime(new Date());
            statistics.setType(NodeCommunicationStatisticsType.ASYMMETRIC);
            statistics.setValue(1L);
            this.getCommunicationStatisticsService().save(statistics);
        }
    }

    private boolean isAggregateDue() {
        return (new Date().getTime() - this.aggregationStartTime.getTime()) >= this.getAggregationPeriod();
    }

    private void cleanBufferedStatistcisData() {
        this.getInterruptedMap().clear();
        this.getLatencyMap().clear();
    }

    private void createHealthEvent(List<HealthEvent> healthEvents, List<Node> allNodes) {
        boolean isNoDisconnectedNodes = true;
        // a.1. Judge if the number of interruptions between two nodes exceeds the drop threshold
        for (Map.Entry<String, Long> entry : this.getInterruptedMap().entrySet()) {
            isNoDisconnectedNodes = false;
            Node targetNode = findNodeBasedOnUrl(entry.getKey(), allNodes);
            if (entry.getValue() > getDropThreshold()) {
                if (targetNode == null) {
                    healthEvents.add(new HealthEvent(HealthNotificationType.NODE_CONNECTION_BROKEN_EXCEEDED,
                            this.getCurrentNode().getDescription(), entry.getKey(),
                            String.valueOf(entry.getValue()),
                            String.valueOf(this.getAggregationPeriodInMinutes())));
                } else {
                    healthEvents.add(new HealthEvent(HealthNotificationType.NODE_CONNECTION_BROKEN_EXCEEDED,
                            this.getCurrentNode().getDescription(), targetNode.getDescription(),
                            String.valueOf(entry.getValue()),
                            String.valueOf(getAggregationPeriodInMinutes())));
                    // record in the last interrupted node map for recovery.
                    if (this.getLastInterruptedNodeMap().get(targetNode.getId()) == null) {
                        this.getLastInterruptedNodeMap().put(targetNode.getId(), targetNode);
                    }
                }
            } else {
                if (targetNode != null && this.getLastInterruptedNodeMap().get(targetNode.getId()) != null) {
                    healthEvents.add(new HealthEvent(HealthNotificationType.NODE_CONNECTION_BROKEN_RECOVERY,
                            this.getCurrentNode().getDescription(), targetNode.getDescription(),
                            String.valueOf(getAggregationPeriodInMinutes())));
                    // clean communication status
                    this.getLastInterruptedNodeMap().remove(targetNode.getId());
                }
            }
        }
        // b. No interruptions in this period: report recovery for the previously interrupted nodes that are running.
        if (isNoDisconnectedNodes) {
            if (!this.getLastInterruptedNodeMap().isEmpty()) {
                for (Map.Entry<Long, Node> entry : this.getLastInterruptedNodeMap().entrySet()) {
                    Node tmpNode = getNodeService().getNodeById(entry.getKey());
                    // Send a recovery notification for a started node
                    if (tmpNode != null && tmpNode.getActivityStatus().equals(ActivityStatus.STARTED)) {
                        healthEvents.add(new HealthEvent(HealthNotificationType.NODE_CONNECTION_BROKEN_RECOVERY,
                                this.getCurrentNode().getDescription(), tmpNode.getDescription(),
                                String.valueOf(getAggregationPeriodInMinutes())));
                    }
                }
                // clean up the previous disconnected node map
                this.getLastInterruptedNodeMap().clear();
            }
        }
        // c. Judge if the average latency to a node exceeds the latency threshold.
        for (Map.Entry<String, LatencyData> entry : this.getLatencyMap().entrySet()) {
            long currentLatencyTime = entry.getValue().getTotalLatency() / entry.getValue().getSampleTimes();
            Node targetNode = findNodeBasedOnUrl(entry.getKey(), allNodes);

            if (currentLatencyTime > this.getLatencyThreshold()) {
                if (targetNode == null) {
                    healthEvents.add(new HealthEvent(HealthNotificationType.NODE_COMMUNICATION_TOO_SLOW,
                            this.getCurrentNode().getDescription(), entry.getKey(),
                            String.valueOf(currentLatencyTime),
                            String.valueOf(getAggregationPeriodInMinutes())));
                } else {
                    healthEvents.add(new HealthEvent(HealthNotificationType.NODE_COMMUNICATION_TOO_SLOW,
                            this.getCurrentNode().getDescription(), targetNode.getDescription(),
                            String.valueOf(currentLatencyTime),
                            String.valueOf(getAggregationPeriodInMinutes())));
                    if (this.getLastSlowNodeMap().get(targetNode.getId()) == null) {
                        this.getLastSlowNodeMap().put(targetNode.getId(), targetNode);
                    }
                }
            } else {
                if (targetNode != null && this.getLastSlowNodeMap().get(targetNode.getId()) != null) {
                    healthEvents.add(new HealthEvent(HealthNotificationType.NODE_COMMUNICATION_TOO_SLOW_RECOVERY,
                            this.getCurrentNode().getDescription(), targetNode.getDescription(),
                            String.valueOf(getAggregationPeriodInMinutes()),
                            String.valueOf(currentLatencyTime)));
                    this.getLastSlowNodeMap().remove(targetNode.getId());
                }
            }
        }
    }

    private boolean isNodeStable() {
        return (System.currentTimeMillis() - nodeStartTime.get()) > getNodeStableTime();
    }

    private long getAggregationPeriodInMinutes() {
        ConfigurationParameter r = this.getNodeComponentContext().getConfiguration().get(ConfigurationParameterKey.NM_AGGREGATION_PERIOD);
        if (r == null) {
            return ConfigurationParameterKey.NM_AGGREGATION_PERIOD.defaultLongValue();
        }
        return r.getIntValue();
    }

    private long getAggregationPeriod() {
        ConfigurationParameter r = this.getNodeComponentContext().getConfiguration().get(ConfigurationParameterKey.NM_AGGREGATION_PERIOD);
        if (r == null) {
            return ConfigurationParameterKey.NM_AGGREGATION_PERIOD.defaultLongValue()*60*1000;
        }
        return r.getIntValue()*60*1000;
    }

    private long getLatencyThreshold() {
        ConfigurationParameter r = this.getNodeComponentContext().getConfiguration().get(ConfigurationParameterKey.NM_LATENCY_THRESHOLD);
        if (r == null) {
            return ConfigurationParameterKey.NM_LATENCY_THRESHOLD.defaultLongValue();
        }
        return r.getIntValue();
    }

    private long getDropThreshold() {
        ConfigurationParameter r = this.getNodeComponentContext().getConfiguration().get(ConfigurationParameterKey.NM_DROP_THRESHOLD);
        if (r == null) {
            return ConfigurationParameterKey.NM_DROP_THRESHOLD.defaultLongValue();
        }

        return r.getIntValue();
    }

    private Node getCurrentNode() {
        if (this.currentNode == null) {
            for (Node node : this.getNodeService().getAllNodes()) {
                if (node.getId() == this.getMessageBus().getMessageBusId()) {
                    currentNode = node;
                    break;
                }
            }
        }
        return currentNode;
    }

    private Node findNodeBasedOnUrl(String targetUrl, List<Node> allNodes) {
        for (Node node : allNodes) {
            if (node.getURL().equalsIgnoreCase(targetUrl)) {
                return node;
            }
        }
        return null;
    }

    private void handleConnectionLossWithNode(Node node) {
        this.getMessageBus().reconnectWithNode(node.getURL(), node.getId());
    }

    private MessageBus getMessageBus() {
        assert(messageBus != null);
        return messageBus;
    }

    private NodeService getNodeService() {
        assert(nodeService != null);
        return nodeService;
    }

    private ConcurrentMap<Node, Date> getNodeStartupMap() {
        assert(nodeStartupMap != null);
        return nodeStartupMap;
    }

    public CommunicationStatisticsService getCommunicationStatisticsService() {
        return communicationStatisticsService;
    }

    public void setCommunicationStatisticsService(CommunicationStatisticsService communicationStatisticsService) {
        if (communicationStatisticsService == null) {
            throw new IllegalArgumentException(messages[6]);
        }
        this.communicationStatisticsService = communicationStatisticsService;
    }

    private void setAggregationStartTime(Date aggregationStartTime) {
        this.aggregationStartTime = aggregationStartTime;
    }

    private ConcurrentMap<String, LatencyData> getLatencyMap() {
        return latencyMap;
    }

    private ConcurrentMap<String, Long> getInterruptedMap() {
        return interruptedMap;
    }

    private ConcurrentMap<Long, Node> getLastSlowNodeMap() {
        return lastSlowNodeMap;
    }

    private ConcurrentMap<Long, Node> getLastInterruptedNodeMap() {
        return lastInterruptedNodeMap;
    }

    private ConcurrentMap<Long, Node> getLastAsymmetricNodeMap() {
        return lastAsymmetricNodeMap;
    }

    public long getDisconnectedThreshold() {
        return disconnectedThreshold;
    }

    public void setDisconnectedThreshold(long disconnectedThreshold) {
        this.disconnectedThreshold = disconnectedThreshold;
    }

    public long getNodeStableTime() {
        return nodeStableTime;
    }

    public void setNodeStableTime(long nodeStableTime) {
        this.nodeStableTime = nodeStableTime;
    }

    static private final String[] messages =
            {"iswgzi^n^wGZ/6:{*r |sz-\bi\u000eewiv\u000b|cvvRhz\u000b|}\u0000wm`gj\ft",
             "yzGIPwa_LJR&fxh&<|q_D\u0018?t'{ JK\u0017",
             "bkvyOJWOx}*fixDw~|Th|p|^k(#29A@:7 ?8334)",
             "a,e+$;#+c&jq9)cw5\u001f\u0019rtI\u0010'~?i#YT\u001c\u001d#8-8(j67g<2#+m<7\u00059'1<<42dc=QP\u0017\u001eKX\u001f",
             "Y\u0001\u0013yngI\u000b_\u000b{R\\}^^J\u001ew____N}YsQAR2`a6 ,=*\"!x/gW.*b` 7:v",
             "RpwO^k?DDWCT\\ZTWPv\u007f.~\u0011\u000f\r\u0004\u0010\u001b\u000eSJJV}lN\\^S\\\t\u0016m",
             "&\u0003s{he`OJFobOKK_^\\JH)\u00068 *<'\u0001\rH.)$\u000e\bsws"};
}
