/*
 * Builds report pages from an event's notification tree: a scenario status summary for events
 * linked to an enhanced message, an event summary with per-notification rows and delivery counts,
 * and indented activity report rows. getEventSummary walks each selected source notification
 * twice. The first pass collects every person reachable through recipients and person
 * notifications into a hashtable keyed by person id, and the second sorts descendant notifications
 * into live, person and group lists. Those lists then raise each person's delivery status and
 * become report rows, and the final statuses are tallied into counts. Collaborators are injected
 * through setters and must be set before any report method runs, while label strings are produced
 * by unmask in the static initializer.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.audit.ProcessAuditEvent;
import com.mitebex.apex.dao.RecipientDAO;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.messaging.EnhancedMessage;
import com.mitebex.apex.model.messaging.EnhancedMessageRecipient;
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
import com.mitebex.apex.web.reports.NotificationTimeComparator;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.springframework.orm.hibernate3.HibernateSystemException;

public class ReportServiceImpl implements ReportService {
    /**
     * Label written into report rows wherever a device, a device name, a recipient or a recipient
     * name is missing.
     */
    protected static String DELETED;
    private EnhancedMessageService enhancedMessageService;
    private NotificationService notificationService;
    private EventService eventService;
    private RecipientDAO recipientDAO;
    /**
     * Fixed labels: index 0 is the status of placeholder rows for people not yet notified, index 2
     * prefixes the indent level, and indexes 1, 3, 4 and 5 prefix activity descriptions by
     * notification category.
     */
    private static final String[] STRINGS;

    static {
        // Filled once when the class is loaded, so every report method sees the labels already
        // set.
        STRINGS = new String[] { unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask("") };
        DELETED = unmask("");
    }

    /**
     * getEventSummary checks this result for null and returns an empty page in that case.
     */
    public Event getEvent(long eventId) {
        return getEventService().getEvent(eventId);
    }

    public Notification getNotification(long notificationId) {
        return getNotificationService().getNotification(notificationId);
    }

    /**
     * Returns null when the event has no enhanced message id. Otherwise it combines the event
     * summary, the message's response tally, a per-recipient fill tally and the miscellaneous fill
     * count.
     */
    @Override
    public ScenarioStatusSummaryPage getScenarioStatusSummary(TimeZone timeZone, long eventId) {
        Event event = getEvent(eventId);

        Long enhancedMessageId = event.getEnhancedMessageId();
        if(enhancedMessageId != null) {
            EnhancedMessage enhancedMessage = this.getEnhancedMessageService().getEnhancedMessage(enhancedMessageId);
            // Copies the event's last action user onto the message before the summary page is
            // built from it, so the page reports the event's user.
            enhancedMessage.setLastActionUser(event.getLastActionUser());
            EventSummaryPage eventSummary = getEventSummary(timeZone, eventId, enhancedMessage);
            Map<String, Integer> responseTalleyMap = this.getEnhancedMessageService().getResponseTallyMap(enhancedMessage);
            // Keys sort and compare ignoring case, so two recipients whose display names differ
            // only in case share one entry, and the later one overwrites the earlier.
            Map<String, List<String>> recipientTalleyMap = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
            for(EnhancedMessageRecipient recipient : enhancedMessage.getRecipients()) {
                Recipient real = recipient.getRecipient();
                RecipientCategory category = real.getCategory();
                // Only non-person, non-device recipients such as groups and teams get a tally
                // entry.
                if(category == RecipientCategory.PERSON || category == RecipientCategory.DEVICE) {
                    continue;
                }
                String recipientDisplayName = real.getDisplayName();
                // Each value is a two-element list [stored fill count, live fill count] as
                // strings. For example, fill count 5 and live count 3 give ["5", "3"], and a null
                // stored count becomes the text "null" through string concatenation.
                List<String> counts = new ArrayList<String>(2);
                Integer recipientFillCount = recipient.getFillCount();
                Integer liveFillCount = this.getEnhancedMessageService().getRecipientFillCount(recipient);
                counts.add(recipientFillCount + "");
                counts.add(liveFillCount + "");
                recipientTalleyMap.put(recipientDisplayName, counts);
            }

            ScenarioStatusSummaryPage result = new ScenarioStatusSummaryPageImpl(eventSummary, enhancedMessage, recipientTalleyMap, responseTalleyMap);
            // The miscellaneous fill count is not a constructor argument, so it is set on the page
            // after construction.
            int fillCount = this.getEnhancedMessageService().getMiscFillCount(enhancedMessage);
            result.setMiscCurrentFillCount(fillCount);
            return result;
        } 
        return null;
    }

    /**
     * Pipeline: header fields and details, then person collection and notification sorting over
     * the selected source notifications, then status merging, row building, and finally the counts
     * from the merged per-person statuses. A missing event yields an empty page, and a Hibernate
     * loading failure yields null.
     */
    @Override
    public EventSummaryPage getEventSummary(TimeZone timeZone, long eventId, EnhancedMessage enhancedMessage) {     
    
        EventSummaryPage result = new EventSummaryPageImpl(); 
        Event event = getEvent(eventId); 
        if(event == null) {
            return result;
        }
        result.setTimeStamp(ActivityReportRowImpl.getPersonalizedDate(timeZone, event.getCreationDate()));
        result.setIncidentId(String.valueOf(event.getIncidentId()));
        result.setEventId(String.valueOf(event.getId()));
        // Uses the enum constant name as the displayed status text.
        result.setStatus(event.getStatus().name());

        EventDomain domain = event.getDomain();
        if(domain != null) {
            // Details follow the domain's important-predicate order. Each detail is the
            // commodity's value list for that predicate with the list brackets stripped. If the
            // event has no commodity, no details are added.
            List<Predicate> predicateList = domain.getOrderedImportantPredicates();
            if (predicateList != null) {         
                 for(Predicate predicate : predicateList){
                     String predicateName = predicate.getName();
                     if (event.hasEventCommodity()){
                          // List.toString gives text like "[A, B]", so dropping the first and last
                          // characters leaves "A, B".
                          String values = event.getEventCommodity().getStringListValue(predicateName).toString();
                          //remove list brackets
                          result.addDetail(values.substring(1, values.length() - 1));
                     }
                 }
            }
        }
        

        // When an enhanced message with its own notification is given, only that source
        // notification is reported; otherwise all of the event's source notifications are.
        Set<SourceNotification> filteredSet = filterSourceNotification(enhancedMessage, event.getSourceNotifications());
        Iterator<SourceNotification> sourceNotificationIter = filteredSet.iterator();

        //KEY - Person ID, VALUE - PERSON AND STATUS
        Hashtable<String, PersonAndStatus> reportPersonHash = new Hashtable<String, PersonAndStatus>();

        List<LiveNotification> liveNotificationList = new ArrayList<LiveNotification>();
        List<PersonNotification> personNotificationList = new ArrayList<PersonNotification>();
        List<GroupNotification> groupNotificationList = new ArrayList<GroupNotification>();

        
        // A Hibernate instantiation or system error while walking the tree abandons the whole
        // summary and returns null instead of a partial page.
        try {
            while (sourceNotificationIter.hasNext()) {
                SourceNotification sourcenNotification = sourceNotificationIter.next();

                // Persons must be in the hash before the status updates below run, because updates
                // for persons not in the hash are ignored.
                fillHashWithAllPossiblePersons(sourcenNotification, reportPersonHash);

                fillListsWithNotifications(sourcenNotification, liveNotificationList, personNotificationList, groupNotificationList);
            }
        } catch (org.hibernate.InstantiationException e) {
            return null;
        } catch (HibernateSystemException e) {
            return null;
        }
        
        // Live notifications are applied first, using the status of the person notification two
        // levels above each one. Direct person notifications are applied next, and both passes
        // follow the same merge rules.
        updatePersonNotificationStatuses(reportPersonHash, liveNotificationList);

        updatePersonNotificationStatusesForPersonNotifications(reportPersonHash, personNotificationList);

        // Rows are appended in this order: live device rows, then person rows, then supervisor
        // response rows. Placeholder rows for people not yet notified come last.
        addLiveNotificationRowsToPage(liveNotificationList, result, timeZone);

        addPersonNotificationRowsToPage(personNotificationList, result, timeZone, enhancedMessage);

        addSupervisorNotificationRowsToPage(groupNotificationList, result);
        
        // successCt1 counts one-way successes (DELIVERED, DEVICE_READ, DEVICE_DELIVERED) and
        // successCt2 counts two-way successes (RESPONDED).
        int successCt1 = 0;
        int successCt2 = 0;
        // Sets of person ids, so each counted figure is a number of distinct people.
        HashSet<String> unique_recipients = new HashSet<String>();
        HashSet<String> pending_notifications = new HashSet<String>();
        HashSet<String> failed_notifications = new HashSet<String>();

        Enumeration<PersonAndStatus> personStatuses = reportPersonHash.elements();
        while (personStatuses.hasMoreElements()) {
            PersonAndStatus pas = personStatuses.nextElement();
            String id = pas.getPerson().getId() + "";
            String personDisplayName = pas.getPerson().getDisplayName();

            // People whose status is HAS_REPLACEMENT are left out of the recipient count and out
            // of every other tally.
            if (pas.getStatus() != DeliveryStatus.HAS_REPLACEMENT)
            {
            	unique_recipients.add(id);
            }
            // FAILED people count as recipients and as failed, and never as pending.
            if (pas.getStatus() == DeliveryStatus.FAILED) {
                failed_notifications.add(id);
                continue;
            }

            if (pas.getStatus() != DeliveryStatus.HAS_REPLACEMENT) {
                if (pas.getStatus() == DeliveryStatus.DELIVERED || pas.getStatus() == DeliveryStatus.DEVICE_READ || pas.getStatus() == DeliveryStatus.DEVICE_DELIVERED) {
                    successCt1++;
                } else if (pas.getStatus() == DeliveryStatus.RESPONDED) {
                    successCt2++;
                } else {
                    pending_notifications.add(id);
                    NotificationDetailsReportRow reportRow = new NotificationDetailsReportRowImpl();
                    reportRow.setPersonName(personDisplayName);
                    reportRow.setRecipient("");
                    reportRow.setStatus(STRINGS[0]);
                    reportRow.setCompletedTime("");
                    result.addPersonNotifRow(reportRow);
                }                   
            }
        }          
        
        // Example: four people with DELIVERED, RESPONDED, FAILED and HAS_REPLACEMENT give
        // recipient count 3, one-way 1, two-way 1, failed 1 and not yet notified 0.
        result.setRecipientCount(unique_recipients.size());
        result.setSuccessOneWayCount(successCt1);
        result.setSuccessTwoWayCount(successCt2);
        result.setFailedCount(failed_notifications.size());
        result.setNotYetNotifiedCount(pending_notifications.size());

        return result;
    }

    /*
     * Selects the desired source notifications from a set
     */
    private Set<SourceNotification> filterSourceNotification(EnhancedMessage enhancedMessage, Set<SourceNotification> notifications) {
        // Without a message notification to match, the set passed in is returned as is, not a
        // copy.
        if (enhancedMessage == null || enhancedMessage.getNotification() == null) {
            return notifications;
        }
        Set<SourceNotification> s = new HashSet<SourceNotification>();
        SourceNotification apexNotification = enhancedMessage.getNotification();
        for (SourceNotification sn : notifications) {
            // Keeps only the source notification whose id equals the message's notification id.
            if (apexNotification.getId() == sn.getId()) {
                s.add(sn);
            }
        }
        return s;
    }
    
    /**
     * Collects descendants of the source notification into the three lists, appending to whatever
     * they already hold.
     */
    public void fillListsWithNotifications(SourceNotification sn, List<LiveNotification> liveNotificationList,
            List<PersonNotification> personNotificationList, List<GroupNotification> groupNotifications) {

        fillNotificationsRecursive(sn, liveNotificationList, personNotificationList, groupNotifications);
    }

    /**
     * Only live notifications whose parent is a device notification produce rows. The parent is
     * reloaded by id and cast to reach its device.
     */
    @SuppressWarnings("unchecked")
    private void addLiveNotificationRowsToPage(List<LiveNotification> liveNotificationList, EventSummaryPage result,
            TimeZone timeZone) {

        for(LiveNotification ln : liveNotificationList) {
            if(ln.getParent().isDeviceNotification()) {
                Notification deviceNotification = getNotification(ln.getParent().getId());
                DeviceNotification dn = getNotificationService().castToDeviceNotification(deviceNotification);
                NotificationDetailsReportRow reportRow = new NotificationDetailsReportRowImpl();
                Device device = dn.getDevice();
				if(device == null)
				{
					// A deleted device leaves no owner or device name, so both columns show the
					// deleted label.
					reportRow.setPersonName(DELETED);
					reportRow.setRecipient(DELETED);
                }
                else
                {
	                reportRow.setPersonName(device.getOwnerFullName());
	                OrgDeviceName name = device.getDeviceName();
					// A device without a name record still shows its owner but the deleted label
					// as recipient.
					reportRow.setRecipient(name == null ? DELETED : name.getName());
                }
                reportRow.setStatus(dn.getDeliveryStatus().name());
                reportRow.setCompletedTime(ActivityReportRowImpl.getPersonalizedDate(timeZone, dn.getLastAttemptedDate()));
                reportRow.setResponse(dn.getReply());
                // The parent id is the device notification's parent, so a live row is linked to
                // the notification one level above its device.
                reportRow.setParentId(dn.getParent().getId() + "");
                reportRow.setId(dn.getId() + "");
                
                result.addLiveNotifRow(reportRow);
            }
        }
    }

    /**
     * Each person notification becomes one row. The group or dynamic team name comes from its
     * ancestors, and the response comes from the enhanced message when one matches.
     */
    @SuppressWarnings("unchecked")
    private void addPersonNotificationRowsToPage(List<PersonNotification> personNotificationList, EventSummaryPage result, TimeZone timeZone, EnhancedMessage enhanceMessage) {

        for(PersonNotification pn : personNotificationList) {
            NotificationDetailsReportRow reportRow = new NotificationDetailsReportRowImpl();

            if (pn.getParent() != null) {
                // A team notification directly under a group notification is reported by group
                // name. Any other team parent is reported by dynamic team name, and other parents
                // get neither.
                if (pn.getParent().isTeamNotification() && pn.getParent().getParent() != null
                        && pn.getParent().getParent().isGroupNotification()) {
                    GroupNotification groupNotification = getNotificationService().castToGroupNotification(
                            pn.getParent().getParent());
                    reportRow.setGroupName(groupNotification.getRecipient().getDisplayName());
                } else if (pn.getParent().isTeamNotification()) {
                    TeamNotification teamNotification = getNotificationService().castToTeamNotification(pn.getParent());
                    reportRow.setDynamicTeamName(teamNotification.getRecipient().getDisplayName());
               
                }
            }
            // Person rows leave the recipient column blank; the person name column identifies
            // them.
            reportRow.setRecipient("");

            Recipient recipient = pn.getRecipient();
            if(recipient != null) {
            	Person person = getRecipientDAO().castToPerson(recipient);
                reportRow.setPersonName(person.getDisplayName());
            }
            else
            {
                // A person notification whose recipient is gone is shown under the deleted label.
                reportRow.setPersonName(DELETED);
            }

            reportRow.setStatus(pn.getDeliveryStatus().name());
            reportRow.setCompletedTime(ActivityReportRowImpl.getPersonalizedDate(timeZone, pn.getLastAttemptedDate()));
            // Response priority: the first valid response among the enhanced message's response
            // keys, then the raw reply text, then an empty string.
            NotificationResponse notificationResponse = null;
            if(enhanceMessage != null) {
                notificationResponse = this.getEnhancedMessageService().getFirstValidResponse(pn, enhanceMessage.getResponses().keySet());
            }
            if(notificationResponse != null) {
                reportRow.setResponse(notificationResponse.getResponse());
            } else if (!StringUtility.isEmptyString(pn.getReply())) {
                reportRow.setResponse(pn.getReply() + "");
            } else {
                reportRow.setResponse("");
            }
            reportRow.setParentId(pn.getParent().getId() + "");
            reportRow.setId(pn.getId() + "");
            
            result.addPersonNotifRow(reportRow);
        }
    }
    
    private void addSupervisorNotificationRowsToPage(List<GroupNotification> groupNotificationList, EventSummaryPage result) {
    	
    	// Requires the injected notification service to be a NotificationServiceImpl and its audit
    	// service an AuditServiceImpl; otherwise these casts throw ClassCastException.
    	AuditService auditService= ((NotificationServiceImpl) this.getNotificationService())
		.getAuditService();
    	
        NotificationDetailsReportRow reportRow = new NotificationDetailsReportRowImpl();

        for (GroupNotification gn : groupNotificationList) {
        	long notifid = gn.getId();
        	long eventid = gn.getEventId();
        	// Loads all process audit events of the group notification's event, once per group
        	// notification.
        	List<ProcessAuditEvent> pae = ((AuditServiceImpl)auditService).getAuditDAO().getProcessAuditEvents(eventid);
			for(Iterator<ProcessAuditEvent> paei = pae.iterator(); paei.hasNext();){
				ProcessAuditEvent auditEvent= paei.next();
				if(auditEvent instanceof NotificationAuditEvent) {
					NotificationAuditEvent testEvent = (NotificationAuditEvent)auditEvent;
					// Matches notification audit events of type RESPONSE that refer to this group
					// notification's id; every match adds a row.
					if(testEvent.getNotificationId() == notifid && auditEvent.getApAuditEventType() == TelviRoAuditEventType.RESPONSE){
						reportRow.setRecipient(gn.getRecipientName());
						// Uses the timestamp's own toString rather than a time-zone-personalized
						// date like the other rows.
						reportRow.setCompletedTime(auditEvent.getTimestamp().toString());
						reportRow.setResponse(auditEvent.getAuditMessage());
						reportRow.setStatus(gn.getDeliveryStatus().name());
						result.addPersonNotifRow(reportRow);
					}
				}
			}
        }
    }
    
    /**
     * Decides by the notification's id and the recipient name through the notification service.
     */
    protected boolean isRecipientRelated(SourceNotification notification, String recipientName) {
        return getNotificationService().isRecipientRelated(notification.getId(), recipientName);
    }

    /**
     * Gathers everyone the source notification could reach. Its recipients are expanded to people
     * first, then the whole notification tree is searched for person notifications, so people
     * added later in the tree are still counted.
     */
    public void fillHashWithAllPossiblePersons(SourceNotification sn, Hashtable<String, PersonAndStatus> personHash) {
        Set<Recipient> recipients = sn.getRecipients();
        for (Recipient recipient : recipients) {
        	fillPersonHashRecursive(personHash, recipient, sn);
        }

        // now we need to take all of the notifications and stick them in the
        // person hash
        fillPersonHasRecursiveFromNotification(personHash, sn);
    }

    /**
     * Device recipients add their owner. A person with no devices is added directly, while a
     * person with devices is added through each device's owner. Groups and dynamic teams that are
     * not deleted expand into their members recursively, and other recipients add nobody.
     */
    private void fillPersonHashRecursive(Hashtable<String, PersonAndStatus> personHash, Recipient subject ,
            SourceNotification sn) {
        if (subject.isDevice()) {
            addPersonToHash(personHash, getRecipientDAO().castToDevice(subject).getOwner());
        } else if (subject.isPerson()) {
            Person person = getRecipientDAO().castToPerson(subject);
            List<Device> deviceIds = person.getOrderedOwnedDevices();
            if (deviceIds.size() == 0) {
                addPersonToHash(personHash, getRecipientDAO().castToPerson(subject));
            }else{        
                Iterator<Device> deviceIter = deviceIds.iterator();
                while (deviceIter != null && deviceIter.hasNext()) {
                    Device device = deviceIter.next();
                    fillPersonHashRecursive(personHash, device, null);
                }
            }
        } else { 
            Iterator<? extends Recipient> recipientsIter = null;
            // Deleted groups and dynamic teams leave the iterator null and contribute nobody.
            if(subject.isGroup() && !subject.getIsDeleted()){
                recipientsIter = getRecipientDAO().castToGroup(subject).getWorkers().iterator();
            }else if(subject.isDynamicTeam() && !subject.getIsDeleted()){
                recipientsIter = getRecipientDAO().castToDynamicTeam(subject).getMemberIterator();
            }
            if(recipientsIter != null){
                while (recipientsIter != null && recipientsIter.hasNext()) {
                    Recipient recipient = recipientsIter.next();
                    fillPersonHashRecursive(personHash, recipient, null);
                }
            }
        }
    }

    /**
     * Depth-first walk over the notification and all descendants, adding the person of each person
     * notification found.
     */
    public void fillPersonHasRecursiveFromNotification(Hashtable<String, PersonAndStatus> personHash, Notification notification) {
        if (notification.isPersonNotification()) {
            PersonNotification personNotification = getNotificationService().castToPersonNotification(notification);
            addPersonToHash(personHash, personNotification.getPerson());
        }

        Iterator<Notification> childiterator = notification.getChildrenIterator();
        while (childiterator != null && childiterator.hasNext()) {
            fillPersonHasRecursiveFromNotification(personHash, childiterator.next());
        }
    }

    /**
     * Merges each person notification's status into the matching person's status; notifications
     * for people not in the hash are ignored. All four rules test the status held before the
     * merge, so a later rule can override an earlier one. For example, old DEVICE_READ with new
     * DEVICE_DELIVERED becomes DEVICE_DELIVERED, old DELIVERED with new FAILED stays DELIVERED,
     * and old RESPONDED is never changed.
     */
    private void updatePersonNotificationStatusesForPersonNotifications(Hashtable<String, PersonAndStatus> reportPersonHash, List<PersonNotification> personNotifications) {

        for (PersonNotification pn : personNotifications) {
           PersonAndStatus pas = reportPersonHash.get(String.valueOf(pn.getPersonId()));
           if (pas != null) {
               DeliveryStatus oldStatus = pas.getStatus();

               DeliveryStatus notifStatus = pn.getDeliveryStatus();
               // A person still at the initial NOT_DELIVERED, or with no status yet, takes
               // whatever status the notification has.
               if ((oldStatus == null) || (oldStatus == DeliveryStatus.NOT_DELIVERED)) {
                   pas.setStatus(notifStatus);
               }
               if ((oldStatus == DeliveryStatus.NOTIFYING)
                       && ((notifStatus == DeliveryStatus.DELIVERED) || (notifStatus == DeliveryStatus.DEVICE_READ)
                               || (notifStatus == DeliveryStatus.DEVICE_DELIVERED) 
                               || (notifStatus == DeliveryStatus.RESPONDED) 
                               || (notifStatus == DeliveryStatus.FAILED)) ) {
                   pas.setStatus(notifStatus);
               }
               // A failure is overwritten by any later success, but not by a status that is still
               // pending.
               if ((oldStatus == DeliveryStatus.FAILED)
                       && ((notifStatus == DeliveryStatus.DELIVERED)
                            || (notifStatus == DeliveryStatus.RESPONDED)
                            || (notifStatus == DeliveryStatus.DEVICE_READ) 
                            || (notifStatus == DeliveryStatus.DEVICE_DELIVERED))) {
                   pas.setStatus(notifStatus);
               }

               // Responses and device-level confirmations win over any non-RESPONDED status,
               // including the initial one.
               if ((oldStatus != DeliveryStatus.RESPONDED)
                       && ((notifStatus == DeliveryStatus.RESPONDED)
                       || (notifStatus == DeliveryStatus.DEVICE_DELIVERED)
                       || (notifStatus == DeliveryStatus.DEVICE_READ))) {
                   pas.setStatus(notifStatus);
               }
           }
        }
    }


    /**
     * Applies the same merge rules as the person-notification pass. The status comes from the
     * person notification reached by reloading the live notification's parent device notification
     * and then that notification's parent. Applying the same person notification repeatedly leaves
     * the result unchanged.
     */
    @SuppressWarnings("unchecked")
    private void updatePersonNotificationStatuses(Hashtable<String, PersonAndStatus> reportPersonHash, List<LiveNotification> liveNotificationList) {

        for (LiveNotification myLiveNotification : liveNotificationList) {
            // live notification -> device notification -> person notification
            Notification deviceNotification = getNotification(myLiveNotification.getParent().getId());
            Notification personNotification = getNotification(deviceNotification.getParent().getId());

            // Live notifications whose grandparent is not a person notification change no status.
            if (personNotification.isPersonNotification()) {
            	PersonNotification pn = getNotificationService().castToPersonNotification(personNotification);
            	PersonAndStatus pas = reportPersonHash.get(String.valueOf(pn.getPersonId()));
            	if (pas != null) {
            		DeliveryStatus oldStatus = pas.getStatus();
            		DeliveryStatus notifStatus = pn.getDeliveryStatus();
                    if ((oldStatus == null) || (oldStatus == DeliveryStatus.NOT_DELIVERED)) {
                        pas.setStatus(notifStatus);
                    }
                    if ((oldStatus == DeliveryStatus.NOTIFYING)
                            && ((notifStatus == DeliveryStatus.DELIVERED) || (notifStatus == DeliveryStatus.DEVICE_READ)
                                    || (notifStatus == DeliveryStatus.DEVICE_DELIVERED) 
                                    || (notifStatus == DeliveryStatus.RESPONDED) 
                                    || (notifStatus == DeliveryStatus.FAILED)) ) {
                        pas.setStatus(notifStatus);
                    }
                    if ((oldStatus == DeliveryStatus.FAILED)
                            && ((notifStatus == DeliveryStatus.DELIVERED)
                                 || (notifStatus == DeliveryStatus.RESPONDED)
                                 || (notifStatus == DeliveryStatus.DEVICE_READ) 
                                 || (notifStatus == DeliveryStatus.DEVICE_DELIVERED))) {
                        pas.setStatus(notifStatus);
                    }

                    if ((oldStatus != DeliveryStatus.RESPONDED)
                            && ((notifStatus == DeliveryStatus.RESPONDED)
                            || (notifStatus == DeliveryStatus.DEVICE_DELIVERED)
                            || (notifStatus == DeliveryStatus.DEVICE_READ))) {
                        pas.setStatus(notifStatus);
                    }
            	}
            }
        }
    }

    /**
     * Adds activity rows for the descendants of a notification, depth first and ordered by time
     * within each level, with the indent increased by one per level. Live notifications are
     * skipped, and when a recipient filter is given, non-matching notifications and their subtrees
     * are dropped.
     */
    protected void fillNotificationsRecursive(Notification notification, List<ActivityReportRow> reportRows, int indentLevel, Person person, Recipient recipient) {
    
        indentLevel++;
        Set<Notification> childiterator = notification.getChildren();
        if (childiterator == null) {
            return;
        }

        int currSize = reportRows.size();

        // Children are copied into a list and sorted so rows appear in time order within each
        // level.
        List<Notification> sortedByTime = sortByTime(childiterator, new NotificationTimeComparator());

        Iterator<Notification> iterator = sortedByTime.iterator();
        while (iterator != null && iterator.hasNext()) {
            Notification childNotification = iterator.next();
            NotificationCategory notificationCategory = childNotification.getCategory();
            switch (notificationCategory) {
                case LIVE:
                    // live notifications are left out of the activity report
                    break;
                default:
                    if (!excludeNotification(childNotification, recipient)
                            && childNotification instanceof RecipientNotification) {
                        RecipientNotification recipientNotification = (RecipientNotification) childNotification;
                        // The person must be non-null, since row times use that person's preferred
                        // time zone.
                        addNotificationToReportRowList(recipientNotification, reportRows, indentLevel, person.getPreferredTimezone().getTimeZone());
                        // The row for the child is added before its descendants, so the child's
                        // row directly precedes its subtree.
                        fillNotificationsRecursive(childNotification, reportRows, indentLevel, person, recipient);
                    }
                    break;
            }
        }

        // With a filter, a group or team notification whose subtree added no rows has its own row
        // removed. That row is the last one, added by the caller just before recursing. For
        // example, group G with no matching members leaves no G row.
        if (recipient != null && currSize == reportRows.size()) {
            if (notification instanceof GroupNotification || notification instanceof TeamNotification) {
                if (!reportRows.isEmpty()) {
                    reportRows.remove(reportRows.size() - 1);
                }
            }
        }
    }

    /**
     * Excludes notifications from the activity report that do not match the filter (last parameter)
     * 
     * @param child
     * @param filter
     * @return true if the child notification should not be shown in the report, returns false if it should
     */
	private boolean excludeNotification(Notification child, Recipient filter)
	{
		// With no filter nothing is excluded, and child types that do not pair with the filter's
		// recipient type are kept.
		if (filter == null) {
			return false;
		} else if (filter.isGroup() && child instanceof GroupNotification) {
			return !getNotificationService().castToGroupNotification(child).getGroup().equals(filter);
		} else if (filter.isTeam() && child instanceof TeamNotification) {
			return !getNotificationService().castToTeamNotification(child).getRecipient().equals(filter);
		} else if (filter.isPerson()) {
			if (child instanceof PersonNotification) {
				return !getNotificationService().castToPersonNotification(child).getPerson().equals(filter);
			} else if (child instanceof DeviceNotification) {
				// A person filter also matches device notifications whose device is owned by that
				// person.
				return !getNotificationService().castToDeviceNotification(child).getDevice().getOwner().equals(filter);
			}
		}
		if (filter.isDevice() && child instanceof DeviceNotification) {
			return !getNotificationService().castToDeviceNotification(child).getDevice().equals(filter);
		}
		return false;
	}

    /**
     * Sorts descendants by category: LIVE is recorded without descending, GROUP and PERSON are
     * recorded and descended into, and TEAM and DEVICE are only descended into. Other categories,
     * such as SOURCE, are neither recorded nor searched.
     */
    private void fillNotificationsRecursive(Notification notification, List<LiveNotification> liveNotifications, List<PersonNotification> personNotifications, List<GroupNotification> groupNotifications) {
        Set<Notification> childiterator = notification.getChildren();
        if (childiterator != null) {
            for (Iterator<Notification> iterator = childiterator.iterator(); iterator.hasNext();) {
                Notification childNotification = iterator.next();
                NotificationCategory notificationCategory = childNotification.getCategory();
                switch (notificationCategory) {
                    case LIVE:
                        liveNotifications.add((LiveNotification) childNotification);
                        break;
                    case GROUP:
                        groupNotifications.add(getNotificationService().castToGroupNotification(childNotification));
                        fillNotificationsRecursive(childNotification, liveNotifications, personNotifications, groupNotifications);
                        break;
                    case PERSON:
                        personNotifications.add(getNotificationService().castToPersonNotification(childNotification));
                        fillNotificationsRecursive(childNotification, liveNotifications, personNotifications, groupNotifications);
                        break;
                    case TEAM:
                    case DEVICE:
                        fillNotificationsRecursive(childNotification, liveNotifications, personNotifications, groupNotifications);
                        break;
                }
            }
        }
    }

    /**
     * Builds one activity row. It carries the creation time, status, reply text and reply time,
     * details from the event's important predicates, and a description made of a category prefix
     * followed by the recipient name.
     */
    protected void addNotificationToReportRowList(RecipientNotification notification, List<ActivityReportRow> reportRows, int indentLevel, TimeZone timezone) {

    	ActivityReportRowImpl reportRow = new ActivityReportRowImpl();
        reportRow.setTimeStamp(ActivityReportRowImpl.getPersonalizedDate(timezone, notification.getCreationDate()));
        reportRow.setResponseTimeStamp("");
        reportRow.setNotificationId(String.valueOf(notification.getId()));
        // The indent is the fixed prefix followed by the level number, so level 2 gives the prefix
        // then "2".
        reportRow.setIndentLevel(STRINGS[2] + indentLevel);

        // Details come from the event of the notification's source notification, using the same
        // bracket stripping as the event summary.
        Event event = notification.getSourceNotification().getEvent();
        EventDomain domain = event.getDomain();
        if(domain != null) {
            List<Predicate> predicateList = domain.getOrderedImportantPredicates();
            if (predicateList != null) {         
                 for(Predicate predicate : predicateList){
                     String predicateName = predicate.getName();
                     if (event.hasEventCommodity()){
                          String values = event.getEventCommodity().getStringListValue(predicateName).toString();
                          //  remove list brackets
                          reportRow.addDetail(values.substring(1, values.length() - 1));
                     }
                 }
            }
        }
        StringBuffer desc = new StringBuffer();
        
        NotificationCategory category = notification.getCategory();

        reportRow.setRecipientType(category.getName());

        reportRow.setStatus(notification.getDeliveryStatus().name());
        // Replaces the empty response timestamp set above with the personalized reply time.
        reportRow.setResponseTimeStamp(ActivityReportRowImpl.getPersonalizedDate(timezone, notification.getReplyTime()));

        String response = notification.getReply();
        if (response == null) {
            // A missing reply is shown as empty text, not null.
            response = "";
        }
        reportRow.setResponseMessage(response);

        switch (category) {
            case DEVICE:
                desc.append(STRINGS[1]);
                break;
            case PERSON:
                desc.append(STRINGS[4]);
                break;
            // Team and group notifications share one description prefix.
            case TEAM:
                desc.append(STRINGS[5]);
                break;
            case GROUP:
                desc.append(STRINGS[5]);
                break;
            case SOURCE:
                desc.append(STRINGS[3]);
                break;
            // Categories outside the five listed get no prefix; the description is then the
            // recipient name alone.
            default:
        }
        String recipientName = notification.getRecipientName();
        if(recipientName == null || recipientName.length() == 0){
            // A missing or empty recipient name shows the deleted label.
            recipientName = DELETED;
        }
        desc.append(recipientName);
        
        reportRow.setNotificationDesc(desc.toString());
        
        reportRows.add(reportRow);
    }

    /**
     * Returns false and leaves the entry untouched if the person id is already present. New
     * entries start at NOT_DELIVERED, which the first merge rule later replaces with the
     * notification's status.
     */
    private boolean addPersonToHash(Hashtable<String, PersonAndStatus> personHash, Person person) {
        String personIDStr = String.valueOf(person.getId());
        if (personHash.containsKey(personIDStr)) {
            return false;
        }
        PersonAndStatus pas = new PersonAndStatus(this);
        pas.setPerson(person);
        pas.setStatus(DeliveryStatus.NOT_DELIVERED);
        personHash.put(personIDStr, pas);
        return true;
    }

    /**
     * Returns a new sorted list and leaves the given set unchanged; a null set gives null.
     * Collections.sort is stable, so notifications the comparator ranks equal keep their iteration
     * order.
     */
    public static List<Notification> sortByTime(Set<Notification> notifications, NotificationTimeComparator comparator) {
        if (notifications == null) {
            return null;
        }
        List<Notification> returnList = new ArrayList<Notification>();
        returnList.addAll(notifications);
        Collections.sort(returnList, comparator);
        return returnList;
    }
    
    /**
     * Report methods reach every collaborator through these getters, so a getter returns null
     * until its setter has been called.
     */
    public EnhancedMessageService getEnhancedMessageService() {
        return enhancedMessageService;
    }

    public void setEnhancedMessageService(EnhancedMessageService enhancedMessageService) {
        this.enhancedMessageService = enhancedMessageService;
    }

    public NotificationService getNotificationService() {
        return notificationService;
    }

    public void setNotificationService(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    public EventService getEventService() {
        return eventService;
    }

    public void setEventService(EventService eventService) {
        this.eventService = eventService;
    }

    public RecipientDAO getRecipientDAO() {
        return recipientDAO;
    }

    public void setRecipientDAO(RecipientDAO recipientDAO) {
        this.recipientDAO = recipientDAO;
    }

    /** Reverses the XOR masking applied to the string constants. */
    private static String unmask(String masked) {
        // Works on a copy of the characters, so the argument is unchanged. A one-character input
        // is XORed with 0x1a before the loop applies the position key.
        char[] chars = masked.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x1a;
        }
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key repeats every five positions: 13, 41, 31, 1, 26. XOR with the same key
            // restores the original character, so applying this loop again reverses it.
            switch (index % 5) {
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 31;
                    break;
                case 3:
                    key = 1;
                    break;
                default:
                    key = 26;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interned so equal results share one String instance.
        return new String(chars).intern();
    }

/**
 * Within ReportServiceImpl the simple name PersonAndStatus refers to this nested type rather than
 * the package-level class of the same name. It pairs a person with the best delivery status merged
 * so far.
 */
static class PersonAndStatus {
    /**
     * Null until addPersonToHash sets NOT_DELIVERED; the merge rules also treat null as not
     * delivered.
     */
    private DeliveryStatus status;
    private Person person;
    final ReportServiceImpl reportService;
    
    PersonAndStatus(final ReportServiceImpl reportService) {
        this.reportService = reportService;
    }
    
    public Person getPerson() {
        return this.person;
    }
    
    public void setPerson(final Person p) {
        this.person = p;
    }
    
    public DeliveryStatus getStatus() {
        return this.status;
    }
    
    public void setStatus(final DeliveryStatus s) {
        this.status = s;
    }
}
}
