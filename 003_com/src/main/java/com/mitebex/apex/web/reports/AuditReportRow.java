/*
 * Immutable row of an audit report, holding one audit entry together with the notification it
 * belongs to. Every value is set once in the constructor and read through getters; the boxed Long
 * and Integer fields may hold null where a value is absent.
 */
package com.mitebex.apex.web.reports;

import com.mitebex.apex.audit.TelviRoAuditEventType;

import java.util.Date;

/**
 * Has no setters, so a row must be built with all fifteen values at once.
 */
public class AuditReportRow {
    private final TelviRoAuditEventType auditType;
    private final Date creationDate;
    private final String message;
    private final String bindingType;
    private final String bindingSubtype;
    private final String auditRecipientName;
    private final Long notificationId;
    /**
     * Filled from the constructor parameter named recipient, which is separate from
     * auditRecipientName.
     */
    private final String notificationRecipientName;
    private final Integer escalationLevel;
    /**
     * Filled from initiationAudit, while conclusion is filled from conclusionAudit.
     */
    private final boolean initiation;
    private final boolean conclusion;
    private final Long recipientId;
	private final Long auditEventId;
	private final Long parentNotificationId;
	private final Long rootNotificationId;

    /**
     * The argument order differs from the field declaration order; notificationId comes before the
     * two recipient names, so callers must follow this parameter list and not the field list.
     */
    public AuditReportRow(TelviRoAuditEventType auditType,
                          Date creationDate,
                          String message,
                          String bindingType,
                          String bindingSubtype,
                          String auditRecipientName,
                          Long notificationId,
                          String recipient,
                          Integer escalationLevel,
                          boolean initiationAudit,
                          boolean conclusionAudit,
                          Long recipientId,
						  Long auditEventId,
						  Long parentNotificationId,
						  Long rootNotificationId) {
        this.auditType = auditType;
        this.creationDate = creationDate;
        this.message = message;
        this.bindingType = bindingType;
        this.bindingSubtype = bindingSubtype;
        this.notificationId = notificationId;
        // The assignment order here has no effect, because every field is final and independent of
        // the others.
        this.notificationRecipientName = recipient;
        this.auditRecipientName = auditRecipientName;
        this.escalationLevel = escalationLevel;
        this.initiation = initiationAudit;
        this.conclusion = conclusionAudit;
        this.recipientId = recipientId;
		this.auditEventId = auditEventId;
		this.parentNotificationId = parentNotificationId;
		this.rootNotificationId = rootNotificationId;
    }

    public TelviRoAuditEventType getAuditType() {
        return auditType;
    }

    public String getMessage() {
        return message;
    }

    public String getNotificationRecipientName() {
        return notificationRecipientName;
    }

    public String getAuditRecipientName() {
        return auditRecipientName;
    }

    public String getBindingType() {
        return bindingType;
    }

    public Integer getEscalationLevel() {
        return escalationLevel;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public Long getNotificationId() {
        return notificationId;
    }

    public boolean isInitiation() {
        return initiation;
    }

    public boolean isConclusion() {
        return conclusion;
    }

    public Long getRecipientId() {
        return recipientId;
    }

	public Long getAuditEventId() {
		return auditEventId;
	}

	public String getBindingSubtype() {
		return bindingSubtype;
	}

	public Long getParentNotificationId() {
		return parentNotificationId;
	}

	public Long getRootNotificationId() {
		return rootNotificationId;
	}
}
