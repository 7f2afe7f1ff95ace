/*
 * Declares reads of events, notification activity, live notifications and audit reports, on top of
 * ReportService. Several of the paging methods take a selectFrom string. The RUNTIME and ARCHIVE
 * constants hold the two names for the stores such reads can target.
 */
package com.mitebex.apex.web.services;

import com.mitebex.apex.dao.LiveNotificationDAO;
import com.mitebex.apex.dao.LiveNotificationsSearch;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.event.EventTemplate;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.reports.ActivityReportRow;
import com.mitebex.apex.model.reports.ActivityReportRowImpl;
import com.mitebex.apex.model.reports.EventActivityPage;
import com.mitebex.apex.model.reports.EventAuditReportRow;
import com.mitebex.apex.model.reports.EventDataPage;
import com.mitebex.apex.model.reports.NotificationDetailsReportRow;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.services.ReportService;
import com.mitebex.apex.web.reports.ApplicationAuditReport;
import com.mitebex.apex.web.view.alerts.EventViewImpl;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public interface ArchiveService extends ReportService {

    /**
     * Interface fields are implicitly public static final. "Runtime" is the same string that
     * ArchiveNotificationServiceImpl compares selectFrom against, ignoring case.
     */
    String RUNTIME = "Runtime";
    String ARCHIVE = "Archive";

    public Event getEvent(long eventId);

    public List<Event> getEventsByIncidentId(String incidentId);

    public Event getInSynch(Event event);

    /**
     * The caller supplies the ArchiveNotificationService, so the implementation builds the view
     * with whichever notification lookup it is given, along with both ids.
     */
    public EventViewImpl getEventView(long eventId, long notificationId, ArchiveNotificationService notService);

    public List<ActivityReportRow> getAllEventActivity(TimeZone timeZone);

    /**
     * Overloaded by id here and by a loaded Event below; the time zone is passed to both forms.
     */
    public ActivityReportRowImpl buildActivityReportRowFromEvent(long eventId, TimeZone timeZone);

    public ActivityReportRowImpl buildActivityReportRowFromEvent(Event event, TimeZone timeZone);

    /**
     * Combines a recipient, search criteria, a zero-responders filter, response values, a timeout
     * and selectFrom with an index-and-size page request.
     */
    public EventActivityPage getPageOfEventActivity(long recipientId, List<SearchCriterion> criteria, String searchTarget, boolean hideZeroRespondersEvents,
            TimeZone timeZone, int pageIndex, int pageSize, List<Object> responseValues, long timeOut, String selectFrom);

    public LiveNotificationsSearch getLiveNotificationsSearchInstance();

    public EventActivityPage getSubmittedNotificationPage(LiveNotificationsSearch liveSearch, TimeZone timeZone, String selectFrom);

    /**
     * Overloaded by a numeric recipient notification id and by a string primary key.
     */
    public List<ActivityReportRow> getNotificationExpanded(long recipientNotificationId, Person person);

    public List<ActivityReportRow> getNotificationExpanded(String notificationPrimaryKey, Person person);

    /**
     * Same overload pattern as getNotificationExpanded, with a dispatcher Recipient added to both
     * forms.
     */
    public List<ActivityReportRow> getNotificationSummary(long notificationId, Person person, Recipient dispatcher);

    public List<ActivityReportRow> getNotificationSummary(String notificationId, Person person, Recipient dispatcher);

    /**
     * Declared without public, but interface methods are implicitly public, so its visibility
     * matches the others.
     */
    EventActivityPage getPageOfActiveLiveNotifications(TimeZone timeZone, int pageIndex, int pageSize, long userLoginId);

    public List<NotificationDetailsReportRow> getNotificationDetails(String notificationPrimaryKey, TimeZone timeZone);

    public EventDataPage getEventDataPage(long eventId, TimeZone timeZone);

    /**
     * Takes an EventTemplate object where getEventDataPage takes an event id.
     */
    public EventDataPage getEventTemplateDataPage(EventTemplate eventTemplate, TimeZone timeZone);

    public ApplicationAuditReport getApplicationAuditReport(String entityName, List<SearchCriterion> criteria, Organization organization, TimeZone timeZone);

    public ApplicationAuditReport getApplicationAuditReportTemplate(String entityName);

    public Collection<String> getReportableTableNames();

    public List<EventAuditReportRow> getHierarchicalEventAuditReportRows(long eventId, TimeZone timeZone,
                                                                         UserMessageService userMessageService, Locale locale);

    public List<EventAuditReportRow> getChronologicalEventAuditReportRows(long eventId, TimeZone timeZone,
                                                                          UserMessageService userMessageService,
                                                                          Locale locale);
    /**
     * Pages by a start index, whereas getPageOfActiveLiveNotifications takes a page index and
     * size.
     */
    public LiveNotificationDAO.LiveNotificationPage getPageOfTotalLiveNotifications(int startIndex, int pageSize);
}
