/*
 * Gives each report state the list of TelviRoAuditEventType values, taken from
 * PersonDeliveryStatusConstant, that put a notification into it. getIncluded reads the list for a
 * state.
 */
package com.quabelor.reb.services.report;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.quabelor.reb.client.reporting.drillthrough.PersonDeliveryStatusConstant;

import java.util.List;

/**
 * The states of a live notification in the live notifications report, each with the audit event
 * types that put a notification into it. The name is the status shown in exports.
 */
public enum LiveNotificationReportState {

    PENDING(PersonDeliveryStatusConstant.PENDING_AUDIT_EVENT_TYPES),
    DELIVERED(PersonDeliveryStatusConstant.DELIVERED_AUDIT_EVENT_TYPES),
    RESPONDED(PersonDeliveryStatusConstant.RESPONDED_AUDIT_EVENT_TYPES),
    /**
     * Declaration order is PENDING, DELIVERED, RESPONDED, FAILURE, and values() and ordinal()
     * follow that order.
     */
    FAILURE(PersonDeliveryStatusConstant.FAILED_AUDIT_EVENT_TYPES);

    private final List<TelviRoAuditEventType> included;

    private LiveNotificationReportState(List<TelviRoAuditEventType> included) {
        this.included = included;
    }

    /**
     * The audit event types that put a notification into this state.
     */
    public List<TelviRoAuditEventType> getIncluded() {
        // Returns the constant's own list, not a copy, so every caller shares the same list.
        return included;
    }
}
