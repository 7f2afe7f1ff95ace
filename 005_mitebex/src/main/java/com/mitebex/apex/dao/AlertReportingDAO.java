/*
 * Reporting queries over a person's alerts and notifications: counts, paged reports, audit events
 * and checks on a single notification.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.notifications.RecipientAlert;
import com.mitebex.apex.web.reports.alerts.AlertPage;
import java.util.List;

public interface AlertReportingDAO {

    long getPersonActiveAlertCount(Person person);

    /**
     * Pages are requested by page number and page size, and come back as an AlertPage.
     */
    AlertPage getPersonActiveAlertReport(Person person, int pageNumber, int pageSize);

    AlertPage getGroupActiveRelatedAlertReport(Person person, int pageNumber, int pageSize);

    List<NotificationAuditEvent> getAuditEvents(long notificationId);

    boolean isPersonDelinked(long notificationId);

    RecipientAlert getRecipientNotification(long notificationId);

    boolean canExtractFromAuditEvent(long notificationId);
}
