/*
 * Plain data holder for one node-to-node communication measurement, with getters and setters and
 * no checks or derived values.
 */
package com.mitebex.apex.model.statistics;

import java.util.Date;

/**
 * One measurement of the communication between this node and a remote node: its type (latency,
 * interruption or asymmetry), its value and when it was taken.
 */
public class NodeCommunicationStatistics {

    private long id;
    /**
     * The local and remote nodes are plain ids, not references; nothing here checks that they
     * differ or exist.
     */
    private long nodeId;
    private long remoteNodeId;
    private NodeCommunicationStatisticsType type;
    /**
     * A long with no unit fixed here; what it counts is read together with type.
     */
    private long value;
    /**
     * Kept as the Date object passed in, so a caller that changes that Date later changes this
     * record too.
     */
    private Date createTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getNodeId() {
        return nodeId;
    }

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

    public long getRemoteNodeId() {
        return remoteNodeId;
    }

    public void setRemoteNodeId(long remoteNodeId) {
        this.remoteNodeId = remoteNodeId;
    }

    public NodeCommunicationStatisticsType getType() {
        return type;
    }

    public void setType(NodeCommunicationStatisticsType type) {
        this.type = type;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
