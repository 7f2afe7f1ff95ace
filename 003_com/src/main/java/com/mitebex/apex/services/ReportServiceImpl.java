/*
 * Builds the read-only report pages for an event: a scenario status summary, an event summary of
 * per-notification rows plus recipients grouped by delivery outcome, and indented activity rows.
 * Callers inject the services and DAOs through the setters, then call the public getters. The
 * event summary walks each source notification's tree twice. The first pass collects every
 * reachable person into a map keyed by person id. The second sorts the tree's nodes into live,
 * device, person and group lists, whose statuses are folded into that map before the rows and
 * recipient lists are written to the page.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.audit.ProcessAuditEvent;
import com.mitebex.apex.dao.AuditDAO;
import com.mitebex.apex.dao.RecipientDAO;
import com.mitebex.apex.dao.SourceNotificationDAO;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.messaging.EnhancedMessage;
import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.NotificationResponse;
import com.mitebex.apex.model.notifications.RecipientNotification;
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.apex.model.notifications.group.GroupNotification;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.model.notifications.person.PersonNotification;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.notifications.team.TeamNotification;
import com.mitebex.apex.model.reports.ActivityReportRow;
import com.mitebex.apex.model.reports.ActivityReportRowImpl;
import com.mitebex.apex.model.reports.EventSummaryPage;
import com.mitebex.apex.model.reports.EventSummaryPageImpl;
import com.mitebex.apex.model.reports.NotificationDetailsReportRow;
import com.mitebex.apex.model.reports.NotificationDetailsReportRowImpl;
import com.mitebex.apex.model.reports.ScenarioStatusSummaryPage;
import com.mitebex.apex.model.reports.ScenarioStatusSummaryPageImpl;
import com.mitebex.apex.services.messaging.EnhancedMessageService;
import com.mitebex.apex.services.node.EventService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.apex.web.reports.NotificationReport;
import com.mitebex.apex.web.reports.NotificationReportRow;
import com.mitebex.apex.web.reports.NotificationTimeComparator;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.springframework.orm.hibernate3.HibernateSystemException;

public class ReportServiceImpl implements ReportService {
    /**
     * Label used for a person, recipient or name that no longer resolves, such as a missing
     * device, recipient or empty recipient name. It is assigned once in the static initialiser
     * below.
     */
    protected static String DELETED;

    private EnhancedMessageService  enhancedMessageService;
    private NotificationService      notificationService;
    private EventService             eventService;
    private RecipientDAO             recipientDAO;
    private AuditDAO                 auditDAO;
    private SourceNotificationDAO sourceNotificationDAO;

    /**
     * Fixed string table filled at class initialisation. Entries are read by index: as a recipient
     * type, a response-script key, an audit-message prefix, a split pattern, a join text and an
     * indent prefix.
     */
    private static final String[] STRINGS;

    /* Encoded string table, decoded at class initialisation */
    static
    {
        // Each encoded entry is turned into characters and then decoded. STRINGS keeps the same
        // length and order as this array, so the indexes used elsewhere line up with it.
        String[] encoded = { "", "", "", "", "", "" };
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(toChars(encoded[i]));
        }
        // DELETED goes through the same decoding as the table entries, so it is ready before any
        // report method runs.
        DELETED = decode(toChars(""));
    }

    /**
     * No work is done here; every collaborator must be injected through the setters before any
     * report method is called.
     */
    public ReportServiceImpl() {
    }

    /**
     * Delegates to the event service. The summary methods below dereference the result without a
     * null check.
     */
    public Event getEvent(long eventId) {
        return eventService.getEvent(eventId);
    }

    /**
     * Delegates to the notification service. It is used to reload parent notifications of live and
     * device notifications by id.
     */
    public Notification getNotification(long nodeId) {
        return notificationService.getNotification(nodeId);
    }

    protected RecipientDAO getRecipientDAO() {
        return recipientDAO;
    }

    protected EnhancedMessageService getEnhancedMessageService() {
        return enhancedMessageService;
    }

    /**
     * Shortcut that reports only recipients of the event's own company.
     */
    @Override
    public ScenarioStatusSummaryPage getScenarioStatusSummary(TimeZone timeZone, long eventId) {
        return getScenarioStatusSummary(timeZone, eventId, false);
    }

    /**
     * Returns null when the event has no enhanced message id. Otherwise it combines the event
     * details, the message's response tallies, group fill counts, the misc fill count and the
     * notification report tree into one page. The event's last action user is copied onto the
     * message before the tallies are requested.
     */
    @Override
    public ScenarioStatusSummaryPage getScenarioStatusSummary(TimeZone _timeZone, long _eventId, boolean allRecipientCompanies) {
        Event event = getEvent(_eventId);
        Long enhancedMessageId = event.getEnhancedMessageId();

        if (enhancedMessageId != null) {
            EventSummaryPage eventDetails = getEventDetails(event, _timeZone);
            EnhancedMessage enhancedMessage = enhancedMessageService.getEnhancedMessage(enhancedMessageId);
            enhancedMessage.setLastActionUser(event.getLastActionUser());
            Map responseTallyMap = enhancedMessageService.getResponseTallyMap(enhancedMessage);
            Map groupFillCountMap = enhancedMessageService.getGroupFillCounts(enhancedMessage);
            NotificationReport tree = getNotificationReport(_eventId, _timeZone, event, allRecipientCompanies);
            ScenarioStatusSummaryPageImpl page = new ScenarioStatusSummaryPageImpl(eventDetails, enhancedMessage,
                    groupFillCountMap, responseTallyMap, tree);
            page.setMiscCurrentFillCount( enhancedMessageService.getMiscFillCount(enhancedMessage));
            return page;
        }
        return null;
    }

    /**
     * The audit DAO supplies the full row tree, a map from each row to its child rows. The
     * source-notification DAO supplies the ids of this event's notifications that use the response
     * script named by STRINGS[5]. Only rows whose recipient type matches STRINGS[4] and whose
     * notification id is in that list become roots. Each root is copied into the new map with all
     * of its descendants.
     */
    private NotificationReport getNotificationReport(long eventId, TimeZone tz, Event event, boolean allRecipientCompanies) {
            Map<NotificationReportRow, List<NotificationReportRow>> dataTree = auditDAO.getNotificationDataTree(event, allRecipientCompanies, tz, false);
            List<Long> allDynamicNotifications = sourceNotificationDAO.getByEventIdResponseScript(eventId, STRINGS[5]);

            Map<NotificationReportRow, List<NotificationReportRow>> tree = new HashMap<NotificationReportRow, List<NotificationReportRow>>();

            // Each key row is checked with a linear scan of the id list. The cost is rows times
            // ids, and the inner loop stops at the first match.
            for (NotificationReportRow row : dataTree.keySet()) {
                if (row.getRecipientType().equals(STRINGS[4])) {
                    for (Long notifId : allDynamicNotifications) {
                        if (notifId.equals(row.getNotificationId())) {
                            addRecursive(row, dataTree, tree);
                            break;
                        }
                    }
                }
            }

            NotificationReport report = new NotificationReport(tree);
            return report;

    }

    /**
     * Copies a row and its child list from the source map into the target map, then does the same
     * for each child, depth first. A row reached from two roots is simply put again with the same
     * list.
     */
    private void addRecursive(NotificationReportRow row, Map<NotificationReportRow, List<NotificationReportRow>> source, Map<NotificationReportRow, List<NotificationReportRow>> tree) {
          List<NotificationReportRow> l = source.get(row);
          tree.put(row,l);
          for(NotificationReportRow someRow: l) {
              addRecursive(someRow, source, tree);
          }
    }

    /**
     * Shortcut for the event summary limited to the event's own company.
     */
    @Override
    public EventSummaryPage getEventSummary(TimeZone timeZone, long eventId, EnhancedMessage enhancedMessage) {
        return getEventSummary(timeZone, eventId, enhancedMessage, false);
    }

    /**
     * Fills only the header fields of a page. A null event yields an empty page rather than null.
     */
    @Override
    public EventSummaryPage getEventDetails(Event event, TimeZone timeZone) {
        EventSummaryPageImpl page = new EventSummaryPageImpl();

        if (event == null)
            return page;

        // The creation date is rendered in the caller's time zone.
        page.setTimeStamp(ActivityReportRowImpl.getPersonalizedDate(timeZone, event.getCreationDate()));
        page.setIncidentId(String.valueOf(event.getIncidentId()));
        page.setEventId(String.valueOf(event.getId()));
        page.setStatus(event.getStatus().name());
        page.setPriority(event.getPriority());
        page.setDomainName(event.getDomainName());
        page.setConferenceBridge(event.getConferenceBridge());
        page.setHostedConference(event.getConference());

        EventDomain domain = event.getDomain();
        if (domain != null) {
            // One detail line is added per important predicate, in the domain's order, and only
            // when the event has a commodity.
            List<Predicate> predicates = domain.getOrderedImportantPredicates();
            if (predicates != null) {
                for (Predicate predicate : predicates) {
                    String predicateName = predicate.getName();
                    if (event.hasEventCommodity()) {
                        // The value's string form has its first and last characters dropped. For a
                        // standard list form such as "[a, b]" that leaves "a, b".
                        String values = event.getEventCommodity().getStringListValue(predicateName).toString();
                        page.addDetail(values.substring(1, values.length() - 1));
                    }
                }
            }
        }

        return page;
    }

    /**
     * Two passes run over each selected source notification. One gathers people and the other
     * gathers notification nodes by kind. Statuses are then merged per person, live statuses
     * before person statuses. A Hibernate system failure while walking the trees makes the method
     * return null instead of a partial page.
     */
    @Override
    public EventSummaryPage getEventSummary(TimeZone timeZone, long eventId, EnhancedMessage enhancedMessage, boolean allRecipientCompanies) {
        Event event = getEvent(eventId);
        EventSummaryPage page = getEventDetails(event, timeZone);

        // Filter Source Notification by enhanced message
        Set<SourceNotification> sourceNotifications = filterSourceNotification(enhancedMessage, event.getSourceNotifications());
        Iterator<SourceNotification> sit = sourceNotifications.iterator();
        Map<String, PersonAndStatus> personHash = new HashMap<String, PersonAndStatus>();
        List<LiveNotification> liveList = new ArrayList<LiveNotification>();
        List<DeviceNotification> deviceList = new ArrayList<DeviceNotification>();
        List<PersonNotification> personList = new ArrayList<PersonNotification>();
        List<GroupNotification> groupList = new ArrayList<GroupNotification>();

        try {
            while (sit.hasNext()) {
                SourceNotification sourceNotification = sit.next();
                fillHashWithAllPossiblePersons(sourceNotification, personHash);
                fillListsWithNotifications(sourceNotification, liveList, deviceList, personList, groupList);
            }
        }
        catch (HibernateSystemException e) {
            return null;
        }

        // The order matters. Both merges start from the status already stored, so person
        // notification statuses are judged against whatever the live notifications produced.
        updatePersonNotificationStatuses(personHash, liveList);
        updatePersonNotificationStatusesForPersonNotifications(personHash, personList);

        addLiveNotificationRowsToPage(liveList, page, timeZone, event, allRecipientCompanies);
        addDeviceNotificationRowsToPage(deviceList, page, timeZone, event, allRecipientCompanies);
        addPersonNotificationRowsToPage(personList, page, timeZone, enhancedMessage, event, allRecipientCompanies);
        addSupervisorNotificationRowsToPage(groupList, page);

        // Sort every collected person into the page's recipient categories by delivery status.
        event.getCompanyId();
        // Each person appears once because the map is keyed by id. Their final status decides
        // which page lists they join.
        Collection<PersonAndStatus> values = personHash.values();
        Iterator<PersonAndStatus> iterator = values.iterator();

        while (iterator.hasNext()) {
            PersonAndStatus person = iterator.next();
            Person p = person.getPerson();
            DeliveryStatus status = person.getStatus();

            // Every person except one whose status is HAS_REPLACEMENT is first counted as a
            // recipient and as not yet notified. The switch below moves them out of
            // not-yet-notified when there is an outcome.
            if (status != DeliveryStatus.HAS_REPLACEMENT) {
                page.getRecipients().add(p);
                page.getNotYetNotified().add(p);
            }

            // For example, DELIVERED lands in successOneWay and RESPONDED in successTwoWay, and
            // both leave notYetNotified. FAILED lands in failed. Any other status, such as
            // NOT_DELIVERED, is added to notNotified and also stays in notYetNotified.
            // HAS_REPLACEMENT people appear in no list.
            switch (status) {
                case DEVICE_DELIVERED:
                case DEVICE_READ:
                case DELIVERED:
                    page.getSuccessOneWay().add(p);
                    page.getNotYetNotified().remove(p);
                    break;
                case RESPONDED:
                    page.getSuccessTwoWay().add(p);
                    page.getNotYetNotified().remove(p);
                    break;
                case HAS_REPLACEMENT:
                    break;
                case FAILED:
                    page.getFailed().add(p);
                    page.getNotYetNotified().remove(p);
                    break;
                default:
                    page.getNotNotified().add(p);
            }
        }

        return page;
    }

    /**
     * A person from another organization than the event's company gets a name built by MSPUtility
     * from their full name and organization name. A person of the event's own company gets just
     * the full name.
     */
    private String getPersonName(Person p, long companyIdForEvent) {
        if (p.getOrganization().getId() != companyIdForEvent) {
            return MSPUtility.generateMSPName(p.getFullName(), p.getOrganization().getName());
        }
        else {
            return p.getFullName();
        }
    }

    /**
     * Keeps only the source notifications whose id equals the id of the message's notification.
     * The result is a new set, and the input set is not changed.
     */
    private Set<SourceNotification> filterSourceNotification(EnhancedMessage enhancedMessage, Set<SourceNotification> sourceNotifications) {
        if ((enhancedMessage == null) || (enhancedMessage.getNotification() == null)) {
            return sourceNotifications;
        }
        Set<SourceNotification> result = new HashSet<SourceNotification>();
        SourceNotification findNotification = enhancedMessage.getNotification();
        for (SourceNotification node : sourceNotifications) {
            if (findNotification.getId() == node.getId()) {
                result.add(node);
            }
        }
        return result;
    }

    /**
     * Thin entry point for the category-sorting recursion; the lists passed in are appended to,
     * not cleared.
     */
    private void fillListsWithNotifications(SourceNotification sourceNotification, List<LiveNotification> liveNotificationsToPopulate, List<DeviceNotification> deviceNotificationsToPopulate, List<PersonNotification> personNotificationsToPopulate, List<GroupNotification> groupNotificationsToPopulate) {
        fillNotificationsRecursive(sourceNotification, liveNotificationsToPopulate, deviceNotificationsToPopulate, personNotificationsToPopulate, groupNotificationsToPopulate);
    }

    /**
     * Only live notifications whose parent is a device notification produce rows. The parent is
     * reloaded by id and cast so its device and recipient can be read. A row is kept when all
     * companies are wanted, when the recipient is null, or when it belongs to the event's company.
     */
    private void addLiveNotificationRowsToPage(List<LiveNotification> liveNotifications, EventSummaryPage page,
                                               TimeZone timeZone, Event event, boolean allRecipients) {
        for (LiveNotification liveNotification : liveNotifications) {

            if (liveNotification.getParent().isDeviceNotification()) {
                Notification devNot = getNotification(liveNotification.getParent().getId());
                DeviceNotification act = notificationService.castToDeviceNotification(devNot);
                if (!(allRecipients || act.getRecipient() == null || act.getRecipient().getOrganization().getId() == event.getCompanyId())) {
                    continue;
                }
                page.addLiveNotifRow(getDeviceNotificationDetailsReportRow(act, timeZone, event));
            }

        }
    }

    /**
     * Applies the same company filter as for live rows, then adds one details row per device
     * notification.
     */
    private void addDeviceNotificationRowsToPage(List<DeviceNotification> deviceNotifications, EventSummaryPage page,
                                                 TimeZone timeZone, Event event, boolean allRecipientCompanies) {
        for (DeviceNotification deviceNotification : deviceNotifications) {
            if (!(allRecipientCompanies || deviceNotification.getRecipient() == null || deviceNotification.getRecipient().getOrganization().getId() == event.getCompanyId())) {
                continue;
            }
            page.addDeviceNotifRow(getDeviceNotificationDetailsReportRow(deviceNotification, timeZone, event));
        }
    }

    /**
     * A null device marks the row as a deleted person, with the DELETED label for both name and
     * recipient. Otherwise the owner supplies the names. The device name supplies the recipient,
     * or DELETED when there is no name. The organization name is filled only when the owner
     * belongs to another company than the event. Parent and id are stored as decimal strings.
     */
    private NotificationDetailsReportRow getDeviceNotificationDetailsReportRow(DeviceNotification deviceNotification,
                                                                               TimeZone timeZone, Event event) {

        NotificationDetailsReportRow row = new NotificationDetailsReportRowImpl();
        Device d = deviceNotification.getDevice();
        if (d == null) {
            row.setPersonName(DELETED);
            row.setRecipient(DELETED);
            row.setPersonDeleted(true);
        }
        else {
            Person owner = d.getOwner();
            row.setPersonName(getPersonName(owner, event.getCompanyId()));
            OrgDeviceName dn = d.getDeviceName();
            row.setRecipient(dn == null ? DELETED : dn.getName());
            row.setPersonFirstName(owner.getFirstName());
            row.setPersonLastName(owner.getLastName());
            row.setPersonOrganization(isMsp(owner.getOrganization().getId(), event.getCompanyId()) ? owner.getOrganization().getName() : "");
        }
        row.setStatus(deviceNotification.getDeliveryStatus().name());
        row.setCreatedTime(ActivityReportRowImpl.getPersonalizedDate(timeZone, deviceNotification.getCreationDate()));
        row.setResponse(deviceNotification.getReply());
        row.setParentId("" + deviceNotification.getParent().getId());
        row.setId("" + deviceNotification.getId());
        return row;
    }


    /**
     * Builds one details row per person notification that passes the company filter. A team parent
     * whose own parent is a group sets the group name. A team parent without a group above it sets
     * the dynamic team name. The response prefers the first valid message response, then the
     * notification's non-empty reply, then an empty string.
     */
    private void addPersonNotificationRowsToPage(List<PersonNotification> personNotifications, EventSummaryPage page, TimeZone timeZone, EnhancedMessage message, Event event, boolean allRecipients) {
        for (PersonNotification personNotification : personNotifications) {
            if (!(allRecipients || personNotification.getRecipient() == null || personNotification.getRecipient().getOrganization().getId() == event.getCompanyId())) {
                continue;
            }
            NotificationDetailsReportRow row = new NotificationDetailsReportRowImpl();
            Notification parentNotification = personNotification.getParent();
            Notification grandParentNotification = parentNotification == null ? null : parentNotification.getParent();

            // The condition reads: the parent exists and is a team notification, and the
            // grandparent exists and is a group notification.
            if (!(parentNotification == null || !parentNotification.isTeamNotification() || grandParentNotification == null || !grandParentNotification.isGroupNotification())) {
                GroupNotification groupNotification = notificationService.castToGroupNotification(grandParentNotification);
                row.setGroupName(groupNotification.getRecipient().getDisplayName());
            }

            else if (!(parentNotification == null || !parentNotification.isTeamNotification())) {
                TeamNotification dynamicTeamNotification = notificationService.castToTeamNotification(parentNotification);
                row.setDynamicTeamName(dynamicTeamNotification.getRecipient().getDisplayName());
            }

            row.setRecipient("");

            Recipient recipient = personNotification.getRecipient();
            if (recipient != null) {
                Person person = recipientDAO.castToPerson(recipient);

                row.setPersonName(getPersonName(person, event.getCompanyId()));
                row.setPersonFirstName(person.getFirstName());
                row.setPersonLastName(person.getLastName());
                row.setPersonOrganization(isMsp(person.getOrganization().getId(), event.getCompanyId()) ? person.getOrganization().getName() : "");
            }
            else {
                row.setPersonName(DELETED);
                row.setPersonDeleted(true);
            }

            row.setStatus(personNotification.getDeliveryStatus().name());

            // The completed time is the delivery-status change date when there is one, and
            // otherwise the last attempted date.
            row.setCompletedTime(ActivityReportRowImpl.getPersonalizedDate(timeZone, personNotification.getDeliveryStatusChangedDate() != null ?
                    personNotification.getDeliveryStatusChangedDate() : personNotification.getLastAttemptedDate()));


            NotificationResponse response = null;
            if (message != null) {
                // Responses are looked up only among the keys of the message's response map, and
                // only when a message was supplied.
                response = enhancedMessageService.getFirstValidResponse(personNotification, message.getResponses().keySet());
            }

            if (response != null) {
                row.setResponse(response.getResponse());
            }
            else if (!StringUtility.isEmptyString(personNotification.getReply())) {
                row.setResponse("" + personNotification.getReply());
            }
            else {
                row.setResponse("");
            }

            // A top-level person notification has no parent, so its row keeps no parent id.
            if (parentNotification != null) {
                row.setParentId("" + parentNotification.getId());
            }
            row.setId("" + personNotification.getId());
            page.addPersonNotifRow(row);
        }
    }

    /**
     * Adds a row for each RESPONSE audit event recorded against a group notification. The service
     * chain is cast to its Impl classes to reach the audit DAO. This requires that the injected
     * notification service is a NotificationServiceImpl and that its audit service is an
     * AuditServiceImpl, or a ClassCastException is thrown.
     */
    private void addSupervisorNotificationRowsToPage(List<GroupNotification> supervisorNotifications, EventSummaryPage page) {
        AuditService auditSvc =  ((NotificationServiceImpl) notificationService).getAuditService();

        for (GroupNotification supervisorNotification : supervisorNotifications) {
            long notificationId = supervisorNotification.getId();
            long eventId = supervisorNotification.getEventId();

            AuditDAO auditDao = ((AuditServiceImpl) auditSvc).getAuditDAO();
            // All process audit events for the notification's event are fetched again for each
            // group notification and then filtered by id and type.
            List<ProcessAuditEvent> ls = auditDao.getProcessAuditEvents(eventId);
            for (ProcessAuditEvent apexEvent : ls) {
                if ((apexEvent instanceof NotificationAuditEvent) &&
                    (((NotificationAuditEvent) apexEvent).getNotificationId() == notificationId) &&
                    (apexEvent.getApAuditEventType() == TelviRoAuditEventType.RESPONSE)) {

                    NotificationDetailsReportRow row =  new NotificationDetailsReportRowImpl();
                    row.setRecipient(supervisorNotification.getRecipientName());

                    row.setCompletedTime(apexEvent.getTimestamp().toString());

                    String message = apexEvent.getAuditMessage();
                    // A message starting with the STRINGS[3] prefix has that prefix removed. The
                    // rest is split with STRINGS[2] as a regular expression and rejoined with
                    // STRINGS[1]. When the split yields one part, message is not reassigned and
                    // keeps the prefix.
                    if (!(StringUtility.isEmptyString(message)) && (message.startsWith(STRINGS[3]))) {
                        String[] parts = message.substring(STRINGS[3].length()).split(STRINGS[2]);
                        if (parts.length > 1) {
                            message = parts[0];
                            for (int i = 1; i < parts.length; i++) {
                                // recreate the original response
                                message = message + STRINGS[1] + parts[i];
                            }
                        }
                    }
                    row.setResponse(message);
                    row.setStatus(supervisorNotification.getDeliveryStatus().name());
                    page.addPersonNotifRow(row);
                }
            }
        }
    }

    /**
     * Adds the people named directly as recipients of the source notification and then those
     * reached through its notification tree. The first entry for a person id wins.
     */
    private void fillHashWithAllPossiblePersons(SourceNotification sourceNotification, Map<String, PersonAndStatus> personHash) {
        Set<Recipient> recipients = sourceNotification.getRecipients();
        for (Recipient recipient : recipients) {
            fillPersonHashRecursive(personHash, recipient);
        }
        // Also collect the persons found in the notification structure
        fillPersonHasRecursiveFromNotification(personHash, sourceNotification);
    }

    /**
     * A device adds its owner. A person with no owned devices adds themselves. A person with
     * devices is added through each device's owner. A group or dynamic team that is not deleted
     * recurses into its workers or members. Other recipient kinds, and deleted groups or teams,
     * add nobody.
     */
    private void fillPersonHashRecursive(Map<String, PersonAndStatus> personHash, Recipient recipient) {
        if (recipient.isDevice()) {
            Device device = recipientDAO.castToDevice(recipient);
            addPersonToHash(personHash, device.getOwner());
        }

        else if (recipient.isPerson()) {
            List devices = recipientDAO.castToPerson(recipient).getOrderedOwnedDevices();
            if (devices.size() == 0) {
                addPersonToHash(personHash, recipientDAO.castToPerson(recipient));
            }
            else {
                Iterator iterator = devices.iterator();
                while (iterator.hasNext()) {
                    Device device = (Device) iterator.next();
                    fillPersonHashRecursive(personHash, device);
                }
            }
        }
        else {
            Iterator iterator = null;
            if (recipient.isGroup() && !recipient.getIsDeleted()) {
                iterator = recipientDAO.castToGroup(recipient).getWorkers().iterator();
            }
            else if (recipient.isDynamicTeam() && !recipient.getIsDeleted()) {
                iterator = recipientDAO.castToDynamicTeam(recipient).getMemberIterator();
            }

            if (iterator != null) {
                while (iterator.hasNext()) {
                    Recipient child = (Recipient) iterator.next();
                    fillPersonHashRecursive(personHash, child);
                }
            }
        }
    }

    /**
     * Depth-first walk that adds the person of every person notification found at any depth of the
     * tree.
     */
    private void fillPersonHasRecursiveFromNotification(Map<String, PersonAndStatus> personHash, Notification notification) {
        if (notification.isPersonNotification()) {
            PersonNotification personNotification = notificationService.castToPersonNotification(notification);
            addPersonToHash(personHash, personNotification.getPerson());
        }

        for (Iterator<com.mitebex.apex.model.notifications.Notification> iterator = notification.getChildrenIterator(); iterator.hasNext();) {
            Notification child = (Notification) iterator.next();
            fillPersonHasRecursiveFromNotification(personHash, child);
        }
    }

    /**
     * Merges person notification statuses into the map by person id, and people not in the map are
     * skipped. All checks compare against the status held before this notification. RESPONDED,
     * DEVICE_DELIVERED and DEVICE_READ always replace the stored status. A null or NOT_DELIVERED
     * status takes any new value. NOTIFYING and CANCELLED accept outcome statuses, and FAILED
     * accepts only success statuses. So an existing DELIVERED stays DELIVERED when FAILED arrives.
     */
    private void updatePersonNotificationStatusesForPersonNotifications(Map<String, PersonAndStatus> personHash, List<PersonNotification> personNotifications) {
        for (PersonNotification notification : personNotifications) {
            PersonAndStatus personStatus = (PersonAndStatus) personHash.get(String.valueOf(notification.getPersonId()));
            if (personStatus != null) {
                DeliveryStatus existing = personStatus.getStatus();
                DeliveryStatus newStatus = notification.getDeliveryStatus();
                if (existing == null || existing == DeliveryStatus.NOT_DELIVERED) {
                    personStatus.setStatus(newStatus);
                }
                if (existing == DeliveryStatus.NOTIFYING &&
                    (newStatus == DeliveryStatus.DELIVERED || newStatus == DeliveryStatus.DEVICE_READ ||
                     newStatus == DeliveryStatus.DEVICE_DELIVERED || newStatus == DeliveryStatus.RESPONDED ||
                     newStatus == DeliveryStatus.FAILED)) {
                    personStatus.setStatus(newStatus);
                }
                if (existing == DeliveryStatus.FAILED &&
                    (newStatus == DeliveryStatus.DELIVERED || newStatus == DeliveryStatus.RESPONDED ||
                     newStatus == DeliveryStatus.DEVICE_READ || newStatus == DeliveryStatus.DEVICE_DELIVERED)) {
                    personStatus.setStatus(newStatus);
                }

                if (newStatus == DeliveryStatus.RESPONDED ||
                    newStatus == DeliveryStatus.DEVICE_DELIVERED || newStatus == DeliveryStatus.DEVICE_READ) {
                    personStatus.setStatus(newStatus);
                }
                if (existing == DeliveryStatus.CANCELLED &&
                    (newStatus == DeliveryStatus.FAILED || newStatus == DeliveryStatus.HAS_REPLACEMENT ||
                     newStatus == DeliveryStatus.DELIVERED || newStatus == DeliveryStatus.DEVICE_DELIVERED ||
                     newStatus == DeliveryStatus.DEVICE_READ || newStatus == DeliveryStatus.RESPONDED)) {
                    personStatus.setStatus(newStatus);
                }


            }
        }
    }

    /**
     * Applies the same merge rules as for person notifications, but to live notifications. Each
     * live notification's parent is reloaded, then that parent's parent. The status is merged only
     * when that grandparent is a person notification, keyed by its person id.
     */
    private void updatePersonNotificationStatuses(Map<String, PersonAndStatus> personHash, List<LiveNotification> notifications) {
        for (LiveNotification notification : notifications) {
            com.mitebex.apex.model.notifications.Notification dynamic = getNotification(getNotification(notification.getParent().getId()).getParent().getId());
            if (dynamic.isPersonNotification()) {
                PersonAndStatus personStatus = (PersonAndStatus) personHash.get(String.valueOf(notificationService.castToPersonNotification(dynamic).getPersonId()));
                if (personStatus != null) {
                    DeliveryStatus existing = personStatus.getStatus();
                    DeliveryStatus newStatus = notification.getDeliveryStatus();
                    if (existing == null || existing == DeliveryStatus.NOT_DELIVERED) {
                        personStatus.setStatus(newStatus);
                    }
                    if (existing == DeliveryStatus.NOTIFYING &&
                        (newStatus == DeliveryStatus.DELIVERED || newStatus == DeliveryStatus.DEVICE_READ ||
                         newStatus == DeliveryStatus.DEVICE_DELIVERED || newStatus == DeliveryStatus.RESPONDED ||
                         newStatus == DeliveryStatus.FAILED)) {
                        personStatus.setStatus(newStatus);
                    }
                    if (existing == DeliveryStatus.FAILED &&
                        (newStatus == DeliveryStatus.DELIVERED || newStatus == DeliveryStatus.RESPONDED ||
                         newStatus == DeliveryStatus.DEVICE_READ || newStatus == DeliveryStatus.DEVICE_DELIVERED)) {
                        personStatus.setStatus(newStatus);
                    }
                    if (newStatus == DeliveryStatus.RESPONDED
                        || newStatus == DeliveryStatus.DEVICE_DELIVERED || newStatus == DeliveryStatus.DEVICE_READ) {
                        personStatus.setStatus(newStatus);
                    }
                    if (existing == DeliveryStatus.CANCELLED &&
                        (newStatus == DeliveryStatus.FAILED || newStatus == DeliveryStatus.HAS_REPLACEMENT
                         || newStatus == DeliveryStatus.DELIVERED || newStatus == DeliveryStatus.DEVICE_DELIVERED
                         || newStatus == DeliveryStatus.DEVICE_READ || newStatus == DeliveryStatus.RESPONDED)) {
                        personStatus.setStatus(newStatus);
                    }
                }
            }
        }
    }

    /**
     * Appends indented activity rows for the children of a notification, sorted by time, one level
     * deeper than the caller. LIVE children and children that are not recipient notifications are
     * skipped. When a recipient filter is given, any row added for this node's children is kept
     * only if its own subtree matched.
     */
    protected void fillNotificationsRecursive(Notification notification, List<ActivityReportRow> list, int initialLevel, Person person, Recipient recipient, boolean allRecipients) {

        int finalLevel = initialLevel + 1;
        Set<com.mitebex.apex.model.notifications.Notification> children = notification.getChildren();
        if (children == null) {
            return;
        }

        // The row count is taken before the children are visited, so the check below can tell
        // whether this call added any row.
        int rowCount = list.size();

        /* as we go down the tree structure, skip the notifications excluded for this report
           and add the notification details to the list */
        for (com.mitebex.apex.model.notifications.Notification dependent : sortByTime(children, new NotificationTimeComparator())) {
            com.mitebex.apex.model.notifications.NotificationCategory nodeType = dependent.getCategory();
            switch (nodeType) {
                case LIVE:
                    continue;
            }
            if (dependent instanceof RecipientNotification) {
                RecipientNotification wrapper = (RecipientNotification) dependent;
                if (excludeNotification(wrapper, recipient, allRecipients)) {
                    continue;
                }
                // The child's row is added before its own children are visited, so in the list it
                // comes directly ahead of its subtree.
                addNotificationToReportRowList(wrapper, list, finalLevel, person.getPreferredTimezone().getTimeZone());
                fillNotificationsRecursive(dependent, list, finalLevel, person, recipient, allRecipients);
            }
        }

        // With a filter, a group or team node whose children added no rows loses its own row,
        // which the caller appended just before recursing. For example, a group row at level 2
        // whose members all fail the filter is removed, leaving the list as it was before that
        // group.
        if (recipient != null && rowCount == list.size()) {
            if ((
                notification instanceof GroupNotification
                || notification instanceof TeamNotification)
                && !list.isEmpty()) {
                list.remove(list.size() - 1);
            }
        }

    }

    /**
     * Returns true to drop a notification. MSP trimming applies first unless all companies are
     * requested. With no recipient filter nothing else is dropped. Group and team notifications
     * must match the filter group or team. Person and device notifications must belong to the
     * filter person, and device notifications must use the filter device. Kinds not covered by
     * these checks are kept.
     */
    private boolean excludeNotification(RecipientNotification wrapper, Recipient recipient, boolean allRecipients) {

        /* Unless all recipient companies are requested, the notifications
         * for other companies in an MSP environment are trimmed
         */
        if (!allRecipients && MSPUtility.shouldTrimRecipientFromReport(wrapper.getEvent().getCompanyId(), wrapper)) {
            return true;
        }

        if (recipient == null) {
            return false;
        }
        else if (recipient.isGroup() && wrapper instanceof GroupNotification) {
            GroupNotification group = notificationService.castToGroupNotification(wrapper);
            if (!group.getGroup().equals(recipient)) {
                return true;
            }
        }
        else if (recipient.isTeam() && wrapper instanceof TeamNotification) {
            TeamNotification team = notificationService.castToTeamNotification(wrapper);
            if (!team.getRecipient().equals(recipient)) {
                return true;
            }
        }
        else if (recipient.isPerson()) {
            if (wrapper instanceof PersonNotification) {
                PersonNotification person = notificationService.castToPersonNotification(wrapper);
                if (!person.getPerson().equals(recipient)) {
                    return true;
                }
            }
            else if (wrapper instanceof DeviceNotification) {
                DeviceNotification device = notificationService.castToDeviceNotification(wrapper);
                Person devicePerson = device.getDevice().getOwner();
                if (!devicePerson.equals(recipient)) {
                    return true;
                }
            }
        }
        else if (recipient.isDevice()) {
            if (wrapper instanceof DeviceNotification) {
                DeviceNotification device = notificationService.castToDeviceNotification(wrapper);
                if (!device.getDevice().equals(recipient)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns a new sorted list and leaves the set unchanged. A null set gives null.
     */
    public static List<Notification> sortByTime(final Set<Notification> set, final NotificationTimeComparator sorter) {
        if (set == null) {
            return null;
        }
        final List<Notification> result = new ArrayList<Notification>();
        result.addAll(set);
        Collections.sort(result, sorter);
        return result;
    }

    /**
     * Sorts tree nodes into lists by category. DEVICE, PERSON and GROUP nodes are listed and their
     * children visited. TEAM nodes are only visited. LIVE nodes are listed but not descended into.
     * Any other category is ignored together with its subtree.
     */
    private void fillNotificationsRecursive(Notification sourceNotification, List<LiveNotification> liveList, List<DeviceNotification> deviceList, List<PersonNotification> personList, List<GroupNotification> groupList) {
        Set<com.mitebex.apex.model.notifications.Notification> children = sourceNotification.getChildren();
        if (children == null) {
            return;
        }
        for (Iterator i = children.iterator(); i.hasNext();) {
            Notification dependent = (Notification) i.next();
            NotificationCategory nodeType = dependent.getCategory();
            switch (nodeType) {
                case DEVICE:
                    deviceList.add(notificationService.castToDeviceNotification(dependent));
                    fillNotificationsRecursive(dependent, liveList, deviceList, personList, groupList);
                    break;
                case PERSON:
                    personList.add(notificationService.castToPersonNotification(dependent));
                    fillNotificationsRecursive(dependent, liveList, deviceList, personList, groupList);
                    break;
                case LIVE:
                    liveList.add((LiveNotification) dependent);
                    break;
                case GROUP:
                    groupList.add(notificationService.castToGroupNotification(dependent));
                    fillNotificationsRecursive(dependent, liveList, deviceList, personList, groupList);
                    break;
                case TEAM:
                    fillNotificationsRecursive(dependent, liveList, deviceList, personList, groupList);
                    break;
                default:
                    break;
            }
        }
    }

    // adds a report row for the notification at the given indentation level
    protected void addNotificationToReportRowList(RecipientNotification node, List<ActivityReportRow> list, int level, TimeZone userTimeZone) {
        // The indent level is stored as text, STRINGS[0] followed by the numeric level.
        ActivityReportRowImpl row = new ActivityReportRowImpl();
        row.setTimeStamp(ActivityReportRowImpl.getPersonalizedDate(userTimeZone, node.getCreationDate()));
        // The response timestamp is reset to empty here and then replaced below by the reply time
        // in the user's zone.
        row.setResponseTimeStamp("");
        row.setNotificationId(String.valueOf(node.getId()));
        row.setIndentLevel(STRINGS[0] + level);

        // The detail values come from the event of the node's source notification, using the same
        // bracket-stripping as the event details.
        Event event = node.getSourceNotification().getEvent();
        EventDomain domain = event.getDomain();
        if (domain != null) {
            List<Predicate> predicates = domain.getOrderedImportantPredicates();
            if (predicates != null) {
                for (Predicate predicate : predicates) {
                    String predicateName = predicate.getName();
                    if (event.hasEventCommodity()) {
                        String values = event.getEventCommodity().getStringListValue(predicateName).toString();
                        row.addDetail(values.substring(1, values.length() - 1));
                    }
                }
            }
        }

        StringBuilder detail = new StringBuilder();
        NotificationCategory nodeType = node.getCategory();
        String recipientType = nodeType.getName();
        row.setRecipientType(recipientType);
        row.setStatus(node.getDeliveryStatus().name());
        row.setResponseTimeStamp(ActivityReportRowImpl.getPersonalizedDate(userTimeZone, node.getReplyTime()));
        // Only device notifications carry a reply message; a null reply becomes an empty string.
        if (nodeType == NotificationCategory.DEVICE) {
            String reply = node.getReply();
            if (reply == null) {
                reply = "";
            }
            row.setResponseMessage(reply);
        }
        String name = null;
        // A recipient from another company than the event's is named through MSPUtility. A missing
        // recipient falls back to the plain recipient name.
        if (node.getRecipient() != null && node.getRecipient().getOrganization().getId() != node.getEvent().getCompanyId())
            name = MSPUtility.generateMSPName(node.getRecipientName(), node.getRecipient().getOrganization().getName());
        else
            name = node.getRecipientName();

        // A null or empty name is shown as DELETED.
        if (name == null || name.length() == 0) {
            name = DELETED;
        }
        detail.append(name);
        row.setNotificationDesc(detail.toString());
        list.add(row);

    }

    /**
     * Stores a new entry with status NOT_DELIVERED under the person's id as text. It returns false
     * and keeps the existing entry when the id is already present.
     */
    private boolean addPersonToHash(Map<String, PersonAndStatus> personHash, Person p) {
        String id = String.valueOf(p.getId());
        if (personHash.containsKey(id)) {
            return false;
        }
        PersonAndStatus personAndStatus = new PersonAndStatus();
        personAndStatus.setPerson(p);
        personAndStatus.setStatus(DeliveryStatus.NOT_DELIVERED);
        personHash.put(id, personAndStatus);
        return true;
    }

    /**
     * Dependency setter. The enhanced message service is used for tallies, fill counts and
     * first-valid responses.
     */
    public void setEnhancedMessageService(EnhancedMessageService enhancedMessageService) {
        this.enhancedMessageService = enhancedMessageService;
    }

    /**
     * The notification service must be a NotificationServiceImpl for the supervisor rows to work.
     */
    public void setNotificationService(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    public void setEventService(EventService eventService) {
        this.eventService = eventService;
    }

    public void setRecipientDAO(RecipientDAO recipientDAO) {
        this.recipientDAO  = recipientDAO;
    }

    public void setAuditDAO(AuditDAO auditDAO) {
        this.auditDAO = auditDAO;
    }

    /**
     * Exposes the injected audit DAO to subclasses.
     */
    protected AuditDAO getAuditDAO() {
        return auditDAO;
    }

    /**
     * True when the organization differs from the event's company. Rows use it to decide whether
     * to show an organization name.
     */
    private boolean isMsp(long orgId, long companyIdForEvent) {
        return (orgId != companyIdForEvent);
    }

    public void setSourceNotificationDAO(SourceNotificationDAO sourceNotificationDAO) {
        this.sourceNotificationDAO = sourceNotificationDAO;
    }

    /**
     * Single-character strings get one extra XOR with 0xd on their only character before the
     * common decode step. Longer or empty strings pass through unchanged.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0xd;
        }
        return chars;
    }

    /**
     * XORs each character in place with one of five fixed keys, chosen by the character's index
     * modulo 5. The result is interned, so equal table entries share one String instance.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = 56;
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 78;
                    break;
                default:
                    key = 13;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Mutable pair of a person and the status merged for them so far. Instances live only in the
     * map built for one summary call.
     */
    private class PersonAndStatus {
        private Person         person;
        private DeliveryStatus status;

        public Person getPerson() {
            return person;
        }

        public void setPerson(Person person) {
            this.person = person;
        }

        public DeliveryStatus getStatus() {
            return status;
        }

        public void setStatus(DeliveryStatus status) {
            this.status = status;
        }
    }
}
