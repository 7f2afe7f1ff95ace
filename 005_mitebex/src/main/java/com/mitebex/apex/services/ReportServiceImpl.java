/*
 * Builds report data for one event from its notification tree. getEventSummary produces a page of
 * event details, rows for live deliveries, person notifications and supervisor responses, and
 * per-person delivery counts. getScenarioStatusSummary adds per-recipient fill counts and response
 * tallies to that page. The protected fillNotificationsRecursive instead walks a tree into
 * indented activity rows, optionally filtered to one recipient. For the summary, every reachable
 * person is first collected into a Hashtable keyed by person id with status NOT_DELIVERED. The
 * tree is then sorted into live, person and group lists, and those lists raise each person's
 * status before the rows and counts are written. The services and the recipient DAO come in
 * through setters and must be set before any report call.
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

/**
 * Provides access to data that is needed to create the Event Report 
 */
public class ReportServiceImpl implements ReportService
{
	
	/**
	 * Text shown in place of a name when the referenced device, device name or recipient is gone,
	 * or when a recipient name is empty.
	 */
	protected static String DELETED = "DELETED";
	
	/**
	 * Holds one person together with the best delivery status seen so far. The summary keeps
	 * exactly one per person id, and each starts at NOT_DELIVERED in addPersonToHash.
	 */
	private class PersonAndStatus {
		private DeliveryStatus status;
		private Person person;
		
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
	
	/**
	 * Delegates to the event service. getEventSummary treats a null result as an unknown event and
	 * returns an empty page.
	 */
	public Event getEvent(long eventId) {
		return getEventService().getEvent(eventId);
	}
	
	public Notification getNotification(long notificationId) {
		return getNotificationService().getNotification(notificationId);
	}
	
	/**
	 * Returns null when the event has no enhanced message id, so callers must expect null. The
	 * event must exist, because its result is used without a check.
	 */
	@Override
	public ScenarioStatusSummaryPage getScenarioStatusSummary(TimeZone zone,
			long eventId) {

		Event event = getEvent(eventId);
		Long emId = event.getEnhancedMessageId();
		
		if (emId == null)
			return null;
		
		EnhancedMessage em = getEnhancedMessageService().getEnhancedMessage(emId);
		// The event's last action user is copied onto the message before the message is passed
		// into the pages built below.
		em.setLastActionUser(event.getLastActionUser());
		
		EventSummaryPage eventSummary = getEventSummary(zone, eventId, em);
		
		Map<NotificationResponse, Integer> responseTallyMap = getEnhancedMessageService().getResponseTallyMap(em);
		
		// Keys are recipient display names compared case-insensitively, so two recipients whose
		// names differ only in case share one entry and the later one wins. Each value holds the
		// required count, then the current count, as strings; required 3 and current 1 give ["3",
		// "1"].
		Map<String, List<String>> fillCountMap = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER); 
		for (Iterator<EnhancedMessageRecipient> i = em.getRecipients().iterator(); i.hasNext();) {
			EnhancedMessageRecipient emr = i.next();
			Recipient rec = emr.getRecipient();
			RecipientCategory rc = rec.getCategory();
			// Only recipients that are neither devices nor persons get a fill count entry.
			if(rc != RecipientCategory.DEVICE && rc != RecipientCategory.PERSON){
				String recipientName = rec.getDisplayName();
				List<String> fillCounts = new ArrayList<String>(2);
				Integer requiredFillCount = emr.getFillCount();
				Integer currentFillCount = getEnhancedMessageService().getRecipientFillCount(emr);
				fillCounts.add(requiredFillCount + "");
				fillCounts.add(currentFillCount + "");
				fillCountMap.put(recipientName, fillCounts);
			}
		}
		ScenarioStatusSummaryPage ssp = new ScenarioStatusSummaryPageImpl(eventSummary, em, fillCountMap, responseTallyMap);
		// The miscellaneous fill count is not part of the constructor, so it is set on the page
		// afterwards.
		ssp.setMiscCurrentFillCount(getEnhancedMessageService().getMiscFillCount(em));
		return ssp;
	}

	
	/**
	 * Returns set of SourceNotification for which the scenario was used
	 * to generate them.
	 */
	private Set<SourceNotification> filterSourceNotification(EnhancedMessage em, Set<SourceNotification> sources)
	{
		// With no message, or a message without a source notification, the input set itself is
		// returned and nothing is filtered.
		if (em == null || em.getNotification() == null)
			return sources;
		
		Set<SourceNotification> filteredSN = new HashSet<SourceNotification>(); 
		SourceNotification filterSource = em.getNotification();
		for (SourceNotification s : sources)
		{
			if (filterSource.getId() == s.getId())
			{
				filteredSN.add(s);
			}
		}
		return filteredSN;
	}
	
	/**
	 * Returns an empty page for an unknown event, and null if loading the notification tree fails.
	 * Person statuses must be fully updated before the counting loop, because that loop reads only
	 * the hash.
	 */
	@Override
	public EventSummaryPage getEventSummary(TimeZone zone, long eventId, EnhancedMessage em)
	{
		EventSummaryPage result = new EventSummaryPageImpl();
				
		//Get the event.
		Event event = getEvent(eventId);
		if (event == null)
			return result;
		//Display in the user's timezone.
		String timeStamp = ActivityReportRowImpl.getPersonalizedDate(zone, event.getCreationDate());
		result.setTimeStamp(timeStamp);
		
				
		result.setIncidentId(String.valueOf(event.getIncidentId()));
		result.setEventId(String.valueOf(event.getId()));
		// The event status must be non-null, since its enum name is taken directly.
		result.setStatus(event.getStatus().name());
		
		EventDomain domain = event.getDomain();
		if(domain != null){
			List  predCollection = domain.getOrderedImportantPredicates();
			
			if (predCollection != null)
			{
				for (Iterator<Predicate> i = predCollection.iterator(); i.hasNext(); )
				{
					Predicate pred = i.next();
					String predKey = pred.getName();
					if (event.hasEventCommodity())
					{
						// The string list prints as "[a, b]", and the substring strips the
						// brackets, giving the detail "a, b". An empty list gives "".
						String values = event.getEventCommodity().getStringListValue(predKey).toString();
						result.addDetail(values.substring(1, values.length() - 1));
					}
				}
			}
		}
	
		/*
		 * Get the source notifications and load them. A Hibernate failure 
		 * while loading them aborts the summary.
		 */
		Iterator<SourceNotification> sourceNotifIter = filterSourceNotification(em, event.getSourceNotifications()).iterator();
		
		// Keyed by String.valueOf(person id), so a person reached through several sources, devices
		// or groups is held once.
		Hashtable<String,PersonAndStatus> personHash = new Hashtable<String, PersonAndStatus>();
		List<LiveNotification> liveNotifications = new ArrayList<LiveNotification>();
		List<PersonNotification> personNotifications = new ArrayList<PersonNotification>();
		List<GroupNotification> groupNotifications = new ArrayList<GroupNotification>();
		try
		{	
			
			// Both calls below walk lazily loaded recipients and notifications, so a Hibernate
			// failure can surface anywhere in this loop.
			while (sourceNotifIter.hasNext())
			{
				SourceNotification sn = (SourceNotification)sourceNotifIter.next();
				
				//Now get the person hash Table
				fillHashWithAllPossiblePersons(sn, personHash);
				
				//Now fill the lists with the liveNotifications and personNotifications
				fillListsWithNotifications(sn, liveNotifications, personNotifications, groupNotifications);
			}
		}
		catch (HibernateSystemException hse) 
		{
			// The partly filled page is discarded, so a load failure yields null rather than
			// incomplete counts.
			return null;
		}
		catch (org.hibernate.InstantiationException e) 
		{
			return null;
		}
		
		//For each person notification, update its hash status
		updatePersonNotificationStatuses(personHash, liveNotifications);
		// The live-notification pass runs before the person-notification pass over the same hash.
		// Both apply the same upgrade rules, so the second pass only replaces a status where those
		// rules allow it.
		updatePersonNotificationStatusesForPersonNotifications(personHash, personNotifications);									
		
		//Now go through the live notifications and add them.
		addLiveNotificationRowsToPage(liveNotifications, result, zone);
		// Person rows come first in the person row list, then supervisor response rows, then the
		// "Not Notified" rows added in the loop below.
		addPersonNotificationRowsToPage(personNotifications, result, zone, em);
		addSupervisorNotificationRowsToPage(groupNotifications, result);
		//Go through each person and update the stats.
		int successOneWay = 0, successTwoWay = 0;
		// These sets hold person id strings. Since each hash key is one person, their sizes equal
		// the number of persons in each bucket.
		HashSet<String> counting = new HashSet<String>();
		HashSet<String> notNotified = new HashSet<String>();
		HashSet<String> failure = new HashSet<String>();
		for (Enumeration<PersonAndStatus> personEnum = personHash.elements(); personEnum.hasMoreElements(); )
		{
			PersonAndStatus personAndStatus = personEnum.nextElement();
			// The id is rendered as text so it can be put into the string sets below.
			String personIdString = new StringBuilder(String.valueOf(personAndStatus.getPerson().getId())).toString();
			String personName = personAndStatus.getPerson().getDisplayName();
		
			//Add to number of people that are actually in the report.
			if (personAndStatus.getStatus() != DeliveryStatus.HAS_REPLACEMENT) {
				counting.add(personIdString);
			}
			
			//First one - check for the failed ones.
			if (personAndStatus.getStatus() == DeliveryStatus.FAILED)
				failure.add(personIdString);
			else if (personAndStatus.getStatus() == DeliveryStatus.HAS_REPLACEMENT) {
				//Replaced persons are not counted in any of the stats.
			}
			//Add to the list of 'not yet notified' ones
			else if (personAndStatus.getStatus() != DeliveryStatus.DELIVERED && personAndStatus.getStatus() != DeliveryStatus.DEVICE_READ && personAndStatus.getStatus() != DeliveryStatus.DEVICE_DELIVERED)
			{
				// This point is reached by any status other than FAILED, HAS_REPLACEMENT,
				// DELIVERED, DEVICE_READ or DEVICE_DELIVERED. RESPONDED counts as a two-way
				// success; anything else, such as NOT_DELIVERED or NOTIFYING, counts as not
				// notified and gets its own row. For example, three persons at DELIVERED,
				// RESPONDED and NOTIFYING give one-way 1, two-way 1 and not notified 1.
				if (personAndStatus.getStatus() == DeliveryStatus.RESPONDED)
					successTwoWay++;
				else
				{
					// The not-notified row has an empty recipient and completed time, because no
					// delivery exists to describe.
					notNotified.add(personIdString);
					NotificationDetailsReportRow npr = new NotificationDetailsReportRowImpl();
					npr.setPersonName(personName);
					npr.setRecipient("");
					npr.setStatus("Not Notified");
					npr.setCompletedTime("");
					result.addPersonNotifRow(npr);
				}
			}
			else
				successOneWay++;
			

		}

		// Every person except those with HAS_REPLACEMENT falls into exactly one bucket. So one-way
		// plus two-way plus failed plus not-yet-notified always equals this recipient count.
		result.setRecipientCount(counting.size());
		result.setSuccessOneWayCount(successOneWay);
		result.setSuccessTwoWayCount(successTwoWay);
		result.setFailedCount(failure.size());
		result.setNotYetNotifiedCount(notNotified.size());
		
		return result;
	}
	
	
	/**
	 * Public entry point to the private four-list walk. Only descendants of sn are categorised,
	 * never sn itself.
	 */
	public void fillListsWithNotifications(SourceNotification sn,
			List<LiveNotification> liveNotifications,
			List<PersonNotification> personNotifications,
			List<GroupNotification> groupNotifications)
	{
		fillNotificationsRecursive(sn, liveNotifications, personNotifications, groupNotifications);
	}
	
	/**
	 * Only live notifications whose parent is a device notification produce rows. That parent is
	 * reloaded by id through the notification service and cast, so each row reflects the stored
	 * device notification.
	 */
	private void addLiveNotificationRowsToPage(List<LiveNotification> liveNotifs, EventSummaryPage result,
			TimeZone zone)
	{
		for (Iterator<LiveNotification> i = liveNotifs.iterator(); i.hasNext(); )
		{
			LiveNotification ln = i.next();
			//Need to get the DeviceNotification associated with the LiveNotification.
			if (ln.getParent().isDeviceNotification())
			{
				Notification loadedNotif = getNotification(ln.getParent().getId()) ;
				DeviceNotification dn = getNotificationService().castToDeviceNotification(loadedNotif);
				
					NotificationDetailsReportRow npr = new NotificationDetailsReportRowImpl();
					//Need to add person name
					Device device = dn.getDevice();
					
					// A missing device marks both the person and the recipient as DELETED. A
					// device without a name marks only the recipient as DELETED.
					if (device == null)
					{
						npr.setPersonName(DELETED);
						npr.setRecipient(DELETED);
					}
					else
					{	
						npr.setPersonName(device.getOwnerFullName());
						//And the name of the device.
						OrgDeviceName name = device.getDeviceName();
						String recipientName = name == null ? DELETED : name.getName();
						npr.setRecipient(recipientName);
					}
					npr.setStatus(dn.getDeliveryStatus().name());

					String timeStamp = ActivityReportRowImpl.getPersonalizedDate(zone, dn.getLastAttemptedDate());
					npr.setCompletedTime(timeStamp);
					npr.setResponse(dn.getReply());
					// The parent id is the device notification's own parent, that is, the live
					// notification's grandparent. The id is the device notification itself.
					npr.setParentId(dn.getParent().getId() + "");
					npr.setId(dn.getId() + "");
					result.addLiveNotifRow(npr);
			}
		}
	}
	
	/**
	 * Each person notification becomes one row. When its parent is a team notification whose
	 * parent is a group notification, the group name is shown; otherwise the team's name is set as
	 * the dynamic team name.
	 */
	private void addPersonNotificationRowsToPage(List<PersonNotification> personNotifs, EventSummaryPage result,
			TimeZone zone, EnhancedMessage em)
	{
		for (Iterator<PersonNotification> i = personNotifs.iterator(); i.hasNext(); )
		{
			PersonNotification pn = i.next();
			
			NotificationDetailsReportRow npr = new NotificationDetailsReportRowImpl();
			if(pn.getParent() != null){
				if(pn.getParent().isTeamNotification()) {
					if(pn.getParent().getParent() != null && pn.getParent().getParent().isGroupNotification()) {
						npr.setGroupName(getNotificationService().castToGroupNotification(pn.getParent().getParent()).getRecipient().getDisplayName());
					} else {
						npr.setDynamicTeamName(getNotificationService().castToTeamNotification(pn.getParent()).getRecipient().getDisplayName());
					}

				}
			}
			
			npr.setRecipient("");
			
			Recipient recip = pn.getRecipient();
			if(recip != null){
				// The recipient of a person notification is cast to a person to read its display
				// name.
				npr.setPersonName(getRecipientDAO().castToPerson(recip).getDisplayName());
			} else {
				npr.setPersonName(DELETED);
			}
			npr.setStatus(pn.getDeliveryStatus().name());

			String timeStamp = ActivityReportRowImpl.getPersonalizedDate(zone, pn.getLastAttemptedDate());
			npr.setCompletedTime(timeStamp);
			NotificationResponse nr = null;

			// The response is chosen in order: the first valid response among the message's
			// defined responses, then the raw reply, then an empty string. Without a message, only
			// the raw reply can fill it.
			if (em != null)
				nr = getEnhancedMessageService().getFirstValidResponse(pn, em.getResponses().keySet());

			if (nr != null)
			{
				npr.setResponse(nr.getResponse());
			}
			else if(!StringUtility.isEmptyString(pn.getReply()))
			{
				npr.setResponse(pn.getReply() + "");
			}
			else
				npr.setResponse("");
			npr.setParentId(pn.getParent().getId() + "");
			npr.setId(pn.getId() + "");
			
			result.addPersonNotifRow(npr);
			
		}
		
	}

	/**
	 * Reaches the audit DAO by casting the injected notification service and its audit service to
	 * their implementation classes. Other implementations cause a ClassCastException. For each
	 * group notification, every process audit event of its event is loaded, and each RESPONSE
	 * event tied to that group notification's id becomes a row.
	 */
	private void addSupervisorNotificationRowsToPage(
			List<GroupNotification> groupNotifs, EventSummaryPage result) {
		
		AuditService auditService = ((NotificationServiceImpl) getNotificationService()).getAuditService();
		for (GroupNotification gn : groupNotifs) {
			long groupNotifId = gn.getId();
			long eventId = gn.getEventId();
			List<ProcessAuditEvent> paeList = ((AuditServiceImpl) auditService)
					.getAuditDAO().getProcessAuditEvents(eventId);
			for (ProcessAuditEvent pae : paeList) {
				if (pae instanceof NotificationAuditEvent) {
					if (((NotificationAuditEvent) pae).getNotificationId() == groupNotifId) {
						if (pae.getApAuditEventType() == TelviRoAuditEventType.RESPONSE) {
							NotificationDetailsReportRow npr = new NotificationDetailsReportRowImpl();
							npr.setRecipient(((GroupNotification)gn).getRecipientName());
							// Unlike the other rows, this time uses the timestamp's own toString
							// and is not converted to the viewer's zone.
							npr.setCompletedTime(pae.getTimestamp().toString());
							npr.setResponse(pae.getAuditMessage());
							npr.setStatus((gn).getDeliveryStatus().name());
							result.addPersonNotifRow(npr);
						}
					}
				}
			}
		}
	}

	protected boolean isRecipientRelated(SourceNotification sn,
			String targetName) {
		// Asks the notification service by the source notification's id.
		return getNotificationService().isRecipientRelated(sn.getId(), targetName);
	}
	
	
	/**
	 * Persons come from two places: the source's configured recipients, expanded down to persons,
	 * and the persons of any person notification in its tree. Because addPersonToHash skips ids
	 * already present, the first Person object seen for an id is the one kept.
	 */
	public void fillHashWithAllPossiblePersons(SourceNotification sourceNotif,
			Hashtable<String, PersonAndStatus> personHash) {
		for(Recipient targetRecipient : sourceNotif.getRecipients()){
			fillPersonHashRecursive(personHash, targetRecipient, sourceNotif);
		}
		fillPersonHasRecursiveFromNotification(personHash, sourceNotif);
	}
	
	/**
	 * A device resolves to its owner. A person with owned devices is added through each device's
	 * owner, and a person without devices is added directly. A group or dynamic team that is not
	 * deleted expands into its workers or members. Deleted groups and teams, and any other
	 * recipient kind, add no one.
	 */
	@SuppressWarnings("unchecked")
	private void fillPersonHashRecursive(Hashtable<String,PersonAndStatus> hash, Recipient r, SourceNotification sn)
	{
		if(r.isDevice()){
			Device d = getRecipientDAO().castToDevice(r);
			Person p = d.getOwner();
			addPersonToHash(hash, p);
		} else if(r.isPerson()){
			Person p = getRecipientDAO().castToPerson(r);
			List<Device> devices = p.getOrderedOwnedDevices();
			if(devices.size() != 0){
				for(Device d : devices)
					fillPersonHashRecursive(hash, d, null);
			} else {
				addPersonToHash(hash, getRecipientDAO().castToPerson(r));
			}
		} else {
			Iterator children = null;
			if(r.isGroup() && !r.getIsDeleted()){
				children = getRecipientDAO().castToGroup(r).getWorkers().iterator();
			} else if (r.isDynamicTeam() && !r.getIsDeleted()){
				children = getRecipientDAO().castToDynamicTeam(r).getMemberIterator();
			}
			if(children != null){
				while(children.hasNext()){
					fillPersonHashRecursive(hash, (Recipient) children.next(), null);
				}
			}	
		}
	}

	/**
	 * Visits every notification in the tree depth-first, including live ones, and adds the person
	 * of each person notification it finds.
	 */
	public void fillPersonHasRecursiveFromNotification(
			Hashtable<String, PersonAndStatus> personHash, Notification notification) {
		if(notification.isPersonNotification()){
			PersonNotification pn = getNotificationService().castToPersonNotification(notification); 
			Person person = pn.getPerson();
			addPersonToHash(personHash, person);
		}
		
		Iterator<Notification> iter = notification.getChildrenIterator();
		
		while(iter.hasNext()){
			fillPersonHasRecursiveFromNotification(personHash, iter.next());
		}
		
	}
	
	/**
	 * The upgrade rules work as follows. An unset or NOT_DELIVERED status takes any new value.
	 * NOTIFYING moves to DELIVERED, DEVICE_READ, DEVICE_DELIVERED, RESPONDED or FAILED. FAILED
	 * moves to any delivered state or RESPONDED. Any other status except RESPONDED moves to
	 * RESPONDED, DEVICE_DELIVERED or DEVICE_READ, and RESPONDED never changes. For example,
	 * DELIVERED followed by FAILED stays DELIVERED, while NOTIFYING followed by FAILED becomes
	 * FAILED. Persons not in the hash are ignored.
	 */
	@SuppressWarnings("unchecked")
	private void updatePersonNotificationStatusesForPersonNotifications(Hashtable<String,PersonAndStatus> personHash, List<PersonNotification> pNotifs) 
	{
		for (Iterator<PersonNotification> i = pNotifs.iterator(); i.hasNext(); )
		{
			PersonNotification pn = i.next();
			String id = String.valueOf(pn.getPersonId());

			PersonAndStatus personAndStatus = (PersonAndStatus) personHash.get(id);
			if (personAndStatus != null) {
				DeliveryStatus oldStatus = personAndStatus.getStatus();
				DeliveryStatus newStatus = pn.getDeliveryStatus();
				//An unset status is always replaced; otherwise only progress
				//towards delivery or a response is taken over.
				if ((oldStatus == null) || (oldStatus == DeliveryStatus.NOT_DELIVERED)) // Set status as long as it isn't in one of the preferred statuses
				{
					personAndStatus.setStatus(newStatus);
				}
				else if (oldStatus == DeliveryStatus.NOTIFYING)
				{
					if ((newStatus == DeliveryStatus.DELIVERED) || (newStatus == DeliveryStatus.DEVICE_READ)
						|| (newStatus == DeliveryStatus.DEVICE_DELIVERED)
						|| (newStatus == DeliveryStatus.RESPONDED) || (newStatus == DeliveryStatus.FAILED))
						personAndStatus.setStatus(newStatus);
				} 
				else if (oldStatus == DeliveryStatus.FAILED)
				{
					if ((newStatus == DeliveryStatus.DELIVERED) || (newStatus == DeliveryStatus.RESPONDED)
						|| (newStatus == DeliveryStatus.DEVICE_READ) || (newStatus == DeliveryStatus.DEVICE_DELIVERED))
						personAndStatus.setStatus(newStatus);
				}
				else if ((oldStatus != DeliveryStatus.RESPONDED) && ((newStatus == DeliveryStatus.RESPONDED) || (newStatus == DeliveryStatus.DEVICE_DELIVERED) ||
						 (newStatus == DeliveryStatus.DEVICE_READ)) )
					personAndStatus.setStatus(newStatus);
			}
		}
	}
	
	/**
	 * Applies a person notification's status, not the live notification's own status, using the
	 * same rules as the person pass. This only happens when the live notification hangs under a
	 * device notification whose parent is a person notification.
	 */
	private void updatePersonNotificationStatuses(Hashtable<String,PersonAndStatus> personHash, List<LiveNotification> liveNotifs) 
	{
		for (Iterator<LiveNotification> i = liveNotifs.iterator(); i.hasNext(); )
		{
			LiveNotification ln = i.next();
			// Parent and grandparent are reloaded by id, so every live notification passed in must
			// have both.
			Notification parent = getNotification(ln.getParent().getId());
			Notification grandParent = getNotification(parent.getParent().getId());
			if (grandParent.isPersonNotification())
			{
				PersonNotification pn = getNotificationService().castToPersonNotification(grandParent);
				String id = String.valueOf(pn.getPersonId());

				PersonAndStatus personAndStatus = (PersonAndStatus) personHash.get(id);
				if (personAndStatus != null) {
					DeliveryStatus oldStatus = personAndStatus.getStatus();
					DeliveryStatus newStatus = pn.getDeliveryStatus();
					
					//An unset status is always replaced; otherwise only progress
					//towards delivery or a response is taken over.
					if ((oldStatus == null) || (oldStatus == DeliveryStatus.NOT_DELIVERED)) // Set status as long as it isn't in one of the preferred statuses
					{
						personAndStatus.setStatus(newStatus);
					}
					else if (oldStatus == DeliveryStatus.NOTIFYING)
					{
						if ((newStatus == DeliveryStatus.DELIVERED) || (newStatus == DeliveryStatus.DEVICE_READ)
							|| (newStatus == DeliveryStatus.DEVICE_DELIVERED)
							|| (newStatus == DeliveryStatus.RESPONDED) || (newStatus == DeliveryStatus.FAILED))
							personAndStatus.setStatus(newStatus);
					} 
					else if (oldStatus == DeliveryStatus.FAILED)
					{
						if ((newStatus == DeliveryStatus.DELIVERED) || (newStatus == DeliveryStatus.RESPONDED)
							|| (newStatus == DeliveryStatus.DEVICE_READ) || (newStatus == DeliveryStatus.DEVICE_DELIVERED))
							personAndStatus.setStatus(newStatus);
					}
					else if ((oldStatus != DeliveryStatus.RESPONDED) && ((newStatus == DeliveryStatus.RESPONDED) || (newStatus == DeliveryStatus.DEVICE_DELIVERED) ||
							 (newStatus == DeliveryStatus.DEVICE_READ)) )
						personAndStatus.setStatus(newStatus);
				}
			}
		}
	}
	
	
	/**
	 * Fills the supplied list with the ActivityReportRows
	 * 
	 * @param rootNotif
	 * @param listToFill
	 */
	protected void fillNotificationsRecursive(Notification rootNotif, List<ActivityReportRow> listToFill, int depthLevel, Person user, Recipient recipientFilter)
	{
		// The depth is raised before use, so a call with 0 gives its children "indent-level1" and
		// their children "indent-level2". Children are visited in NotificationTimeComparator
		// order. Live notifications, excluded notifications and notifications that are not
		// RecipientNotifications are skipped together with their subtrees.
		depthLevel++;
		Set<Notification> notifications = rootNotif.getChildren();
		if (notifications == null)
			return;
		
		// Compared after the loop. Under a recipient filter, a group or team root that gained no
		// rows has its own row removed, which is the last row, added by the caller just before
		// recursing. For example, with a person filter a group row stays only if a matching person
		// or device row lands under it.
		int initialSize = listToFill.size();
		
		List<Notification> sortedNotifs = sortByTime(notifications, new NotificationTimeComparator());
		
		for (Iterator<Notification> i = sortedNotifs.iterator(); i.hasNext(); )
		{	
			Notification ntfn = i.next();
			NotificationCategory cat = ntfn.getCategory();
			switch (cat)
			{
			case LIVE:
				//Don't need to add this into the list, already part of another notification.
				continue;
			default:	
				if (!excludeNotification(ntfn, recipientFilter))
					if (ntfn instanceof RecipientNotification) {
					// The user must be non-null and have a preferred timezone, since every row is
					// stamped in that zone.
					addNotificationToReportRowList((RecipientNotification)ntfn, listToFill, depthLevel, user.getPreferredTimezone().getTimeZone());
					fillNotificationsRecursive(ntfn, listToFill, depthLevel, user, recipientFilter);
				}
				break;
			}
		}
		
		//If we had a recipient filter and no more nodes were added under the node that isn't shown, remove that node
		if (recipientFilter != null && initialSize == listToFill.size() && (rootNotif instanceof GroupNotification || rootNotif instanceof TeamNotification) && !listToFill.isEmpty())
			listToFill.remove(listToFill.size() - 1);
	}
	
	/**
	 * Returns true only when the filter's kind matches the notification's kind and the recipients
	 * differ. A person filter also matches device notifications by the device's owner. Every other
	 * combination, including no filter, returns false and keeps the notification.
	 */
	private boolean excludeNotification(Notification ntfn, Recipient recipient)
	{
		if (recipient == null)
			return false;
		
		if (recipient.isGroup())
		{
			if (ntfn instanceof GroupNotification)
			{
				GroupNotification gn = getNotificationService().castToGroupNotification(ntfn);
				return !gn.getGroup().equals(recipient);
			}
		}
		
		if (recipient.isTeam())
		{
			if (ntfn instanceof TeamNotification)
			{
				TeamNotification tn = getNotificationService().castToTeamNotification(ntfn);
				return !tn.getRecipient().equals(recipient);
			}
		}
		
		if (recipient.isPerson())
		{
			if (ntfn instanceof PersonNotification)
			{
				PersonNotification pn = getNotificationService().castToPersonNotification(ntfn);
				return !pn.getPerson().equals(recipient);
			}
			if (ntfn instanceof DeviceNotification)
			{
				DeviceNotification dn = getNotificationService().castToDeviceNotification(ntfn);
				return !dn.getDevice().getOwner().equals(recipient);
			}
		}
		
		if (recipient.isDevice()) {
			if (ntfn instanceof DeviceNotification) {
				DeviceNotification dn = getNotificationService().castToDeviceNotification(ntfn);
				return !dn.getDevice().equals(recipient);
			}
		}
		return false;
	}

	/**
	 * Children are taken in set order, not sorted. LIVE notifications are collected but not
	 * descended into. PERSON and GROUP are collected and descended into. DEVICE and TEAM are only
	 * descended into, and any other category is ignored together with its subtree.
	 */
	private void fillNotificationsRecursive(Notification rootNotif, List<LiveNotification> liveNotifications, List<PersonNotification> personNotifications, List<GroupNotification> groupNotifications)
	{
		Set<Notification> notifications = rootNotif.getChildren();
		if (notifications == null)
			return;
	
		for (Iterator<Notification> i = notifications.iterator(); i.hasNext(); )
		{	
			Notification ntfn = i.next();
			NotificationCategory cat = ntfn.getCategory();
			switch (cat)
			{
			case LIVE:
				LiveNotification liveNotif = (LiveNotification) ntfn;
				liveNotifications.add(liveNotif);
				break;
			case PERSON:
				personNotifications.add(getNotificationService().castToPersonNotification(ntfn));
				fillNotificationsRecursive(ntfn, liveNotifications, personNotifications, groupNotifications);
				break;
			case DEVICE:
			case TEAM:
				fillNotificationsRecursive(ntfn, liveNotifications, personNotifications, groupNotifications);
				break;
			case GROUP:
				groupNotifications.add(getNotificationService().castToGroupNotification(ntfn));
				fillNotificationsRecursive(ntfn, liveNotifications, personNotifications, groupNotifications);
				break;
			default:
				break;
			}
		}
	}	
	
	/**
	 * Adds a notification to the report row list.
	 * 
	 * @param notif
	 * @param listToFill
	 */
	protected void addNotificationToReportRowList(RecipientNotification notif, List<ActivityReportRow> listToFill, int depthLevel, TimeZone zone)
	{
		// Builds one activity row. Its description is a category prefix plus the recipient name:
		// SOURCE gives "Source - ", GROUP and TEAM both give "Team - ", DEVICE gives "Device - "
		// and PERSON gives "User - ". Other categories get no prefix. A group notification with an
		// empty recipient name reads "Team - DELETED".
		ActivityReportRowImpl reportRow = new ActivityReportRowImpl();
		
		String timeStamp = ActivityReportRowImpl.getPersonalizedDate(zone, notif.getCreationDate());
		reportRow.setTimeStamp(timeStamp);
		reportRow.setResponseTimeStamp("");
		reportRow.setNotificationId(String.valueOf(notif.getId()));
		reportRow.setIndentLevel("indent-level" + depthLevel);
		
		//Get the event.
		Event event = notif.getSourceNotification().getEvent();
		EventDomain domain = event.getDomain();
		if(domain != null){
			List  predCollection = domain.getOrderedImportantPredicates();
			
			if (predCollection != null)
			{
				
				for (Iterator<Predicate> i = predCollection.iterator(); i.hasNext(); )
				{
					Predicate pred = i.next();
					String predKey = pred.getName();
					if (event.hasEventCommodity())
					{
						String values = event.getEventCommodity().getStringListValue(predKey).toString();
						// As in the summary, the printed list "[a, b]" is shown as "a, b".
						reportRow.addDetail(values.substring(1, values.length() - 1));
					}
				}
			}
		}
		StringBuffer notifDesc = new StringBuffer();
		
		NotificationCategory cat = notif.getCategory();
		reportRow.setRecipientType(cat.getName());
		reportRow.setStatus(notif.getDeliveryStatus().name());
		
		String responseDateString = ActivityReportRowImpl.getPersonalizedDate(zone, notif.getReplyTime());
		reportRow.setResponseTimeStamp(responseDateString);

		//A missing reply is shown as empty.
		String reply = notif.getReply();
		if (reply == null)
			reply = "";
		reportRow.setResponseMessage(reply);
		
		switch (cat)
		{
		case SOURCE:
			notifDesc.append("Source - ");
			break;
		case GROUP:
			notifDesc.append("Team - ");
			break;
		case TEAM:
			notifDesc.append("Team - ");
			break;
		case DEVICE:
			notifDesc.append("Device - ");
			break;
		case PERSON:
			notifDesc.append("User - ");
			break;
		}
		
		//Add the recipient name.
		String recipName = notif.getRecipientName();
		if ( (recipName == null) || (recipName.length() == 0))
			recipName = DELETED;
		
		notifDesc.append(recipName);
		reportRow.setNotificationDesc(notifDesc.toString());
		
		listToFill.add(reportRow);
	}

	/**
	 * Adds the person to the passed in Hashtable with a NOT_DELIVERED status,
	 * unless the person is already in it.
	 * @return true if the person was added
	 */
	private boolean addPersonToHash(Hashtable<String,PersonAndStatus> hash, Person person)
	{
		// The key has the same String.valueOf form as the lookups on getPersonId() in the update
		// methods, so the two sides match.
		String key = String.valueOf(person.getId());
		if (hash.containsKey(key))
			return false;
	
		PersonAndStatus personAndStatus = new PersonAndStatus();
		personAndStatus.setPerson(person);
		personAndStatus.setStatus(DeliveryStatus.NOT_DELIVERED);
		hash.put(key, personAndStatus);
		return true;
	}

	/**
	 * Returns null for a null set. Otherwise the elements are copied into a new list and sorted
	 * there, leaving the source set untouched. The sort is stable, so elements the comparator
	 * treats as equal keep their iteration order.
	 */
	public static List<Notification> sortByTime(Set<Notification> sourceSet, NotificationTimeComparator compare) {

		if (sourceSet == null)
			return null;
	
		List<Notification> sortedList = new ArrayList<Notification>();
		sortedList.addAll(sourceSet);
	
		Collections.sort(sortedList, compare);
		return sortedList;
	}



	//********************************************
	//       Generated Getters/Setters
	//********************************************
	public EnhancedMessageService getEnhancedMessageService() {
		return enhancedMessageService;
	}

	public void setEnhancedMessageService(
			EnhancedMessageService enhancedMessageService) {
		this.enhancedMessageService = enhancedMessageService;
	}


	//********************************************
	//                Data Members
	//********************************************
	private EnhancedMessageService enhancedMessageService;
	/**
	 * Besides the service calls, this is cast to NotificationServiceImpl when building supervisor
	 * rows.
	 */
	private NotificationService notificationService;
	private EventService eventService;
	/**
	 * Used to cast generic recipients to persons, devices, groups and dynamic teams.
	 */
	private RecipientDAO recipientDAO;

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

	
}
