/*
 * Base of the delivery, response and event status callbacks. The constructor sets the payload
 * fields, the audit event id and the callback URL. The insert order, throttle fields, org id and
 * source notification id start null and are filled later through setters.
 */
package com.quabelor.webservices;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A status of an event to be posted to a callback URL. The non-transient fields (and those of the
 * subclasses) are the JSON payload; the transient ones are bookkeeping of the sending job: where to
 * post, the audit record it came from, its position in the audit table and the throttling of the
 * event's callbacks.
 */
public abstract class HttpReportStatusDTO implements Serializable {

    private static final long serialVersionUID = -3458170208131963591L;

    /**
     * Payload fields; eventProperties has no constructor argument and stays null until
     * setEventProperties is called.
     */
    private Long eventId;
    private Long notificationId;
    private Date date;
    private List<Map<String, Object>> eventProperties;

    /**
     * Transient, so Java serialization leaves these out and a deserialized copy has them all null.
     */
    private transient Long auditEventId;
    private transient String callbackUrl;
    private transient Long sourceNotificationId;
    private transient Long orgId;
    /**
     * Boxed types let null mean not yet set; nothing in this class derives one of these from
     * another, so each must be set separately.
     */
    private transient Long insertOrder;
    private transient Long maxNumOfCallbacks;
    private transient Long numOfCallbacksSent;
    private transient Boolean isThrottle;

    /**
     * Protected, so only subclasses construct it, each supplying its own status fields.
     */
    protected HttpReportStatusDTO(Long auditEventId, Long eventId, Long notificationId, String callbackUrl, Date date) {
        this.auditEventId = auditEventId;
        this.eventId = eventId;
        this.notificationId = notificationId;
        this.callbackUrl = callbackUrl;
        this.date = date;
    }

    /**
     * What the status is about, for the logs (never the callback URL, which may hold credentials).
     */
    public String getDetailInfo() {
        // Uses the runtime class name, so a response status logs as HttpResponseStatusDTO
        // [eventId=5, notificationId=7, auditEventId=9]; null ids print as null.
        return getClass().getSimpleName() + " [eventId=" + eventId + ", notificationId=" + notificationId
            + ", auditEventId=" + auditEventId + "]";
    }

    public Long getEventId() {
        return eventId;
    }

    public Long getNotificationId() {
        return notificationId;
    }

    public List<Map<String, Object>> getEventProperties() {
        return eventProperties;
    }

    public void setEventProperties(List<Map<String, Object>> eventProperties) {
        this.eventProperties = eventProperties;
    }

    public Long getAuditEventId() {
        return auditEventId;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public Long getSourceNotificationId() {
        return sourceNotificationId;
    }

    public void setSourceNotificationId(Long sourceNotificationId) {
        this.sourceNotificationId = sourceNotificationId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getInsertOrder() {
        return insertOrder;
    }

    public void setInsertOrder(Long insertOrder) {
        this.insertOrder = insertOrder;
    }

    public Long getMaxNumOfCallbacks() {
        return maxNumOfCallbacks;
    }

    public void setMaxNumOfCallbacks(Long maxNumOfCallbacks) {
        this.maxNumOfCallbacks = maxNumOfCallbacks;
    }

    public Long getNumOfCallbacksSent() {
        return numOfCallbacksSent;
    }

    public void setNumOfCallbacksSent(Long numOfCallbacksSent) {
        this.numOfCallbacksSent = numOfCallbacksSent;
    }

    public Boolean getIsThrottle() {
        return isThrottle;
    }

    public void setIsThrottle(Boolean isThrottle) {
        this.isThrottle = isThrottle;
    }
}
