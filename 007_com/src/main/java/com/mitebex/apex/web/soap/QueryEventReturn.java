/*
 * Builds the SOAP reply for an event query. It first groups the notification audit entries by
 * notification id, then formats the server time, and, when an event is given, copies its status,
 * tokens, creation time and incident id. The grouped audit map is handed to NotificationList,
 * whose wrappers attach each notification's audit history.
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

/**
 * SOAP Response for QueryEvent.  Handles returning information about event status and contents.
 *
 */
public class QueryEventReturn {
  private String status;
  private String eventStatus;
  private NotificationList notifications;
  private String serverTimestamp;
  private ListEventTokens eventTokens;
  private String eventCreatedTimestamp;
  private String incidentIdentifier;

  /**
   * Groups audit entries into a map from notification id to a list of audit-type names, in the
   * order the audits arrive. For example, two audits for the same notification give a list holding
   * both type names. Audits that are not notification audits are ignored.
   */
  public QueryEventReturn(Date serverTimestamp, SoapReturnStatus status, Event e, List<ProcessAuditEvent> auditEvents) {
    /*
     * firstly build the map of notification entry/attempt data from the auditing
     * system
     */
    HashMap<Long, List<String>> statusMap = new HashMap<Long, List<String>>();

    for (ProcessAuditEvent audit : auditEvents) {

      // Casting to Object first lets both the instanceof test and the cast compile whatever the
      // declared relation between the two audit types.
      if ((Object) audit instanceof NotificationAuditEvent) {
        NotificationAuditEvent nAudit = (NotificationAuditEvent) (Object) audit;

        List<String> statusList = statusMap.get(nAudit.getNotificationId());

        if (statusList == null) {
          statusList = new ArrayList<String>();
        }

        statusList.add(nAudit.getApAuditEventType().toString());
        // The put is needed for newly created lists; for existing ones it simply stores the same
        // list again.
        statusMap.put(nAudit.getNotificationId(), statusList);
      }
    }

    // The same formatter is reused below for the event's creation time, so both timestamps share
    // the GMT pattern.
    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
    formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

    this.serverTimestamp = formatter.format(serverTimestamp);
    this.status = status.toString();

    // With no event, only status and server timestamp are set; the event fields remain null in the
    // reply.
    if (e != null) {
      this.setEventStatus(e.getStatus());
      this.setNotifications(new NotificationList(e, statusMap));
      this.setEventTokens(new ListEventTokens(e));
      this.setEventCreatedTimestamp(formatter.format(e.getCreationDate()));
      this.setIncidentIdentifier(e.getIncidentId());
    }
  }

  /* SETS AND GETS */

  public void setStatus(String status) {
    this.status = status;
  }

  /**
   * Overloads let callers pass the enum directly; it is stored as its string form.
   */
  public void setStatus(SoapReturnStatus status) {
    this.status = status.toString();
  }

  public String getStatus() {
    return status;
  }

  public void setEventStatus(String eventStatus) {
    this.eventStatus = eventStatus;
  }

  /**
   * Stores the enum's string form, the same as the constructor does through this overload.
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
