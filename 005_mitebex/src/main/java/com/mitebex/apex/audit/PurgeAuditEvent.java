package com.mitebex.apex.audit;

import com.mitebex.foundation.audit.AuditEventType;

/**
 * The Class PurgeAuditEvent is the main class used for auditing purge tasks.
 */
public class PurgeAuditEvent extends TelviRoAuditEvent {

    /**
     * The purge type Enum type for this audit event.
     */
    private PurgeType purgeType;

    /**
     * The initiator string name for this audit event.
     */
    private String initiator;

    /**
     * Constructs this object with an undefined TelviRo Audit Event type.
     */
    public PurgeAuditEvent() {
        super();
        // Every purge event is recorded under the WEB base type, whatever TelviRo type it
        // carries.
        super.setType(AuditEventType.WEB);
        // The no-argument form sets UNDEFINED explicitly, so the TelviRo type never depends on
        // the superclass default.
        this.setApAuditEventType(TelviRoAuditEventType.UNDEFINED);
    }

    /**
     * Constructs this object based on an TelviRo Audit Event type.
     * 
     * @param eventType
     */
    public PurgeAuditEvent(TelviRoAuditEventType eventType) {
        super();
        super.setType(AuditEventType.WEB);
        // The TelviRo type is stored as given; null is not rejected.
        this.setApAuditEventType(eventType);
    }

    /**
     * Gets the purge type Enum which this audit event is being invoked for.
     * 
     * @return PurgeType
     */
    public PurgeType getPurgeType() {
        return purgeType;
    }

    /**
     * Sets the purge type Enum which this audit event is being invoked for.
     * 
     * @param purgeType A PurgeType Enum identifying the current purge type
     */
    public void setPurgeType(PurgeType purgeType) {
        this.purgeType = purgeType;
    }

    /**
     * Gets the initiator.
     * 
     * @return String
     */
    public String getInitiator() {
        // Null until setInitiator is called; the purge type is likewise null until set.
        return initiator;
    }

    /**
     * Sets the initiator.
     * 
     * @param initiator a String identifying who initiated this purge.
     */
    public void setInitiator(String initiator) {
        this.initiator = initiator;
    }
}
