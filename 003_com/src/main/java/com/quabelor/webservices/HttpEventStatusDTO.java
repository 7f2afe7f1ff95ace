/*
 * Adds the status and username to the common callback fields. It also fills the transient orgId
 * and sourceNotificationId, which the base constructor leaves null.
 */
package com.quabelor.webservices;

import java.util.Date;

/**
 * An event status change (created, suspended, resumed, terminated) to be posted to the event
 * status callback URL, with the user who made it.
 */
public class HttpEventStatusDTO extends HttpReportStatusDTO {

    private static final long serialVersionUID = 5620633271052416306L;

    private String status;
    private String username;
    private transient long auditDateInMillis;

    /**
     * The event's source notification stands as its notification.
     */
    public HttpEventStatusDTO(Long auditEventId, Long eventId, Long sourceNotificationId, String callbackUrl, Date date,
                              String status, String username, Long orgId) {
        // The source notification id goes in as the payload's notificationId here, and is also
        // stored in the transient sourceNotificationId below.
        super(auditEventId, eventId, sourceNotificationId, callbackUrl, date);
        this.status = status;
        this.username = username;
        setSourceNotificationId(sourceNotificationId);
        setOrgId(orgId);
    }

    public String getStatus() {
        return status;
    }

    public String getUsername() {
        return username;
    }

    public void setAuditDateInMillis(long auditDateInMillis) {
        this.auditDateInMillis = auditDateInMillis;
    }

    @Override
    public String getDetailInfo() {
        // Logs as the base detail followed by the status, for example ... auditEventId=9] status
        // suspended.
        return super.getDetailInfo() + " status " + status;
    }
}
