/*
 * Models a source notification that turns one event into notifications for each of its recipients
 * and tracks its own lifecycle. Incoming NotificationEvents pass through the synchronized process
 * method, which hands each status to the current SourceNotificationState so the state object
 * decides what happens; a DELINKED status also clears this notification's locks. publish turns the
 * recipient set into group, team or person notifications through the event context's notification
 * factory, and writes an audit event for each recipient that is skipped. The other members hold
 * delivery options, scripts, targeted recipient names and some lazily created collections and
 * caches that other parts of the notification flow read.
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

/**
 * Simple implementation of a source notification.
 */
@Configurable("sourceNotification")
public class SourceNotificationImpl extends NotificationBase
        implements SourceNotification {
    /**
     * The general presentation script; retrievePresentationScript falls back to it only when the
     * device-type map is empty.
     */
    private Script presentationScript;
    /**
     * Per-device-type presentation scripts, created lazily by the getter; once non-empty they take
     * priority over presentationScript.
     */
    private Map<DeviceType, Script> deviceTypePresentationScript;
    private Script responseScript;
    /**
     * Current lifecycle state; process hands each incoming event to this object, so it must be set
     * before process runs, which the constructor does by setting CREATED.
     */
    private SourceNotificationState state;
    /**
     * Recipients that publish fans out to; addRecipient creates a TreeSet on first use, while
     * setRecipients may install any set.
     */
    private Set<Recipient> recipients;
    private boolean timeframeOverride;
    private boolean ignoreDeviceDelays;
    private boolean emergencyDeviceUsage;
    private Set<String> deviceFilters;
    private String escalationOverride;
    private boolean allowDuplicateOverride;
    private boolean allowDuplicate;
    private Long lastUpdateRecipientId;
    private Date lastUpdateDate;
    /**
     * Recipient names added through link.
     */
    private Set<String> targetedRecipients;
    private Subscription relatedSubscription;
    /**
     * While this is true, link rejects new recipients.
     */
    private boolean active = false;
    private boolean handleDeliveryEvents = false;
    /**
     * Counter handed out by getNextNotificationOrder; every accessor is synchronized, so it is
     * guarded by this object's monitor.
     */
    private int currentOrder = 0;
    private NotificationPriority priority = NotificationPriority.MEDIUM;
    private int pollInterval = 0;
    private int pollPeriod = 0;
    private Date notificationEndDate;
    private String scriptObjectKey;
    /**
     * Cache filled on the first call to retrieveAssociatedScriptObjects; being transient, it is
     * not serialized and is rebuilt after deserialization.
     */
    private transient Set<ScriptObject> associatedScriptObjects;
    /**
     * Transient lock manager that process uses to drop locks on DELINKED; nothing here creates it,
     * so it must be injected through setLockManager.
     */
    private transient NotificationLockManager lockManager;

    private boolean emergencyDeviceUsageOverride;

    private boolean allowOutOfCoverageNotifications;

    public Long getLastUpdateRecipientId() {
        return lastUpdateRecipientId;
    }

    public void setLastUpdateRecipientId(Long recipientId) {
        this.lastUpdateRecipientId = recipientId;
    }

    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public Set<String> getDeviceFilters() {
        // Lazily creates an empty HashSet so callers can add filters without a null check; later
        // calls return the same instance.
        if (deviceFilters == null) {
            deviceFilters = new HashSet<String>();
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


    /**
     * Get the escalation override.
     *
     * @return the escalation override
     */
    @Override
    public String getEscalationOverride() {
        return this.escalationOverride;
    }

    @Override
    public boolean isAllowDuplicateOverride() {
        return allowDuplicateOverride;
    }

    public void setAllowDuplicateOverride(boolean allowDuplicateOverride) {
        this.allowDuplicateOverride = allowDuplicateOverride;
    }

    /**
     * @param allowDuplicate the allow duplicate status
     */
    public void setAllowDuplicate(boolean allowDuplicate) {
        this.allowDuplicate = allowDuplicate;
    }

    /**
     * @return boolean true if duplicates are allowed
     */
    public boolean isAllowDuplicated() {
        // Reads the same field as getAllowDuplicate; createGroupNotification uses this accessor.
        return this.allowDuplicate;
    }

    @Override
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

    public String getEventDomainName() {
        // Returns an empty string instead of failing when no event is attached;
        // createNotifications and getEventScripts dereference getEvent() without such a guard.
        if (getEvent() == null) {
            return "";
        }
        return getEvent().getDomainName();
    }

    /**
     * Creates a source notification in the CREATED state that ends one week from now.
     */
    public SourceNotificationImpl() {
        setState(SourceNotificationState.CREATED);
        setCategory(NotificationCategory.SOURCE);
        Date now = new Date();
        // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, one week, which fits in an int, so the product
        // does not overflow before it is added to the current time in long arithmetic.
        setNotificationEndDate(new Date(now.getTime() + (7 * 24 * 60 * 60 * 1000)));
    }

    public void setRecipients(Set<Recipient> recipients) {
        this.recipients = recipients;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.notifications.Notification#getRecipients()
     */
    public Set<Recipient> getRecipients() {
        // Null until a set is given or addRecipient runs; publish treats null as no recipients.
        return recipients;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.notifications.Notification#addRecipient(com.mitebex.apex.model.Recipient)
     */
    @Override
    public boolean addRecipient(Recipient recipient) {
        // The TreeSet uses natural ordering, so Recipient elements must be mutually comparable or
        // add throws ClassCastException; a recipient that compares equal to one already present is
        // not added and false is returned. If setRecipients installed another set, that set's
        // rules apply instead.
        if (recipients == null) {
            this.recipients = new TreeSet<Recipient>();
        }
        return this.recipients.add(recipient);
    }

    public void setState(SourceNotificationState aState) {
        this.state = aState;
    }

    public SourceNotificationState getState() {
        return state;
    }

    public synchronized void process(NotificationEvent nevent) {
        // Synchronized on this object so events for one source notification are applied one at a
        // time. Each status maps to one handler on the current state, and unlisted statuses go to
        // processDefault; the state is read at dispatch time, so a handler that calls setState
        // affects only later events.
        logDebug(LogMessages.PROCESS_EVENT, getId(), getState(), nevent.getStatus());
        // Fetched before the switch, but only the DELINKED branch uses it, and there it must be
        // non-null.
        NotificationLockManager lm = getLockManager();
        switch (nevent.getStatus()) {
            case PROVIDER_DELIVERED:
                getState().processProviderDelivered(this, nevent);
                break;
            case DEVICE_DELIVERED:
                getState().processDeviceDelivered(this, nevent);
                break;
            case DEVICE_READ:
                getState().processDeviceRead(this, nevent);
                break;
            case DEVICE_ATTEMPT_FAILURE:
                getState().processDeviceAttemptFailure(this, nevent);
                break;
            case DELIVERY_FAILURE:
                getState().processDeliveryFailure(this, nevent);
                break;
            case SUCCESSFUL_DELIVERY:
                getState().processSuccessfulDelivery(this, nevent);
                break;
            case RECEIVED_RESPONSE:
                getState().processReceivedResponse(this, nevent);
                break;
            case DELINKED:
                getState().processCompleted(this, nevent);
                // Runs only after processCompleted returns; if that handler throws, the locks for
                // this id stay in place.
                lm.removeLocks(getId());
                break;
            case PUBLISH:
                getState().processPublish(this, nevent);
                break;
            case REQUEUE:
                getState().processRequeue(this, nevent);
                break;
            default:
                getState().processDefault(this, nevent);
                break;
        }
        logDebug(LogMessages.PROCESS_EVENT_COMPLETE);
    }

    public Set<Notification> publish(NotificationEvent aEvent) {
        logDebug(LogMessages.PUBLISH);
        // Returns an empty set without writing any audit event when no recipients were ever set;
        // otherwise all auditing happens in createNotifications.
        Set<Notification> notifications = new HashSet<Notification>();
        Set<Recipient> theRecipients = getRecipients();
        if (theRecipients != null) {
            notifications = createNotifications(aEvent, theRecipients);
        }
        logDebug(LogMessages.PUBLISH_COMPLETE);
        return notifications;
    }

    /**
     * Create the actual notifications for the recipients attached to this source notification.
     *
     * @param aEvent           event coming in
     * @param theRecipients    target recipients
     * @return the created notifications
     */
    private Set<Notification> createNotifications(NotificationEvent aEvent, Set<Recipient> theRecipients) {
        Set<Notification> notifications = new HashSet<Notification>();
        // One SOURCE_NOTIFICATION_MESSAGE audit event is saved per publish before any recipient is
        // examined, so it is recorded even when the set is empty or a later recipient causes an
        // exception.
        NotificationAuditEvent auditEvent = NotificationAuditEvent
                .createEvent(getEventId(), getId(), TelviRoAuditEventType.SOURCE_NOTIFICATION_MESSAGE);
        getAuditService().saveOrUpdateAuditEvent(auditEvent);
        // Read once per publish; this needs an attached event whose domain is set.
        boolean isContainPositiveResponse = getEvent().getDomain().isContainPositiveResponse();
        for (Recipient aRecipient : theRecipients) {
            if (aRecipient.isNotifiable()) { // if not notifiable only audit it
                RecipientNotification notification = null;
                // Dispatch on recipient category: TEAM and DYNAMIC_TEAM both produce team
                // notifications, and DEVICE produces a person notification for the device's owner.
                if (aRecipient.getCategory() == RecipientCategory.GROUP) {
                    notification = createGroupNotification(aEvent, aRecipient);
                } else if (aRecipient.getCategory() == RecipientCategory.TEAM) {
                    notification = createTeamNotification(aEvent, aRecipient, null);
                } else if (aRecipient.getCategory() == RecipientCategory.DYNAMIC_TEAM) {
                    notification = createTeamNotification(aEvent, aRecipient, null);
                } else if (aRecipient.getCategory() == RecipientCategory.PERSON) {
                    notification = createPersonNotification(aEvent, aRecipient);
                } else if (aRecipient.getCategory() == RecipientCategory.DEVICE) {
                    notification = createDeviceNotification(aEvent, aRecipient);
                } else if (aRecipient.getCategory() == RecipientCategory.WEB_SERVICE_USER) {
                    // Web service users are not notified; they get a warning and a
                    // RECIPIENT_INVALID_TYPE audit carrying the recipient id, and notification
                    // stays null so nothing is added to the result.
                    logWarn(LogMessages.INVALID_WEB_SERVICE_TYPE, aRecipient.getDisplayName(), aRecipient.getId());
                    TelviRoAuditEventType apAuditEventType = TelviRoAuditEventType.
                            SOURCE_NOTIFICATION_RECIPIENT_INVALID_TYPE;
                    auditEvent = NotificationAuditEvent
                            .createEvent(getEventId(), getId(), apAuditEventType);
                    auditEvent.setRecipientId(aRecipient.getId());
                    getAuditService().saveOrUpdateAuditEvent(auditEvent);
                } else {
                    // Any other category aborts the whole publish: notifications already built are
                    // lost with the exception, but audit events already saved for earlier
                    // recipients remain.
                    throw new TelviRoInvalidDataException(
                            logString(LogMessages.INVALID_TYPE, aRecipient.getDisplayName(), aRecipient.getId()));
                }

                if (notification != null) {
                    // Performance tracking is on only when the domain contains a positive response
                    // and no subscription is related; for example, a positive-response domain with
                    // a related subscription sets it to false.
                    if (isContainPositiveResponse && getRelatedSubscription() == null) {
                        notification.setTrackPerformance(true);
                    } else {
                        logDebug(LogMessages.NOTIFICATION_EXCLUDED_FROM_PERFORMANCE, notification);
                        notification.setTrackPerformance(false);
                    }
                    // notifications is a HashSet, so a notification equal to one already added is
                    // dropped.
                    notifications.add(notification);
                    logDebug(LogMessages.CREATED_NOTIFICATION, notification);
                }
            } else {
                TelviRoAuditEventType apAuditEventType;
                // Non-notifiable recipients are only audited: RECIPIENT_INCOMPLETE maps to the
                // incomplete audit type, and every other reason, including null, maps to the
                // inactive type.
                if (aRecipient.getNotificationFailedReason() == RecipientNotNotifiableResponseType.
                        RECIPIENT_INCOMPLETE) {
                    apAuditEventType = TelviRoAuditEventType.SOURCE_NOTIFICATION_RECIPIENT_INCOMPLETE;
                    logWarn(LogMessages.INCOMPLETE_RECIPIENT, aRecipient.getNotificationTargetName());
                } else {
                    apAuditEventType = TelviRoAuditEventType.SOURCE_NOTIFICATION_RECIPIENT_INACTIVE;
                    logWarn(LogMessages.INACTIVE_RECIPIENT, aRecipient.getNotificationTargetName());
                }
                auditEvent = NotificationAuditEvent
                        .createEvent(getEventId(), getId(), apAuditEventType);
                auditEvent.setRecipientId(aRecipient.getId());
                getAuditService().saveOrUpdateAuditEvent(auditEvent);
            }
        }
        return notifications;
    }

    /**
     * creates a group notification based on the given recipient in the context
     *
     * @param aEvent     event being processed
     * @param aRecipient recipient to create the notification for
     * @return a new group notification
     */
    private GroupNotification createGroupNotification(
            NotificationEvent aEvent, Recipient aRecipient) {
        Group group;
        // A lazily loaded recipient can be a Hibernate proxy whose class is not Group, so the real
        // entity is unwrapped before the cast to avoid a ClassCastException. The factory still
        // receives the original recipient object, proxy or not.
        if (aRecipient instanceof HibernateProxy) {
            LazyInitializer initializer = ((HibernateProxy) aRecipient)
                    .getHibernateLazyInitializer();
            group = (Group) initializer.getImplementation();
        } else {
            group = (Group) aRecipient;
        }
        // Duplicates are allowed when either the recipient or this source notification allows
        // them, and the group decides emergency device use.
        return aEvent.getContext()
                .getNotificationFactory()
                .createGroupNotification(aRecipient, this, this, false,
                        aRecipient.isAllowedDuplicates() || isAllowDuplicated(),
                        group.isUseEmergencyDevice());
    }

    private TeamNotification createTeamNotification(NotificationEvent aEvent,
                                                    Recipient aRecipient,
                                                    CoverageTimeframe timeframe) {
        // Serves both TEAM and DYNAMIC_TEAM recipients; createNotifications always passes a null
        // timeframe.
        return aEvent
                .getContext()
                .getNotificationFactory()
                .createTeamNotification(aRecipient, this, this, timeframe,
                        false, true, false);
    }

    private PersonNotification createPersonNotification(
            NotificationEvent aEvent, Recipient aRecipient) {
        return aEvent
                .getContext()
                .getNotificationFactory()
                .createPersonNotification(aRecipient, this, this, null,
                        false, false, false);
    }

    /**
     * When a device is the recipient, make a person notification for the device's owner with the original
     * recipient as the device.
     *
     * @param aEvent    NotificationEvent to handle.
     * @param aRecipient Recipient to process.
     * @return Person Notification to use.
     */
    private PersonNotification createDeviceNotification(
            NotificationEvent aEvent, Recipient aRecipient) {
        Device device;
        // Same proxy unwrapping as for groups, so the cast to Device works on lazily loaded
        // recipients.
        if (aRecipient instanceof HibernateProxy) {
            LazyInitializer initializer = ((HibernateProxy) aRecipient)
                    .getHibernateLazyInitializer();
            device = (Device) initializer.getImplementation();
        } else {
            device = (Device) aRecipient;
        }
        // The notification is addressed to the owner, and the device goes in the argument slot
        // where createPersonNotification passes null.
        Person deviceOwner = device.getOwner();
        return aEvent
                .getContext()
                .getNotificationFactory()
                .createPersonNotification(deviceOwner, this,
                        this, device, false, false, false);
    }

    /**
     * Gets value of the 'relatedSubscription' property.
     *
     * @return Returns the value of the 'relatedSubscription' property.
     */
    public Subscription getRelatedSubscription() {
        return relatedSubscription;
    }

    /**
     * Sets the value of the 'relatedSubscription' property.
     *
     * @param relatedSubscription The value to set for the 'relatedSubscription' property.
     */
    public void setRelatedSubscription(Subscription relatedSubscription) {
        this.relatedSubscription = relatedSubscription;
    }

    /**
     * Gets value of the 'active' property.
     *
     * @return Returns the value of the 'active' property.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Sets the value of the 'active' property.
     *
     * @param active The value to set for the 'active' property.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Gets value of the 'presentationScript' property.
     *
     * @return Returns the value of the 'presentationScript' property.
     */
    public Script getPresentationScript() {
        return presentationScript;
    }

    /**
     * Sets the value of the 'presentationScript' property.
     *
     * @param presentationScript The value to set for the 'presentationScript' property.
     */
    @Override
    public void setPresentationScript(Script presentationScript) {
        this.presentationScript = presentationScript;
    }

    /**
     * Gets value of the 'responseScript' property.
     *
     * @return Returns the value of the 'responseScript' property.
     */
    public Script getResponseScript() {
        return responseScript;
    }

    /**
     * Sets the value of the 'responseScript' property.
     *
     * @param responseScript The value to set for the 'responseScript' property.
     */
    @Override
    public void setResponseScript(Script responseScript) {
        this.responseScript = responseScript;
    }

    public List<String> getStakeHolders(NotificationService notificationService) {
        // The inherited ensureValid check runs before the service is queried, and a null result
        // from the service becomes an empty, modifiable list, so callers never receive null.
        ensureValid();
        List<String> retVal = notificationService.getAllRelatedRecipients(this);
        // In case of null
        if (retVal == null) {
            retVal = new ArrayList<String>();
        }
        return retVal;
    }

    public List<String> getLinked(NotificationService notificationService) {
        // Same pattern as getStakeHolders, asking the service for linked recipients.
        ensureValid();
        List<String> retVal = notificationService.getAllLinkedRecipients(this);
        // In case of null
        if (retVal == null) {
            retVal = new ArrayList<String>();
        }
        return retVal;
    }

    public List<String> getDelinked(NotificationService notificationService) {
        // Same pattern as getStakeHolders, asking the service for delinked recipients.
        ensureValid();
        List<String> retVal = notificationService.getAllDelinkedRecipients(this);
        // In case of null
        if (retVal == null) {
            retVal = new ArrayList<String>();
        }
        return retVal;
    }

    public List<String> getDelivered(NotificationService notificationService) {
        // Same pattern as getStakeHolders, asking the service for delivered recipients.
        ensureValid();
        List<String> retVal = notificationService.getAllDeliveredRecipients(this);
        // In case of null
        if (retVal == null) {
            retVal = new ArrayList<String>();
        }
        return retVal;
    }

    public void link(List<String> eventRecipients) {
        // Linking is allowed only while the notification is inactive; otherwise
        // TelviRoInvalidStateException is thrown and nothing is added.
        if (isActive()) {
            throw new TelviRoInvalidStateException(
                    logString(LogMessages.INVALID_LINK));
        }
        // With the default LinkedHashSet, names already targeted are ignored and new ones keep the
        // list's order; a null list makes addAll throw NullPointerException.
        getTargetedRecipients().addAll(eventRecipients);
    }

    public Set<String> getTargetedRecipients() {
        if (targetedRecipients == null) {
            // Created lazily as a LinkedHashSet, so insertion order is kept and duplicates are
            // dropped.
            targetedRecipients = new LinkedHashSet<String>();
        }
        return targetedRecipients;
    }

    public void setTargetedRecipients(Set<String> targetedRecipients) {
        this.targetedRecipients = targetedRecipients;
    }

    public List<Object> registerMyEquates() {
        // The category and the current state are the values handed to createEquatesList.
        return createEquatesList(new Object[]{this.getCategory(),
                this.getState()});
    }

    public boolean isHandleDeliveryEvents() {
        return handleDeliveryEvents;
    }

    public void setHandleDeliveryEvents(boolean handleDeliveredEvents) {
        this.handleDeliveryEvents = handleDeliveredEvents;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.notifications.Notification#canProcessWithCurrentPriority
     */
    @Override
    public boolean canProcessWithCurrentPriority(NotificationPriority priority) {
        // ordinal is automatically respected for Enums
        if (priority.compareTo(this.getPriority()) <= 0) {
            // Reached when the argument's ordinal is less than or equal to this notification's;
            // for example, a MEDIUM argument on a MEDIUM notification returns true.
            return true;
        } else {
            return false;
        }
    }

    public synchronized int getCurrentOrder() {
        return currentOrder;
    }

    public synchronized void setCurrentOrder(int currentOrder) {
        this.currentOrder = currentOrder;
    }

    public synchronized int getNextNotificationOrder() {
        // Post-increment returns the current value and then advances it, so a new instance hands
        // out 0, 1, 2 and so on; synchronization means concurrent callers never get the same
        // number.
        return currentOrder++;
    }

    public NotificationPriority getPriority() {
        return priority;
    }

    public void setPriority(NotificationPriority priority) {
        this.priority = priority;
    }

    @Override
    public NotificationCommodity getGenericContent() {
        // Generic content is the inherited device-content map's entry under DeviceType.GENERIC;
        // the setter below replaces that entry.
        return getDeviceContent().get(DeviceType.GENERIC);
    }

    @Override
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

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.notifications.source.SourceNotification#isActiveState()
     */
    public boolean isActiveState() {
        // Every state except SUSPENDED counts as active here, including CREATED and COMPLETE.
        return (this.state != SourceNotificationState.SUSPENDED);
    }

    public boolean isCompleted() {
        // Same test as isTerminated: only COMPLETE counts.
        if (this.state == SourceNotificationState.COMPLETE) {
            return true;
        }
        return false;
    }

    public Date getNotificationEndDate() {
        return notificationEndDate;
    }

    public void setNotificationEndDate(Date notificationEndDate) {
        this.notificationEndDate = notificationEndDate;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.notifications.Notification#retrieveAssociatedScriptObjects(com.
     * mitebex.apex.services.node.NotificationService, com.mitebex.foundation.interpreter
     * .invoqscript.ScriptInterpreterFactory)
     */
    @Override
    public final Set<ScriptObject> retrieveAssociatedScriptObjects(NotificationService notificationService,
                                                                   ScriptInterpreterFactory scriptFactory) {
        // Built only once: after the first call, even an empty result is returned again without
        // querying the service, until setAssociatedScriptObjects replaces the cache.
        if (associatedScriptObjects == null) {
            associatedScriptObjects = new HashSet<ScriptObject>();

            // We need to retrieve only the keys of other objects associated with the source notification
            Set<String> objectKeys = notificationService.getAssociatedScriptObjectKeys(getEventId());
            // Keys are looked up by event id; a key for which the manual service returns null is
            // skipped, and each object found is marked mutable before it is cached.
            for (String ok : objectKeys) {
                ScriptObject scriptObject = scriptFactory.getObjectManualService().getScriptObject(ok);
                if (scriptObject != null) {
                    scriptObject.setMutable(true);
                    associatedScriptObjects.add(scriptObject);
                }
            }
        }
        return associatedScriptObjects;
    }

    public void setAssociatedScriptObjects(Set<ScriptObject> associatedScriptObjects) {
        this.associatedScriptObjects = associatedScriptObjects;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.notifications.source.SourceNotification#getScriptObjectKey()
     */
    @Override
    public String getScriptObjectKey() {
        return scriptObjectKey;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.notifications.source.SourceNotification#setScriptObjectKey(java.lang
     * .String)
     */
    @Override
    public void setScriptObjectKey(String scriptObjectKey) {
        this.scriptObjectKey = scriptObjectKey;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.notifications.source.SourceNotification#getEventScripts()
     */
    @Override
    public Set<Script> getEventScripts() {
        // Requires an attached event that has a script package version.
        return getEvent().getScriptPackageVersion().getScripts();
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.notifications.source.SourceNotification#getLockManager()
     */
    @Override
    public NotificationLockManager getLockManager() {
        return lockManager;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.notifications.source.SourceNotification#setLockManager(com.mitebex
     * .apex.model.notifications.source.NotificationLockManager)
     */
    @Override
    public void setLockManager(NotificationLockManager manager) {
        this.lockManager = manager;
    }

    @Override
    public boolean isEmergencyDeviceUsageOverride() {
        return emergencyDeviceUsageOverride;
    }

    @Override
    public void setEmergencyDeviceUsageOverride(boolean emergencyDeviceUsageOverride) {
        this.emergencyDeviceUsageOverride = emergencyDeviceUsageOverride;
    }

    @Override
    public boolean isTerminated() {
        if (this.getState() == SourceNotificationState.COMPLETE) {
            return true;
        }
        return false;
    }

    @Override
    public void terminate() {
        // Sets COMPLETE directly, bypassing both the state handlers and the lock removal that a
        // DELINKED event triggers in process.
        this.setState(SourceNotificationState.COMPLETE);
    }

    @Override
    public boolean isAllowOutOfCoverageNotifications() {
        return this.allowOutOfCoverageNotifications;
    }

    @Override
    public void setAllowOutOfCoverageNotifications(boolean allowOutOfCoverage) {
        this.allowOutOfCoverageNotifications = allowOutOfCoverage;
    }

    @Override
    public Map<DeviceType, Script> getDeviceTypePresentationScript() {
        if (deviceTypePresentationScript == null) {
            // Created on first access, so this getter never returns null.
            deviceTypePresentationScript = new HashMap<DeviceType, Script>();
        }
        return deviceTypePresentationScript;
    }

    @Override
    public void setDeviceTypePresentationScript(DeviceType deviceType, Script presentationScript) {
        // Adds or replaces the entry for one device type in the lazily created map.
        getDeviceTypePresentationScript().put(deviceType, presentationScript);
    }

    public void setDeviceTypePresentationScript(Map<DeviceType, Script> deviceTypePresentationScript) {
        this.deviceTypePresentationScript = deviceTypePresentationScript;
    }

    @Override
    public Script retrievePresentationScript(DeviceType deviceType) {
        Script presentationScript = null;
        // Per-type scripts win as soon as any is configured: with an entry for only one type, a
        // request for another type returns null instead of the general script, which is used only
        // while the map is empty.
        if (getDeviceTypePresentationScript() != null && !getDeviceTypePresentationScript().isEmpty()) {
            presentationScript = getDeviceTypePresentationScript().get(deviceType);
        } else if (getPresentationScript() != null) {
            presentationScript = getPresentationScript();
        }
        return presentationScript;

    }
}
