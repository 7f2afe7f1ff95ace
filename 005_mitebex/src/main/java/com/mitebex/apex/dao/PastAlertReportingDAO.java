/*
 * Declares queries for reports on past alerts. Person and group audit events are returned as an
 * AlertPage, paged over a date range and a group, with an isRuntime flag. Lookups fetch a
 * notification, a group notification or an event. Audit-event reads for a notification return all
 * its events, its child events, its creation event, or the creation events of its root children.
 * The last method lists the subscription notification ids for a recipient and an event.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.notifications.Alert;
import com.mitebex.apex.model.notifications.group.GroupAlert;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.web.reports.alerts.AlertPage;
import java.util.List;

public interface PastAlertReportingDAO {

    AlertPage getPastPersonAuditEvents(Person person, DateRange dateRange, Group group, int pageNumber, int pageSize, boolean isRuntime);

    AlertPage getPastGroupAuditEvents(Person person, DateRange dateRange, Group group, int pageNumber, int pageSize, boolean isRuntime);

    Alert getNotification(long notificationId);

    GroupAlert getGroupNotification(long id);

    List<NotificationAuditEvent> getAllAuditEvents(long notificationId);

    List<NotificationAuditEvent> getChildAuditEvents(long notificationId);

    NotificationAuditEvent getCreationEvent(long notificationId);

    List<NotificationAuditEvent> getRootChildrenCreationEvents(long notificationId);

    Event getEvent(long eventId);

    List<Long> getSubscriptionNotificationIds(long recipientId, long eventId);
}
