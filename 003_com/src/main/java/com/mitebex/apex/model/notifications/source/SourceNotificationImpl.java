/*
 * Models a source notification that fans out into notifications for each of its recipients and
 * routes incoming notification events to a state object. process hands each event status to the
 * matching handler on the SourceNotificationState held in state, so that object decides what
 * happens next. publish walks the recipient set, writes an audit record for each recipient that
 * cannot be notified, and asks the context's notification factory to build group, team, person or
 * device notifications for the rest. Most other members are delivery options and bookkeeping that
 * other code reads. Several collection getters create an empty collection on first access, and
 * script objects for the event are loaded once and cached.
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
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationBase;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventContext;
import com.mitebex.apex.model.notifications.NotificationPriority;
import com.mitebex.apex.model.notifications.RecipientNotification;
import com.mitebex.apex.model.notifications.group.GroupNotification;
import com.mitebex.apex.model.notifications.person.PersonNotification;
import com.mitebex.apex.model.notifications.team.TeamNotification;
import com.mitebex.apex.model.scripts.Script;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreterFactory;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable(value="sourceNotification")
public class SourceNotificationImpl extends NotificationBase
	implements SourceNotification {
				
	private Script					presentationScript;
	/**
	 * Per-device-type presentation scripts. Once this map holds any entry,
	 * retrievePresentationScript uses only the map and ignores presentationScript.
	 */
	private Map<DeviceType ,Script> deviceTypePresentationScript;
	private Script					responseScript;
	
	/**
	 * Current state object. process delegates every event to it. The constructor starts it at
	 * CREATED.
	 */
	private SourceNotificationState	state;
	/**
	 * May stay null until set or until addRecipient creates it. publish treats null as having no
	 * recipients.
	 */
	private Set<Recipient>			recipients;
	
	private boolean					timeframeOverride;
	private boolean					ignoreDeviceDelays;
	private boolean					emergencyDeviceUsage;
	private Set<String>				deviceFilters;
	private String					escalationOverride;
	private boolean					allowDuplicateOverride;
	/**
	 * Read by createGroupNotification, where it is OR'd with the recipient's own duplicate flag.
	 */
	private boolean					allowDuplicate;
	private Long					lastUpdateRecipientId;
	private Date					lastUpdateDate;
	
	private boolean					active = false;
	private boolean					handleDeliveryEvents = false;
	
	/**
	 * Recipient names added by link. A LinkedHashSet keeps them in insertion order and drops
	 * repeats.
	 */
	private Set<String>				targetedRecipients;
	
   	private Subscription			relatedSubscription;
   	
	/**
	 * Counter handed out by getNextNotificationOrder. Every accessor is synchronized on this
	 * instance so increments are not lost.
	 */
	private int						currentOrder = 0;
	
	/**
	 * Compared against a threshold in canProcessWithCurrentPriority.
	 */
	private NotificationPriority		priority = NotificationPriority.MEDIUM;

	private int								pollInterval = 0;
	private int								pollPeriod = 0;
	
	private Date notificationEndDate;

	/*
	 * This key is used to lookup the ScriptObject set on the notification. */
	private String scriptObjectKey;
	
	/**
	 * Cache filled by retrieveAssociatedScriptObjects. Being transient, it is not serialized, so a
	 * deserialized copy starts with null and reloads on first use.
	 */
	private transient Set<ScriptObject> associatedScriptObjects;

	/**
	 * Transient, so it must be set again after deserialization. process calls removeLocks on it
	 * for DELINKED events, which needs a non-null manager.
	 */
	private transient NotificationLockManager lockManager;

	private boolean emergencyDeviceUsageOverride;

	private boolean allowOutOfCoverageNotifications;
	
	private boolean deviceFilteredOutByScript;
	
    private Set<String> validatedDeviceNames;
	
	public Long getLastUpdateRecipientId() {
		return lastUpdateRecipientId;
	}
	public void setLastUpdateRecipientId(Long lastUpdateRecipientId) {
		this.lastUpdateRecipientId = lastUpdateRecipientId;
	}
	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}
	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public Set<String> getDeviceFilters() {
		// Creates the set on first access so callers can add filters to the returned live set
		// directly.
		if (deviceFilters == null) {
				deviceFilters  = new HashSet<String>();
		}
		return deviceFilters;
	}
	public void setDeviceFilters(Set<String> deviceFilters) {
		this.deviceFilters = deviceFilters;
	}
	public boolean isEmergencyDeviceUsage() {
		return emergencyDeviceUsage;
	}
	public void setEmergencyDeviceUsage(boolean emergencyDeviceUsage) {
		this.emergencyDeviceUsage = emergencyDeviceUsage;
	}

	public String getEscalationOverride() {
		return escalationOverride;
	}
	public boolean isAllowDuplicateOverride() {
		return allowDuplicateOverride;
	}
	public void setAllowDuplicateOverride(boolean allowDuplicateOverride) {
		this.allowDuplicateOverride = allowDuplicateOverride;
	}
	public void setAllowDuplicate(boolean allowDuplicate) {
		this.allowDuplicate = allowDuplicate;
	}
	/**
	 * Returns the same flag as getAllowDuplicate.
	 */
	public boolean isAllowDuplicated() {
		return allowDuplicate;
	}
	public boolean getAllowDuplicate() {
		return allowDuplicate;
	}

	public void setEscalationOverride(String escalationOverride) {
		this.escalationOverride = escalationOverride;
	}
	public boolean isIgnoreDeviceDelays() {
		return ignoreDeviceDelays;
	}
	public void setIgnoreDeviceDelays(boolean ignoreDeviceDelays) {
		this.ignoreDeviceDelays = ignoreDeviceDelays;
	}

	public boolean isTimeframeOverride() {
		return timeframeOverride;
	}
	public void setTimeframeOverride(boolean timeframeOverride) {
		this.timeframeOverride = timeframeOverride;
	}
	/**
	 * Returns an empty string when no event is attached, instead of failing on a null event.
	 */
	public String getEventDomainName() {
		if (getEvent() == null) {
			return "";
		}
		return getEvent().getDomainName();
	}
	
	
	
	/**
	 * Every new instance starts in CREATED with category SOURCE, and its end date is set seven
	 * days ahead.
	 */
	public SourceNotificationImpl() {
		setState(SourceNotificationState.CREATED);
		setCategory(NotificationCategory.SOURCE);
		// Default notification end date to 7 days
		Date now = new Date();
		// 1000*60*60*24*7 = 604,800,000 is computed as int and fits below Integer.MAX_VALUE. It is
		// then widened when added to the long millisecond time.
		setNotificationEndDate(new Date(now.getTime() + (1000 * 60 * 60 * 24 * 7)));
	}


	// setters and getters -----------------------------------------------------------------------

	public void setRecipients(Set<Recipient> recipients) {
		this.recipients = recipients;
	}

	public Set<Recipient> getRecipients() {
		return recipients;
	}

	/**
	 * Creates a TreeSet on first use, so recipients must be mutually comparable. Returns false
	 * when an equal recipient, by compareTo, is already present.
	 */
	public boolean addRecipient(Recipient recipient) {
		if (recipients == null) recipients = new TreeSet<Recipient>();
		return recipients.add(recipient);
	}

				
	public void setState(SourceNotificationState state) {
		this.state = state;
	}


	public SourceNotificationState getState() {
		return state;
	}


	// notification behavior methods -------------------------------------------------------------

	public synchronized void process(NotificationEvent nevent) {
		
		// process is synchronized, so events for one instance are handled one at a time, and state
		// changes made by the handlers are not interleaved.
		logDebug(LogMessages.PROCESS_EVENT, getId(), getState(), nevent.getStatus());
		
		// Fetched before dispatch. Only the DELINKED branch uses it.
		NotificationLockManager lm = getLockManager();
		
		// dispatch the event to the current state
		switch (nevent.getStatus()) {
			case PUBLISH:						getState().processPublish(this, nevent);				break;
			case RECEIVED_RESPONSE:				
												getState().processReceivedResponse(this, nevent);				
												break;
			case SUCCESSFUL_DELIVERY:			getState().processSuccessfulDelivery(this, nevent);		break;
			case DELIVERY_FAILURE:				getState().processDeliveryFailure(this, nevent);		break;
			case PROVIDER_DELIVERED:			getState().processProviderDelivered(this, nevent);		break;
			case DEVICE_ATTEMPT_FAILURE:		getState().processDeviceAttemptFailure(this, nevent);		break;
			case DEVICE_DELIVERED:				
												getState().processDeviceDelivered(this, nevent);	
												break;
			case DEVICE_READ:			
												getState().processDeviceRead(this, nevent);	
												break;
			// DELINKED is routed to processCompleted. After the state has handled it, the locks
			// held under this notification's id are removed.
			case DELINKED:						
												getState().processCompleted(this, nevent);
												lm.removeLocks(this.getId());
												break;
			case REQUEUE:							
													getState().processRequeue(this, nevent);
													break;
			// Any status without its own case goes to processDefault.
			default:							getState().processDefault(this, nevent);				break;
		}
		
		logDebug(LogMessages.PROCESS_EVENT_COMPLETE);
	}

	public Set<Notification> publish(NotificationEvent event) {
		logDebug(LogMessages.PUBLISH);
		
		// Stays empty when recipients is null, so callers always get a set back.
		Set<Notification> notifications = new HashSet<Notification>();
		
		Set<Recipient> theRecipients = getRecipients();
		if (theRecipients != null) {
			// One-element array so notifyRecipients can clear the flag through a shared reference.
			boolean eventTerminated[] = new boolean[] { true };
			
			notifications = createNotifications(event, theRecipients, eventTerminated);

		}
		
		logDebug(LogMessages.PUBLISH_COMPLETE);
		return notifications;
	}

	private Set<Notification> createNotifications(NotificationEvent ev, Set<Recipient> recipients,
			boolean eventTerminated[]) {
			
			AuditService auditService = getAuditService();
			Set<Notification> notifications = new HashSet<Notification>();
			
			// One audit record for the source notification itself is saved before the loop, even
			// if the recipient set is empty.
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(this,TelviRoAuditEventType.SOURCE_NOTIFICATION_MESSAGE,isInitiationOrConclusion());
			auditService.saveOrUpdateAuditEvent( auditEvent );
			
			for (Recipient r : recipients) {
				
				// Each recipient status either saves an audit record carrying the recipient id and
				// skips that recipient, or builds notifications. Statuses without a case here fall
				// through and are skipped without a record.
				switch (r.getNotifiableStatus()) {
					case INACTIVE_ORGANIZATION: {
						NotificationAuditEvent e = NotificationAuditEvent.createEvent(this,TelviRoAuditEventType.SOURCE_NOTIFICATION_COMPANY_INACTIVE);
						e.setRecipientId(r.getId());
						auditService.saveOrUpdateAuditEvent( e );
						continue;
					}
					case INACTIVE_RECIPIENT: {
						NotificationAuditEvent e = NotificationAuditEvent.createEvent(this,TelviRoAuditEventType.SOURCE_NOTIFICATION_RECIPIENT_INACTIVE);
						e.setRecipientId(r.getId());
						auditService.saveOrUpdateAuditEvent( e );
						continue;
					}
					case INACTIVE_SITE: {
						NotificationAuditEvent e = NotificationAuditEvent.createEvent(this,TelviRoAuditEventType.INACTIVE_SITE);
						e.setRecipientId(r.getId());
						auditService.saveOrUpdateAuditEvent( e );
						continue;
					}
					case EMPTY_CHILDREN: {
						NotificationAuditEvent e = NotificationAuditEvent.createEvent(this,TelviRoAuditEventType.SOURCE_NOTIFICATION_RECIPIENT_INCOMPLETE);
						e.setRecipientId(r.getId());
						auditService.saveOrUpdateAuditEvent( e );
						continue;
					}
					case NOTIFIABLE: {
						notifyRecipients(ev, eventTerminated, notifications, r);
						continue;
					}
							
				}
			}
			
			return notifications;
		}

	private void notifyRecipients(NotificationEvent ev, boolean[] eventTerminated, Set<Notification> notifications, Recipient recipient) {
		// a recipient is being notified, so the event is not terminated
		eventTerminated[0] = false;
		
		RecipientCategory category = recipient.getCategory();
		RecipientNotification notification = null;
		
		// TEAM and DYNAMIC_TEAM both use createTeamNotification with a null timeframe.
		if (category == RecipientCategory.GROUP) {
			notification = createGroupNotification(ev, recipient);
		} else if (category == RecipientCategory.TEAM) {
			notification = createTeamNotification(ev, recipient, null);
		} else if (category == RecipientCategory.DYNAMIC_TEAM) {
			notification = createTeamNotification(ev, recipient, null);
		} else if (category == RecipientCategory.PERSON) {
			notification = createPersonNotification(ev, recipient);
		} else if (category == RecipientCategory.DEVICE) {
			notification = createDeviceNotification(ev, recipient);
		} else if (category == RecipientCategory.WEB_SERVICE_USER) {
			// Web service users get no notification, only a warning log and an audit record tagged
			// with their id.
			logWarn(LogMessages.INVALID_WEB_SERVICE_TYPE, recipient.getDisplayName(),
					recipient.getId());
			
			TelviRoAuditEventType apAuditEventType = TelviRoAuditEventType.SOURCE_NOTIFICATION_RECIPIENT_INVALID_TYPE;
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(this,apAuditEventType,isInitiationOrConclusion());
			auditEvent.setRecipientId(recipient.getId());
			getAuditService().saveOrUpdateAuditEvent( auditEvent );
		} else {
			// An unrecognised category throws, which ends the loop in createNotifications and the
			// whole publish call.
			throw new TelviRoInvalidDataException(logString(LogMessages.INVALID_TYPE,  recipient.getDisplayName(),recipient.getId() ));
		}
		
		if (notification != null) {
			// Performance is tracked only when the event carries a positive contribution and this
			// notification has no related subscription. Either condition failing turns tracking
			// off.
			if(containsPositiveContribution( ev.getContext() ) && getRelatedSubscription() == null)
			{
				notification.setTrackPerformance(true);
			}
			else
			{
				logDebug(LogMessages.NOTIFICATION_EXCLUDED_FROM_PERFORMANCE, notification.getId());
				notification.setTrackPerformance(false);
			}
			// notifications is a HashSet, so whether two created notifications are both kept
			// depends on their equals and hashCode.
			notifications.add(notification);
			logDebug(LogMessages.CREATED_NOTIFICATION, notification.getId());
		}
	}

	private GroupNotification createGroupNotification(NotificationEvent event, Recipient recipient) {
		Group group;
		
		// A lazy Hibernate proxy is not necessarily an instance of Group, so it is unwrapped
		// through its LazyInitializer before the cast. A non-Group recipient still fails the cast
		// with ClassCastException.
		if (recipient instanceof HibernateProxy) {
			LazyInitializer initializer = ((HibernateProxy) recipient).getHibernateLazyInitializer();
			group = (Group) initializer.getImplementation();
		} else {
			group = (Group) recipient;
		}
		
		NotificationEventContext context =  event.getContext();

		Node node = context.getNodeComponentContext().getNodeComponentModel().getNode();

		// The recipient is passed as received, possibly still a proxy, while the unwrapped group
		// supplies only the emergency device flag. Duplicates are allowed when either the
		// recipient or this notification allows them.
		return context.getNotificationFactory()
			.createGroupNotification(
					recipient, 
					this, 
					this,
					false, 
					recipient.isAllowedDuplicates() || isAllowDuplicated(), 
					group.isUseEmergencyDevice(),
					node);
	}
	
	// TEAM
	private TeamNotification createTeamNotification(NotificationEvent event, Recipient recipient, CoverageTimeframe timeframe) {
		NotificationEventContext context =  event.getContext();

		Node node = context.getNodeComponentContext().getNodeComponentModel().getNode();

    	// Both callers pass a null timeframe. The remaining flags are fixed here rather than taken
    	// from this notification's fields.
    	return context.getNotificationFactory().createTeamNotification(
    			recipient, 
    			this, 
    			this, 
    			timeframe,
    			false, 
    			true, 
    			false,
				node);
	}

	// PERSON
	private PersonNotification createPersonNotification(NotificationEvent event, Recipient recipient) {
		// no device, as this is just a person notification
		
    	NotificationEventContext context =  event.getContext();
    	Node node = context.getNodeComponentContext().getNodeComponentModel().getNode();

    	// The null Device cast picks the factory overload that takes a Device. No specific device
    	// means the factory works from the person alone.
    	return event.getContext().getNotificationFactory().createPersonNotification(
    			recipient,
    			this, 
    			this, 
    			(Device)null, 	// type cast to prevent ambiguity
    			false,
    			false,
    			false, 
    			node);
	}
	
	// DEVICE
	private PersonNotification createDeviceNotification(NotificationEvent event, Recipient recipient) {

		Device device;
		
		// Same proxy unwrapping as for groups, so the cast to Device works on a lazily loaded
		// recipient.
		if (recipient instanceof HibernateProxy) {
			LazyInitializer initializer = ((HibernateProxy) recipient).getHibernateLazyInitializer();
			device = (Device) initializer.getImplementation();
		} else {
			device = (Device) recipient;
		}
    	
		// The device's owner becomes the notified person, and the device itself is passed so
		// delivery targets that one device.
		Person deviceOwner = device.getOwner();
		
    	NotificationEventContext context =  event.getContext();
    	Node node = context.getNodeComponentContext().getNodeComponentModel().getNode();

    	return event.getContext().getNotificationFactory().createPersonNotification(
    			deviceOwner,
    			this, 
    			this, 
    			device, 			// send along the specific device
    			false,
    			false,
    			false, 
    			node);	
	}
	

	
	public Subscription getRelatedSubscription() {
		return relatedSubscription;
	}
	public void setRelatedSubscription(Subscription relatedSubscription) {
		this.relatedSubscription = relatedSubscription;
	}
	


	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public Script getPresentationScript() {
		return presentationScript;
	}
	public void setPresentationScript(Script presentationScript) {
		this.presentationScript = presentationScript;
	}
	public Script getResponseScript() {
		return responseScript;
	}
	public void setResponseScript(Script responseScript) {
		this.responseScript = responseScript;
	}

	public List<String> getStakeHolders(NotificationService notificationService){
		
		// Each stakeholder query first calls ensureValid and maps a null result from the service
		// to an empty list, so callers never get null.
		ensureValid();
		
		List<String> retVal = notificationService.getAllRelatedRecipients(this);
		if(retVal == null)
		{
			retVal = new ArrayList<String>();
		}
		return retVal;
	}
	
	public List<String> getLinked(NotificationService notificationService){
		
		ensureValid();
		
		List<String> retVal = notificationService.getAllLinkedRecipients(this);
		if(retVal == null)
		{
			retVal = new ArrayList<String>();
		}
		return retVal;
	}

	public List<String> getDelinked(NotificationService notificationService){
				
		ensureValid();
		
		List<String> retVal = notificationService.getAllDelinkedRecipients(this);
		if(retVal == null)
		{
			retVal = new ArrayList<String>();
		}
		return retVal;
	}

	
	public List<String> getDelivered(NotificationService notificationService){
				
		ensureValid();
		
		List<String> retVal = notificationService.getAllDeliveredRecipients(this);
		if(retVal == null)
		{
			retVal = new ArrayList<String>();
		}
		return retVal;
	}
	
	public void link(List<String> eventRecipients) {
		// Linking is refused with TelviRoInvalidStateException while the notification is active.
		// Otherwise the names are merged into the targeted set, and repeats are ignored.
		if(isActive())
		{
			throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_LINK));
		}
		getTargetedRecipients().addAll(eventRecipients);
	}

	public Set<String> getTargetedRecipients() {
		if(targetedRecipients == null)
		{
			targetedRecipients = new LinkedHashSet<String>();
		}
		return targetedRecipients;
	}
	
	public void setTargetedRecipients(Set<String> targetedRecipients) {
		this.targetedRecipients = targetedRecipients;
	}

	public List<Object> registerMyEquates() {

		// Category and current state are the values handed to createEquatesList for this
		// notification.
		return createEquatesList(new Object[] {getCategory(), getState() } );
	}

	public boolean isHandleDeliveryEvents() {
		return handleDeliveryEvents;
	}

	public void setHandleDeliveryEvents(boolean handleDeliveredEvents) {
		this.handleDeliveryEvents = handleDeliveredEvents;
	}

	public boolean canProcessWithCurrentPriority(NotificationPriority threshhold) {
		// Enum compareTo follows declaration order. This returns true when the threshold is
		// declared at or before this notification's priority, for example when the two are equal.
		return threshhold.compareTo(getPriority()) <= 0;
	}

	public synchronized int getCurrentOrder() {
		return currentOrder;
	}
	public synchronized void setCurrentOrder(int currentOrder) {
		this.currentOrder = currentOrder;
	}

	public synchronized int getNextNotificationOrder() {
		// Post-increment: from the default of 0 the first call returns 0 and leaves 1, and the
		// next returns 1. The lock gives concurrent callers distinct values.
		return currentOrder++;
	}
	
	public NotificationPriority getPriority() {
		return priority;
	}
	public void setPriority(NotificationPriority priority) {
		this.priority = priority;
	}

	public NotificationCommodity getGenericContent() {
		// Generic content is not a field of its own. It is the GENERIC entry of the device content
		// map from the base class.
		return getDeviceContent().get(DeviceType.GENERIC);
	}
	public void setGenericContent(NotificationCommodity genericContent) {
		getDeviceContent().put(DeviceType.GENERIC, genericContent);
	}
	
	public int getPollInterval() {
		return pollInterval;
	}
	public void setPollInterval(int pollInterval) {
		this.pollInterval = pollInterval;
	}
	public int getPollPeriod() {
		return pollPeriod;
	}
	public void setPollPeriod(int pollPeriod) {
		this.pollPeriod = pollPeriod;
	}

	public boolean isActiveState() {
		// Every state except SUSPENDED counts as active, including CREATED and COMPLETE.
		return state != SourceNotificationState.SUSPENDED;
	}

	public boolean isCompleted() {
		// Same test as isTerminated.
		return state == SourceNotificationState.COMPLETE;
	}
	public Date getNotificationEndDate() {
		return notificationEndDate;
	}
	public void setNotificationEndDate(Date notificationEndDate) {
		this.notificationEndDate = notificationEndDate;
	}
	
	
	

	public final Set<ScriptObject> retrieveAssociatedScriptObjects(NotificationService notificationService, ScriptInterpreterFactory scriptFactory) {
		
		// Loads only when the cache is null. After that the cached set is returned until
		// setAssociatedScriptObjects replaces it, and passing null forces a reload.
		if(this.associatedScriptObjects == null)
		{
			this.associatedScriptObjects = new HashSet<ScriptObject>();
		
			// Keys are looked up by the event id, not by scriptObjectKey.
			Set<String> objectKeys = notificationService.getAssociatedScriptObjectKeys(this.getEventId());
			for(String objectKey : objectKeys)
			{
			    ScriptObject scriptObject = scriptFactory.getObjectManualService().getScriptObject(objectKey);
			    // Keys that resolve to no object are skipped. Every object that is found is made
			    // mutable before it is cached.
			    if(scriptObject != null)
			    {
			    	scriptObject.setMutable(true);
			        this.associatedScriptObjects.add(scriptObject);
			    }
			}
		}
		
		return this.associatedScriptObjects;
	}

	public void setAssociatedScriptObjects(Set<ScriptObject> associatedScriptObjects) {
		this.associatedScriptObjects = associatedScriptObjects;
	}
	public String getScriptObjectKey() {
		return scriptObjectKey;
	}
	public void setScriptObjectKey(String scriptObjectKey) {
		this.scriptObjectKey = scriptObjectKey;
	}

	public Set<Script> getEventScripts() {
		// Requires a non-null event and script package version, unlike getEventDomainName.
		return getEvent().getScriptPackageVersion().getScripts();
	}





	public NotificationLockManager getLockManager() {
		return this.lockManager;
	}
	public void setLockManager(NotificationLockManager manager) {
		this.lockManager = manager;
	}





	public boolean isEmergencyDeviceUsageOverride() {
		return emergencyDeviceUsageOverride;
	}





	public void setEmergencyDeviceUsageOverride(boolean emergencyDeviceUsageOverride) {
		this.emergencyDeviceUsageOverride = emergencyDeviceUsageOverride;

	}

	public boolean isTerminated() {
		return getState() == SourceNotificationState.COMPLETE;
	}
	public void terminate() {
		// Sets COMPLETE directly, without going through the state object's handlers.
		setState(SourceNotificationState.COMPLETE);
	}

	public boolean isAllowOutOfCoverageNotifications() {
		return allowOutOfCoverageNotifications;
	}
	public void setAllowOutOfCoverageNotifications(boolean allowOutOfCoverageNotifications) {
		this.allowOutOfCoverageNotifications = allowOutOfCoverageNotifications;
	}



	public void setDeviceTypePresentationScript(DeviceType deviceType, Script presentationScript) {
		// Adds to the lazily created map. From then on the general presentation script is no
		// longer used by retrievePresentationScript.
		getDeviceTypePresentationScript().put(deviceType, presentationScript);
	}
	public Map<DeviceType, Script> getDeviceTypePresentationScript() {
		if(this.deviceTypePresentationScript == null)
		{
			this.deviceTypePresentationScript = new HashMap<DeviceType, Script>();
		}
		return this.deviceTypePresentationScript;
	}
	public void setDeviceTypePresentationScript(Map<DeviceType, Script> presentationScriptMap) {
		this.deviceTypePresentationScript = presentationScriptMap;
	}

	/**
	 * Returns the device specific presentation script when any are registered,
	 * otherwise the general presentation script. May return null.
	 * @param deviceType
	 * @return
	 */
	public Script retrievePresentationScript(DeviceType deviceType) {
		Script presentationScript  = null; 
		// If the map holds only a GENERIC entry and another type is requested, this returns null.
		// The general script is not used as a fallback once any entry exists.
		if(getDeviceTypePresentationScript() != null && !getDeviceTypePresentationScript().isEmpty())
		{
			presentationScript = getDeviceTypePresentationScript().get(deviceType);
		}
		else if( getPresentationScript() != null)
		{
			presentationScript = getPresentationScript();
		}
		
		return presentationScript;
	}
	public boolean isDeviceFilteredOutByScript() {
		return deviceFilteredOutByScript;
	}
	public void setDeviceFilteredOutByScript(boolean deviceFilteredOutByScript) {
		this.deviceFilteredOutByScript = deviceFilteredOutByScript;
	}
	public void setValidatedDeviceNames(Set<String> validatedDeviceNames) {
		this.validatedDeviceNames = validatedDeviceNames ;
	}
	public Set<String> getValidatedDeviceNames() {
		if(validatedDeviceNames == null)
		{
			validatedDeviceNames = new HashSet<String>();
		}
		return validatedDeviceNames;
	} 
	private boolean containsPositiveContribution(NotificationEventContext context)
	{
		boolean containsPositiveContribution = false;
		
		Event event = getEvent();
		// Application messages ask the presentation service about their presentation, and give
		// false when they have none. Other events take the flag from their domain. Requires a
		// non-null event.
		if( event.isApplicationMessage() )
		{
			if(event.getPresentationId() != null)
			{
				containsPositiveContribution = context.getPresentationService().hasPostiveContribution( event.getPresentationId() );
			}
		}
		else
		{
			containsPositiveContribution = getEvent().getDomain().isContainPositiveResponse();
		}
		return containsPositiveContribution;
	}
}
