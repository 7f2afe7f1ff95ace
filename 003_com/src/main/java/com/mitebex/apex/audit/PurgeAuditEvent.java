package com.mitebex.apex.audit;

import com.mitebex.foundation.audit.AuditEventType;

/**
 * Audit event for a purge. Both public constructors force the WEB audit type, whatever type the
 * superclass constructor chose.
 */
public class PurgeAuditEvent extends TelviRoAuditEvent {

    /** The type of purge performed and audited */
    private PurgeType purgeType;
    
    /** Who (user, system, etc.) initiated the purge */
    private String initiator;
    
    /**
     * Sets neither the WEB type nor an event type. Those are left at whatever the superclass
     * no-arg constructor gives.
     */
    PurgeAuditEvent() {}
    
    
    /**
     * @param orgId Organization Id.
     */
    public PurgeAuditEvent(Long orgId) {
        super(orgId);
        // Must come after super(orgId) so that WEB replaces the type that constructor set.
        super.setType(AuditEventType.WEB);
        // With no event type given, UNDEFINED is recorded rather than leaving it unset.
        setApAuditEventType(TelviRoAuditEventType.UNDEFINED);
    }

    /**
     * @param eventType
     * @param orgId
     */
    public PurgeAuditEvent(TelviRoAuditEventType eventType, Long orgId) {
        super(orgId);
        super.setType(AuditEventType.WEB);
        setApAuditEventType(eventType);
    }


    /**
     * Gets the type of purge performed and audited
     * @return purge type
     */
    public PurgeType getPurgeType() {
        return purgeType;
    }


    /**
     * Sets the type of purge performed and audited
     * @param purgeType
     */
    public void setPurgeType(PurgeType purgeType) {
        this.purgeType = purgeType;
    }


    /**
     * Gets who or what initiated the purge that is being audited
     * @return initiator
     */
    public String getInitiator() {
        return initiator;
    }


    /**
     * Sets who or what initiated the purge that is being audited
     * @param initiator the initiator to set
     */
    public void setInitiator(String initiator) {
        this.initiator = initiator;
    }

}
