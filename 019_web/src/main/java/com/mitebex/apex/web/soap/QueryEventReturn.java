/*
 * Builds the reply to an event query. The constructor groups notification audit events by
 * notification id into lists of audit event type names, then formats the server time, and the
 * event's creation time when there is one, as GMT strings. It hands the event and the grouped map
 * to NotificationList and ListEventTokens. Without an event, only the return status and the server
 * timestamp are filled in.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.audit.ProcessAuditEvent;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.event.EventStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class QueryEventReturn {
    /**
     * Holds the text of the SoapReturnStatus given to the constructor.
     */
    private String status;
    private String eventStatus;
    private NotificationList notifications;
    private String serverTimestamp;
    private ListEventTokens eventTokens;
    private String eventCreatedTimestamp;
    private String incidentIdentifier;

    public QueryEventReturn(Date serverTimestamp, SoapReturnStatus status, Event event, List<ProcessAuditEvent> auditEvents) {

        // Example: audits for notification 7 of types X and then Y give {7: [X, Y]}, in audit
        // order; audits of other kinds are skipped.
        HashMap<Long, List<String>> statusMap = new HashMap<Long, List<String>>();

        for (ProcessAuditEvent audit : auditEvents) {
            if (audit instanceof com.mitebex.apex.audit.NotificationAuditEvent) {
                com.mitebex.apex.audit.NotificationAuditEvent nAudit = (com.mitebex.apex.audit.NotificationAuditEvent)audit;
                List<String> statusList = statusMap.get(nAudit.getNotificationId());
                if (statusList==null) {
                    statusList = new ArrayList<String>();
                }
                statusList.add(nAudit.getApAuditEventType().toString());
                statusMap.put(nAudit.getNotificationId(),statusList);
            }
        }
        // Pattern is day/month/year with a 12-hour clock and AM/PM marker, in GMT, so 13:05:09 GMT
        // shows as "1:05:09 PM". Both timestamps use this formatter.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        this.serverTimestamp = formatter.format(serverTimestamp);
        this.status = status.toString();
        // With a null event, the event status, notifications, tokens, creation time and incident
        // id stay null.
        if (event != null) {
            setEventStatus(event.getStatus());
            setNotifications(new NotificationList(event,statusMap));
            setEventTokens(new ListEventTokens(event));
            setEventCreatedTimestamp(formatter.format(event.getCreationDate()));
            setIncidentIdentifier(event.getIncidentId());

        }

    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setEventStatus(String eventStatus) {
        this.eventStatus = eventStatus;
    }

    /**
     * The given status must not be null, because its toString is called.
     */
    public void setEventStatus(EventStatus eventStatus) {
        this.eventStatus = eventStatus.toString();
    }

    public String getEventStatus() {
        return eventStatus;
    }

    public void setNotifications(NotificationList notifications) {
        this.notifications = notifications;
    }

    public NotificationList getNotifications() {
        return notifications;
    }



    public String getServerTimestamp() {
        return serverTimestamp;
    }

    public void setServerTimestamp(String serverTimestamp) {
        this.serverTimestamp = serverTimestamp;
    }


    public ListEventTokens getEventTokens() {
        return eventTokens;
    }

    public void setEventTokens(ListEventTokens eventTokens) {
        this.eventTokens = eventTokens;
    }

    public String getEventCreatedTimestamp() {
        return eventCreatedTimestamp;
    }

    public void setEventCreatedTimestamp(String eventCreatedTimestamp) {
        this.eventCreatedTimestamp = eventCreatedTimestamp;
    }

    public String getIncidentIdentifier() {
        return incidentIdentifier;
    }

    public void setIncidentIdentifier(String incidentIdentifier) {
        this.incidentIdentifier = incidentIdentifier;
    }
}
