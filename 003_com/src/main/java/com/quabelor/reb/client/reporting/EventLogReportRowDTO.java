/*
 * A single event-log line with its time, message, recipient details and audit event id. It has no
 * setters, so fields only change through the full constructor. For recipient matching its id is
 * the audit event id rather than the row id.
 */
package com.quabelor.reb.client.reporting;

import com.quabelor.reb.client.common.RecipientMatchableRowDTO;

import java.io.Serializable;

public class EventLogReportRowDTO implements Serializable, RecipientMatchableRowDTO {
    private static final long serialVersionUID = 234950718483375630L;

    private long id;
    /**
     * A no-arg row reports "" for time and message, while the full constructor may store null.
     */
    private String logTime = "";
    private String logMessage = "";
    private String recipientType;
    private String recipientSubtype;
    private Long recipientId;
    private Long auditEventId;
    private boolean hasParent;

    public EventLogReportRowDTO() {
    }

    public EventLogReportRowDTO(long id, String logTime, String logMessage, String recipientType, String recipientSubtype, Long recipientId, Long auditEventId, boolean hasParent) {
        this.id = id;
        this.logMessage = logMessage;
        this.logTime = logTime;
        this.recipientType = recipientType;
        this.recipientId = recipientId;
        this.auditEventId = auditEventId;
        this.recipientSubtype = recipientSubtype;
        this.hasParent = hasParent;
    }

    @Override
    public String toString() {
        // The id and hasParent fields are left out of this text.
        StringBuilder result = new StringBuilder("\nEventLogReportRowDTO: \n");
        result.append("logTime: " + this.logTime + "\n");
        result.append("logMessage: " + this.logMessage + "\n");
        result.append("recipientType: " + this.recipientType + "\n");
        result.append("recipientSubtype: " + this.recipientSubtype + "\n");
        result.append("recipientId: " + this.recipientId + "\n");
        result.append("auditEventId: " + this.auditEventId + "\n");
        return result.toString();
    }

    public String getLogTime() {
        return logTime;
    }

    public String getLogMessage() {
        return logMessage;
    }


    public String getRecipientType() {
        return recipientType;
    }

    public long getId() {
        return id;
    }
    public Long getRecipientId() {
        return recipientId;
    }

    public Long getAuditEventId() {
        return auditEventId;
    }

    public String getRecipientSubtype() {
        return recipientSubtype;
    }

    @Override
    public long getMatchableId() {
        // Unboxing a null auditEventId, as on a no-arg row, throws NullPointerException.
        return auditEventId;
    }

    public boolean hasParent() {
        return hasParent;
    }
}
