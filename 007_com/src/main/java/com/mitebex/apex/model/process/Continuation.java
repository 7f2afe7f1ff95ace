/*
 * Plain data holder with getters and setters and no logic, so id and nodeId read 0 and incidentId
 * null until set.
 */
package com.mitebex.apex.model.process;

/**
 * Marks the incident of an event as being continued (its processes resumed) on a node, so that
 * the node does not pick the incident up again while the mark exists.
 */
public class Continuation {

    private long id;
    private String incidentId;
    /**
     * A primitive long, so an unset node reads as 0 rather than null.
     */
    private long nodeId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIncidentId() {
        return incidentId;
    }

    public void setIncidentId(String incidentId) {
        this.incidentId = incidentId;
    }

    public long getNodeId() {
        return nodeId;
    }

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }
}
