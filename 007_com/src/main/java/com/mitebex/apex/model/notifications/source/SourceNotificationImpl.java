/*
 * A persisted source notification: it holds the recipients, flags, scripts, polling settings and a
 * current SourceNotificationState. process sends each incoming event to that state object, which
 * decides what the event means at this point in the notification's life. publish expands the
 * recipient set into one notification per recipient through the event context's notification
 * factory, saving an audit for the run and for each recipient it skips. process and the order
 * counter lock the same monitor, and the lock manager is transient and must be set before a
 * DELINKED event is processed.
 */
package com.mitebex.apex.model.notifications.source;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationBase;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationPriority;
import com.mitebex.apex.model.notifications.RecipientNotNotifiableResponseType;
import com.mitebex.apex.model.notifications.RecipientNotification;
import com.mitebex.apex.model.notifications.group.GroupNotification;
import com.mitebex.apex.model.notifications.person.PersonNotification;
import com.mitebex.apex.model.notifications.team.TeamNotification;
import com.mitebex.apex.model.scripts.Script;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreterFactory;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.hibernate.proxy.HibernateProxy;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * SourceNotification implementation.
 */
@Configurable("sourceNotification")
public class SourceNotificationImpl extends NotificationBase implements SourceNotification {

	private boolean timeframeOverride;

	private boolean ignoreDeviceDelays;

	private Long lastUpdateRecipientId;

	private Date lastUpdateDate;

	private Set<String> deviceFilters;

	private boolean emergencyDeviceUsage;

	private String escalationOverride;

	private boolean allowDuplicateOverride;

	/**
	 * Read through isAllowDuplicated when group notifications are built, where it is ORed with the
	 * recipient's own allowance; allowDuplicateOverride is a separate field and does not feed that
	 * decision in this class.
	 */
	private boolean allowDuplicate;

	/**
	 * @return the lastUpdateRecipientId
	 */
	public Long getLastUpdateRecipientId() {
		return lastUpdateRecipientId;
	}

	/**
	 * @param lastUpdateRecipientId
	 *            the lastUpdateRecipientId to set
	 */
	public void setLastUpdateRecipientId(Long lastUpdateRecipientId) {
		this.lastUpdateRecipientId = lastUpdateRecipientId;
	}

	/**
	 * @return the lastUpdateDate
	 */
	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	/**
	 * @param lastUpdateDate
	 *            the lastUpdateDate to set
	 */
	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	/**
	 * @return the deviceFilters
	 */
	public Set<String> getDeviceFilters() {
		// Created lazily, so callers can add filters without a null check; the live field is
		// returned, so changes made through it persist, and a set given to setDeviceFilters is
		// stored as it is.
		if (deviceFilters == null) {
			deviceFilters = new HashSet<String>();
		}
		return deviceFilters;
	}

	/**
	 * @param deviceFilters
	 *            the deviceFilters to set
	 */
	public void setDeviceFilters(Set<String> deviceFilters) {
		this.deviceFilters = deviceFilters;
	}

	/**
	 * @return the emergencyDeviceUsage
	 */
	public boolean isEmergencyDeviceUsage() {
		return emergencyDeviceUsage;
	}

	/**
	 * @param emergencyDeviceUsage
	 *            the emergencyDeviceUsage to set
	 */
	public void setEmergencyDeviceUsage(boolean emergencyDeviceUsage) {
		this.emergencyDeviceUsage = emergencyDeviceUsage;
	}

	/**
	 * @return the escalationOverride
	 */
	public String getEscalationOverride() {
		return escalationOverride;
	}

	/**
	 * Test if duplication override.
	 * 
	 * @return whether duplication is overridden
	 */
	public boolean isAllowDuplicateOverride() {
		return allowDuplicateOverride;
	}

	/**
	 * Set duplication override
	 * 
	 * @param override
	 */
	public void setAllowDuplicateOverride(boolean override) {
		this.allowDuplicateOverride = override;
	}

	@Override
	public void setAllowDuplicate(boolean allow) {
		allowDuplicate = allow;
	}

	/**
	 * isAllowDuplicated and getAllowDuplicate both read the same field.
	 */
	@Override
	public boolean isAllowDuplicated() {
		return allowDuplicate;
	}

	@Override
	public boolean getAllowDuplicate() {
		return allowDuplicate;
	}

	/**
	 * @param escalationOverride
	 *            the escalationOverride to set
	 */
	public void setEscalationOverride(String escalationOverride) {
		this.escalationOverride = escalationOverride;
	}

	/**
	 * @return the ignoreDeviceDelays
	 */
	public boolean isIgnoreDeviceDelays() {
		return ignoreDeviceDelays;
	}

	/**
	 * @param ignoreDeviceDelays
	 *            the ignoreDeviceDelays to set
	 */
	public void setIgnoreDeviceDelays(boolean ignoreDeviceDelays) {
		this.ignoreDeviceDelays = ignoreDeviceDelays;
	}

	/**
	 * @return the timeframeOverride
	 */
	public boolean isTimeframeOverride() {
		return timeframeOverride;
	}

	/**
	 * @param timeframeOverride
	 *            the timeframeOverride to set
	 */
	public void setTimeframeOverride(boolean timeframeOverride) {
		this.timeframeOverride = timeframeOverride;
	}

	@Override
	public String getEventDomainName() {
		// Returns an empty string rather than null when no event is attached, so callers can use
		// the result without a null check.
		if (getEvent() == null) {
			return "";
		}
		else {
			return getEvent().getDomainName();
		}

	}

	/**
	 * Default constructor.
	 * 
	 */
	public SourceNotificationImpl() {
		super();
		// Field initializers have already run after super(), so these calls are not undone by
		// them; a new instance always starts in CREATED with the SOURCE category.
		setState(SourceNotificationState.CREATED);
		setCategory(NotificationCategory.SOURCE);
		// 604800000 ms is 7 × 24 × 60 × 60 × 1000; the end date is measured from construction
		// time, so it drifts from the publish time unless setNotificationEndDate is called again.
		Date curDate = new Date();
		// by default, set notification end date as 7 days.
		setNotificationEndDate(new Date(curDate.getTime() + 604800000L));
	}

	/**
	 * Recipients to be notified by this notification.
	 */
	private Set<Recipient> recipients;

	/**
	 * Recipients stay null until set here or until the first addRecipient; publish treats null as
	 * no recipients.
	 */
	@Override
	public void setRecipients(Set<Recipient> recipients) {
		this.recipients = recipients;
	}

	@Override
	public Set<Recipient> getRecipients() {
		return recipients;
	}

	@Override
	public boolean addRecipient(Recipient recipient) {
		// The lazily created TreeSet orders and de-duplicates by compareTo, so each added
		// Recipient must be comparable, and add returns false for one that compares equal to an
		// existing entry.
		if (recipients == null) {
			recipients = new TreeSet<Recipient>();
		}
		return recipients.add(recipient);
	}

	private SourceNotificationState state;

	@Override
	public void setState(SourceNotificationState state) {
		this.state = state;
	}

	@Override
	public SourceNotificationState getState() {
		return state;
	}

	/**
	 * Synchronized on this instance, so events for one notification are handled one at a time and
	 * never overlap the order-counter methods; getState() must not be null, because every branch
	 * calls it directly.
	 */
	@Override
	public synchronized void process(NotificationEvent event) {
		logDebug(LogMessages.PROCESS_EVENT, getId(), getState(), event.getStatus());
		// Fetched up front but used only for DELINKED; if no lock manager has been set, that
		// branch fails with a NullPointerException after processCompleted has already run.
		NotificationLockManager lockMgr = getLockManager();
		// Let each state handle how to deal with various events.
		switch (event.getStatus()) {
		case PUBLISH:
			// We defer to the current source notification state.
			getState().processPublish(this, event);
			break;
		case DELINKED:
			// The state completes the notification first, and only then are its locks released, so
			// the completion handling still runs while the locks are held.
			getState().processCompleted(this, event);
			// Remove any locks that exist for this notification.
			lockMgr.removeLocks(getId());
			break;
		case DELIVERY_FAILURE:
			getState().processDeliveryFailure(this, event);
			break;
		case DEVICE_READ:
			getState().processDeviceRead(this, event);
			break;
		case DEVICE_DELIVERED:
			getState().processDeviceDelivered(this, event);
			break;
		case RECEIVED_RESPONSE:
			getState().processReceivedResponse(this, event);
			break;
		case REQUEUE:
			getState().processRequeue(this, event);
			break;
		case DEVICE_ATTEMPT_FAILURE:
			getState().processDeviceAttemptFailure(this, event);
			break;
		case SUCCESSFUL_DELIVERY:
			getState().processSuccessfulDelivery(this, event);
			break;
		case PROVIDER_DELIVERED:
			getState().processProviderDelivered(this, event);
			break;
		default:
			// Any status without its own case, including statuses added to the enum later, falls
			// through to processDefault.
			getState().processDefault(this, event);
			break;
		}
		logDebug(LogMessages.PROCESS_EVENT_COMPLETE);
	}

	@Override
	public Set<Notification> publish(NotificationEvent event) {
		logDebug(LogMessages.PUBLISH);
		Set<Notification> result = new HashSet<Notification>();
		Set<Recipient> recipients = getRecipients();
		// With no recipient set, an empty set is returned and no targeting audit is written,
		// because createNotifications is never called.
		if (recipients != null) {
			result = createNotifications(event, recipients);
		}
		logDebug(LogMessages.PUBLISH_COMPLETE);
		return result;
	}

	/**
	 * Handle Groups, Teams, Devices, and Persons.
	 * 
	 * @param event
	 * @param recipients
	 * @return the created notifications
	 */
	private Set<Notification> createNotifications(NotificationEvent event, Set<Recipient> recipients) {
		// Requires getEvent() and its domain to be non-null. The targeting audit is saved before
		// any recipient is examined, so it remains even if a later recipient makes the method
		// throw.
		Set<Notification> notifications = new HashSet<Notification>();
		// Create an audit for notification targeting.
		NotificationAuditEvent auditEvent;
		auditEvent = NotificationAuditEvent.createEvent(getEventId(), getId(),
				TelviRoAuditEventType.SOURCE_NOTIFICATION_MESSAGE);
		getAuditService().saveOrUpdateAuditEvent(auditEvent);

		// Read once before the loop, so every recipient in this run gets the same domain setting.
		boolean containPositiveResponse = getEvent().getDomain().isContainPositiveResponse();
		for (Recipient recipient : recipients) {
			// Skipped recipients are not silent: each gets its own audit carrying its id. The type
			// starts as INACTIVE and changes to INCOMPLETE only when the failure reason is
			// RECIPIENT_INCOMPLETE, so any other reason is audited as inactive.
			if (!recipient.isNotifiable()) {
				TelviRoAuditEventType auditEventType = TelviRoAuditEventType.SOURCE_NOTIFICATION_RECIPIENT_INACTIVE;
				if (recipient.getNotificationFailedReason() == RecipientNotNotifiableResponseType.RECIPIENT_INCOMPLETE) {
					auditEventType = TelviRoAuditEventType.SOURCE_NOTIFICATION_RECIPIENT_INCOMPLETE;
					logWarn(LogMessages.INCOMPLETE_RECIPIENT, recipient.getNotificationTargetName());
				}
				else {
					logWarn(LogMessages.INACTIVE_RECIPIENT, recipient.getNotificationTargetName());
				}
				auditEvent = NotificationAuditEvent.createEvent(getEventId(), getId(),
						auditEventType);

				// Audit the recipient id.
				auditEvent.setRecipientId(recipient.getId());
				getAuditService().saveOrUpdateAuditEvent(auditEvent);
				continue;
			}

			RecipientNotification notification;
			// TEAM and DYNAMIC_TEAM share the team path with no coverage timeframe.
			// WEB_SERVICE_USER is audited and skipped. Any other category throws, which abandons
			// the whole run: notifications already built are dropped, but audits already saved are
			// kept.
			if (recipient.getCategory() == RecipientCategory.GROUP) {
				notification = createGroupNotification(event, recipient);
			}

			else if (recipient.getCategory() == RecipientCategory.TEAM) {
				notification = createTeamNotification(event, recipient, null);
			}

			else if (recipient.getCategory() == RecipientCategory.DYNAMIC_TEAM) {
				notification = createTeamNotification(event, recipient, null);
			}

			else if (recipient.getCategory() == RecipientCategory.PERSON) {
				notification = createPersonNotification(event, recipient);
			}

			else if (recipient.getCategory() == RecipientCategory.DEVICE) {
				notification = createDeviceNotification(event, recipient);
			}
			else if (recipient.getCategory() == RecipientCategory.WEB_SERVICE_USER) {
				logWarn(LogMessages.INVALID_WEB_SERVICE_TYPE, recipient.getDisplayName(), recipient.getId());
				// Audit the reason.
				TelviRoAuditEventType auditEventType = TelviRoAuditEventType.SOURCE_NOTIFICATION_RECIPIENT_INVALID_TYPE;
				auditEvent = NotificationAuditEvent.createEvent(getEventId(), getId(),
						auditEventType);

				// Audit the recipient id.
				auditEvent.setRecipientId(recipient.getId());
				getAuditService().saveOrUpdateAuditEvent(auditEvent);
				continue;
			}
			else {
				throw new TelviRoInvalidDataException(logString(LogMessages.INVALID_TYPE,
						recipient.getDisplayName(),
						recipient.getId()));
			}

			// A null result from the factory is skipped without a log entry or an audit.
			if (notification != null) {
				// Performance is tracked only when the domain contains a positive response and no
				// subscription is related. For example, a domain flag of true with a subscription
				// set gives false, as does a domain flag of false.
				if (containPositiveResponse
					&& getRelatedSubscription() == null) {
					notification.setTrackPerformance(true);
				}
				else {
					logDebug(LogMessages.NOTIFICATION_EXCLUDED_FROM_PERFORMANCE, notification);
					notification.setTrackPerformance(false);
				}
				// The result is a HashSet, so notifications that compare equal collapse into one
				// entry.
				notifications.add(notification);
				logDebug(LogMessages.CREATED_NOTIFICATION, notification);
			}
		}
		return notifications;
	}

	/**
	 * Create a GroupNotification from the provided recipient.
	 * 
	 * @param event
	 * @param recipient
	 * @return the group notification
	 */
	private GroupNotification createGroupNotification(NotificationEvent event, Recipient recipient) {
		// To use a group, it must be unwrapped from its proxy if needed.
		Group group;
		// A lazily loaded Hibernate proxy of a Recipient cannot be cast to Group, so the real
		// object is fetched through its lazy initializer, which loads it if it has not been loaded
		// yet; a recipient that is not a Group fails the cast.
		if (recipient instanceof HibernateProxy) {
			HibernateProxy proxy = (HibernateProxy) recipient;
			group = (Group) proxy
					.getHibernateLazyInitializer().getImplementation();
		}
		else {
			group = (Group) recipient;
		}

		// Duplicates are allowed if either the recipient or this notification allows them, and
		// emergency device use is taken from the group itself.
		return event.getContext().getNotificationFactory().createGroupNotification(recipient, this,
				this, false, recipient.isAllowedDuplicates() || isAllowDuplicated(), group.isUseEmergencyDevice());
	}

	/**
	 * Create a TeamNotification from the provided recipient.
	 * 
	 * @param event
	 * @param recipient
	 * @param coverage the coverage timeframe, may be null
	 * @return the team notification
	 */
	private TeamNotification createTeamNotification(NotificationEvent event,
			Recipient recipient, CoverageTimeframe coverage) {
		// The coverage argument is passed straight to the factory; createNotifications always
		// passes null here.
		return event.getContext().getNotificationFactory().createTeamNotification(recipient, this,
				this, coverage, false, true, false);
	}

	/**
	 * Create a PersonNotification from the provided recipient.
	 * 
	 * @param event
	 * @param recipient
	 * @return the person notification
	 */
	private PersonNotification createPersonNotification(NotificationEvent event,
			Recipient recipient) {
		// Passes null where createDeviceNotification passes the device, so no single device is
		// tied to this person notification.
		return event.getContext().getNotificationFactory().createPersonNotification(recipient,
				this, this, null, false, false, false);
	}

	/**
	 * Create a PersonNotification for the owner of the provided device recipient.
	 * 
	 * @param event
	 * @param recipient
	 * @return the person notification targeting the device
	 */
	private PersonNotification createDeviceNotification(NotificationEvent event,
			Recipient recipient) {
		Device device;
		// Unwrapped in the same way as groups, because the concrete Device is needed to reach its
		// owner.
		if (recipient instanceof HibernateProxy) {
			HibernateProxy proxy = (HibernateProxy) recipient;
			device = (Device) proxy
					.getHibernateLazyInitializer().getImplementation();
		}
		else {
			device = (Device) recipient;
		}
		Person owner = device.getOwner();
		// The notification is addressed to the device's owner as a person, with the device passed
		// along so that device is the one notified.
		return event.getContext().getNotificationFactory().createPersonNotification(owner, this,
				this, device, false, false, false);
	}

	private Subscription subscription;

	@Override
	public Subscription getRelatedSubscription() {
		return subscription;
	}

	@Override
	public void setRelatedSubscription(Subscription subscription) {
		this.subscription = subscription;
	}

	/**
	 * Starts false; while it is true, link refuses to add recipients.
	 */
	private boolean active = false;

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Script for forming the presentation of the notification when delivered.
	 */
	private Script presentationScript;

	@Override
	public Script getPresentationScript() {
		return presentationScript;
	}

	@Override
	public void setPresentationScript(Script presentationScript) {
		this.presentationScript = presentationScript;
	}

	/**
	 * After receiving a response, perform an onward action.
	 */
	private Script responseScript;

	@Override
	public Script getResponseScript() {
		return responseScript;
	}

	@Override
	public void setResponseScript(Script responseScript) {
		this.responseScript = responseScript;
	}

	public List<String> getStakeHolders(NotificationService notificationService) {
		// ensureValid runs before the service is queried; a null result becomes a new empty list,
		// so callers never receive null.
		ensureValid();
		List<String> recipients = notificationService.getAllRelatedRecipients(this);
		if (recipients == null) {
			recipients = new ArrayList<String>();
		}
		return recipients;
	}

	public List<String> getLinked(NotificationService notificationService) {
		// Uses the same null-to-empty handling as getStakeHolders, applied to the linked
		// recipients.
		ensureValid();
		List<String> result = notificationService.getAllLinkedRecipients(this);
		if (result == null) {
			result = new ArrayList<String>();
		}
		return result;
	}

	public List<String> getDelinked(NotificationService notificationService) {
		// Same pattern again, for the recipients the service reports as delinked.
		ensureValid();
		List<String> result = notificationService.getAllDelinkedRecipients(this);
		if (result == null) {
			result = new ArrayList<String>();
		}
		return result;
	}

	public List<String> getDelivered(NotificationService notificationService) {
		// Same pattern again, for the recipients the service reports as delivered.
		ensureValid();
		List<String> recipients = notificationService.getAllDeliveredRecipients(this);
		if (recipients == null) {
			recipients = new ArrayList<String>();
		}
		return recipients;
	}

	@Override
	public void link(List<String> recipientIds) {
		// Linking is allowed only while the notification is inactive. Ids are appended in list
		// order, duplicates keep their first position, and a null list throws from addAll.
		if (isActive()) {
			throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_LINK));
		}
		getTargetedRecipients().addAll(recipientIds);
	}

	/**
	 * Used for linking individual recipients.
	 */
	private Set<String> targetedRecipients;

	/**
	 * Created lazily as an ordered set; a set installed through setTargetedRecipients replaces it,
	 * and its own ordering rules then apply.
	 */
	@Override
	public Set<String> getTargetedRecipients() {
		if (targetedRecipients == null) {
			// Use LinkedHashSet to protect the order of the list of recipients
			targetedRecipients = new LinkedHashSet<String>();
		}
		return targetedRecipients;
	}

	@Override
	public void setTargetedRecipients(Set<String> targetedRecipients) {
		this.targetedRecipients = targetedRecipients;
	}

	@Override
	public List<Object> registerMyEquates() {
		// Built from the current category and state, so the equates change when the state changes.
		return createEquatesList(getCategory(), getState());
	}

	/**
	 * Whether delivery events are handled by this notification; off by default.
	 */
	private boolean handleDeliveryEvents = false;

	@Override
	public boolean isHandleDeliveryEvents() {
		return handleDeliveryEvents;
	}

	@Override
	public void setHandleDeliveryEvents(boolean handleDeliveryEvents) {
		this.handleDeliveryEvents = handleDeliveryEvents;
	}

	@Override
	public boolean canProcessWithCurrentPriority(NotificationPriority currentEventProcessingPriority) {
		// Enum compareTo follows declaration order. The result is true when the processing
		// priority is declared at or before this notification's priority; for example, two equal
		// priorities compare as 0 and give true.
		if (currentEventProcessingPriority
				.compareTo(getPriority()) <= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Starts at 0.
	 */
	private int currentOrder = 0;

	/**
	 * @return the current order of the notification.
	 */
	public synchronized int getCurrentOrder() {
		// Shares the monitor with process and getNextNotificationOrder, so a read never sees a
		// counter update half done.
		return currentOrder;
	}

	/**
	 * Sets the current order of the notification.
	 * 
	 * @param currentOrder
	 *            the order in question.
	 */
	public synchronized void setCurrentOrder(int currentOrder) {
		this.currentOrder = currentOrder;
	}

	@Override
	public synchronized int getNextNotificationOrder() {
		// Post-increment: it returns the current value and then advances it, so a new instance
		// hands out 0, then 1, then 2. Synchronization gives concurrent callers distinct values.
		return this.currentOrder++;
	}

	/**
	 * Default to the medium priority.
	 */
	private NotificationPriority priority = NotificationPriority.MEDIUM;

	@Override
	public NotificationPriority getPriority() {
		return priority;
	}

	@Override
	public void setPriority(NotificationPriority priority) {
		this.priority = priority;
	}

	@Override
	public NotificationCommodity getGenericContent() {
		// Generic content is the GENERIC entry of the device content, so this getter and setter
		// share one value with the per-device-type content.
		return getDeviceContent().get(DeviceType.GENERIC);
	}

	@Override
	public void setGenericContent(NotificationCommodity genericContent) {
		getDeviceContent().put(DeviceType.GENERIC, genericContent);
	}

	/**
	 * The time during a polling interval that should pass before the next poll can execute.
	 */
	private int pollInterval = 0;

	/**
	 * The time during which we poll for recipient responses.
	 */
	private int pollPeriod = 0;

	@Override
	public int getPollInterval() {
		return pollInterval;
	}

	@Override
	public void setPollInterval(int pollInterval) {
		this.pollInterval = pollInterval;
	}

	@Override
	public int getPollPeriod() {
		return pollPeriod;
	}

	@Override
	public void setPollPeriod(int pollPeriod) {
		this.pollPeriod = pollPeriod;
	}

	@Override
	public boolean isActiveState() {
		// True for every state except SUSPENDED, including CREATED, COMPLETE and a null state.
		if (state != SourceNotificationState.SUSPENDED) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isCompleted() {
		// Uses the same test as isTerminated, so both report true only in COMPLETE.
		if (state == SourceNotificationState.COMPLETE) {
			return true;
		}
		return false;
	}

	/**
	 * End time for polling.
	 */
	private Date notificationEndDate;

	@Override
	public Date getNotificationEndDate() {
		return notificationEndDate;
	}

	@Override
	public void setNotificationEndDate(Date notificationEndDate) {
		this.notificationEndDate = notificationEndDate;
	}

	/**
	 * Optional script object key.
	 */
	private String scriptObjectKey;

	/**
	 * Cached associated script objects, not serialized.
	 */
	private transient Set<ScriptObject> associatedScriptObjects;

	@Override
	public final Set<ScriptObject> retrieveAssociatedScriptObjects(
			NotificationService notificationService, ScriptInterpreterFactory interpreterFactory) {
		// Built once and cached. Later calls return the same set even with different service or
		// factory arguments, and because the field is transient it is rebuilt after
		// deserialization. The key set from the service must not be null, keys with no script
		// object are skipped, and each object found is marked mutable.
		if (associatedScriptObjects == null) {
			associatedScriptObjects = new HashSet<ScriptObject>();
			Set<String> nodeIds = notificationService.getAssociatedScriptObjectKeys(getEventId());
			for (String nodeId : nodeIds) {
				ScriptObject scriptObject = interpreterFactory.getObjectManualService()
						.getScriptObject(
								nodeId);
				if (scriptObject != null) {
					scriptObject.setMutable(true);
					associatedScriptObjects.add(scriptObject);
				}
			}
		}
		return associatedScriptObjects;
	}

	/**
	 * Sets the associated script objects.
	 * 
	 * @param associatedScriptObjects
	 */
	public void setAssociatedScriptObjects(Set<ScriptObject> associatedScriptObjects) {
		this.associatedScriptObjects = associatedScriptObjects;
	}

	@Override
	public String getScriptObjectKey() {
		return scriptObjectKey;
	}

	@Override
	public void setScriptObjectKey(String scriptObjectKey) {
		this.scriptObjectKey = scriptObjectKey;
	}

	/**
	 * Gets the scripts for the source notification, for the current script version.
	 * 
	 * @return the scripts for the source notification.
	 */
	@Override
	public Set<Script> getEventScripts() {
		// Requires the event and its script package version to be non-null.
		return getEvent().getScriptPackageVersion().getScripts();
	}

	/**
	 * Transient, so the lock manager is not serialized.
	 */
	private transient NotificationLockManager lockManager;

	@Override
	public NotificationLockManager getLockManager() {
		return lockManager;
	}

	@Override
	public void setLockManager(NotificationLockManager lockManager) {
		this.lockManager = lockManager;
	}

	private boolean emergencyDeviceUsageOverride;

	@Override
	public boolean isEmergencyDeviceUsageOverride() {
		return emergencyDeviceUsageOverride;
	}

	@Override
	public void setEmergencyDeviceUsageOverride(boolean emergencyDeviceUsageOverride) {
		this.emergencyDeviceUsageOverride = emergencyDeviceUsageOverride;
	}

	/**
	 * @return the terminated
	 */
	public boolean isTerminated() {
		if (getState() == SourceNotificationState.COMPLETE) {
			return true;
		}
		return false;
	}

	@Override
	public void terminate() {
		// Sets COMPLETE directly without going through the state's processCompleted, so, unlike a
		// DELINKED event in process, it does not remove the locks.
		setState(SourceNotificationState.COMPLETE);
	}

	private boolean allowOutOfCoverageNotifications;

	@Override
	public boolean isAllowOutOfCoverageNotifications() {
		return allowOutOfCoverageNotifications;
	}

	@Override
	public void setAllowOutOfCoverageNotifications(boolean allowOutOfCoverageNotifications) {
		this.allowOutOfCoverageNotifications = allowOutOfCoverageNotifications;
	}

}
