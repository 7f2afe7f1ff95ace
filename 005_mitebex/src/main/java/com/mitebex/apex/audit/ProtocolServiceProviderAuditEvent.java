package com.mitebex.apex.audit;

/**
 * ProtocolServiceProviderAuditEvent is used to record the auditing of Telviro specific events
 * that take place when sending alarms using Protocol Service Providers.  This class extends from
 * TelviRoAudit Event.
 */
public class ProtocolServiceProviderAuditEvent extends TelviRoAuditEvent{

    /**
     * The provider id associated with the audit.
     */
    private long protocolProviderId;
    
    /**
     * The node id associated with the audit.
     */
    private long nodeId;
    
    /**
     * Instantiates a newly created Protocol Service Provider Audit event.
     */
    public ProtocolServiceProviderAuditEvent(){
        // Every instance starts as PROTOCOL_PROVIDER_DELIVERY_FAILURE; no constructor takes
        // another type.
        super(TelviRoAuditEventType.PROTOCOL_PROVIDER_DELIVERY_FAILURE);
    }

    /**
     * Gets the protocol provider id.
     * 
     * @return long
     */
    public long getProtocolProviderId() {
        // The provider and node IDs are primitives, so an unset ID reads as 0, not null.
        return protocolProviderId;
    }

    /**
     * Sets the protocol provider id.
     * 
     * @param protocolProviderId the new protocol provider id
     */
    public void setProtocolProviderId(long protocolProviderId) {
        this.protocolProviderId = protocolProviderId;
    }

    /**
     * Gets the node id.
     * 
     * @return long
     */
    public long getNodeId() {
        return nodeId;
    }

    /**
     * Sets the node id.
     * 
     * @param nodeId the new node id
     */
    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }
    
    /**
     * The lineNumber associated with the audit.
     */
    private Integer lineNumber;
    

    /**
     * Gets the line number.
     * 
     * @return Integer
     */
    public Integer getLineNumber() {
        // Unlike the IDs, the line number is an Integer and stays null until it is set.
        return lineNumber;
    }

    /**
     * Sets the line number.
     * 
     * @param lineNumber the new line number
     */
    public void setLineNumber(Integer lineNumber) {
        this.lineNumber = lineNumber;
    }
}
