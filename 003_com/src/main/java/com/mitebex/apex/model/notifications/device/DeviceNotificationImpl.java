/*
 * Models one notification aimed at a single device and drives its delivery by creating child live
 * notifications. Incoming notification events enter through process, which turns events for a
 * deleted device into a delink event and hands each status to the current DeviceNotificationState
 * object. publish applies any per-device script overrides, picks a protocol provider through
 * determineProtocolProvider, and builds the child in createCommonLiveNotification under a lock
 * keyed by source notification and device. The lastProviderAttempted field links these steps: it
 * decides which provider is asked for next and whether a duplicate check runs. The status and
 * attempt queries read their answers back from the children.
 */
package com.mitebex.apex.model.notifications.device;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.audit.messages.USPMessage;
import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.GlobalPIN;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.broker.process.scriptObjects.DeviceScriptObject;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.component.device.engine.misc.DevicePhoneNumberProcessor;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.TextPagerDevice;
import com.mitebex.apex.model.devices.TextPhoneDevice;
import com.mitebex.apex.model.engines.providers.ProtocolServiceProvider;
import com.mitebex.apex.model.engines.providers.UserServiceProvider;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventContext;
import com.mitebex.apex.model.notifications.NotificationEventImpl;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.NotificationFactory;
import com.mitebex.apex.model.notifications.RecipientNotificationImpl;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.model.notifications.live.LiveNotificationState;
import com.mitebex.apex.model.notifications.source.NotificationLockManager;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * Represents a Notification to be delivered to a particular Device.
 * <p>
 * The actual delivery of the Notification to the Device is realized via
 * the list of child LiveNotification objects.
 */
@Configurable("deviceNotification")
public class DeviceNotificationImpl extends RecipientNotificationImpl implements DeviceNotification {

    /**
     * Per-device overrides copied from a script object by populateOverrides; they take effect only
     * when both this provider and the address are non-null, as isDeviceOverridden checks.
     */
    private UserServiceProvider userServiceProviderOverride;
    private String deviceAddressOverride;

    /**
     * Provider used for the most recent child; determineProtocolProvider starts its search after
     * it, and a null value marks the first attempt, which enables the duplicate check.
     */
    private ProtocolServiceProvider lastProviderAttempted;

    /**
     * Current lifecycle state; process delegates each event to it, and getState throws if it is
     * null.
     */
    private DeviceNotificationState state;
    private boolean publishOnActivate = false;
    private Date startOfNextShift;
    /**
     * Passed unchanged into every live notification created by createCommonLiveNotification.
     */
    private long clusterId;
    private boolean requeued;

    /**
     * Transient, so Java serialization does not carry it; it starts null on each new or
     * deserialized instance.
     */
    private transient NotificationCommodity preconfiguredContent = null;

    @Override
    public NotificationCommodity getPreconfiguredContent() {
        return preconfiguredContent;
    }

    @Override
    public void setPreconfiguredContent(NotificationCommodity preconfiguredContent) {
        this.preconfiguredContent = preconfiguredContent;
    }

    /**
     * Class Constructor.
     */
    public DeviceNotificationImpl() {
        // New device notifications start in CREATED, belong to the DEVICE category and are active.
        this.state = DeviceNotificationState.CREATED;
        setCategory(NotificationCategory.DEVICE);
        setActive(true);
        this.requeued = false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mitebex.apex.model.notifications.Notification#getRecipientName()
     */
    @Override
    public String getRecipientName() {
        // The recipient is a device here, so the name comes from the device; with no recipient the
        // result is null rather than an exception.
        if (getDevice() == null) {
            return null;
        } else {
            return getDevice().getDisplayName();
        }
    }

    @Override
    public SourceNotification getSourceNotification() {
        return super.getSourceNotification();
    }

    @Override
    public Date getLastAttemptedDate() {
        // The date comes from the child chosen by getLastAttemptedLiveNotification, so it is null
        // both when there are no children and when the chosen child was never attempted.
        LiveNotification lastNotification = getLastAttemptedLiveNotification();

        if (lastNotification != null) {
            return lastNotification.getLastAttemptedDate();
        } else {
            return null;
        }
    }

    @Override
    public String getLastAttemptedDate(String format) {
        Date date = getLastAttemptedDate();
        if (date != null) {
            // A new formatter is built on each call because SimpleDateFormat is not safe to share
            // between threads.
            return new SimpleDateFormat(format).format(date);
        }
        return null;
    }

    @Override
    public String getFormattedLastAttemptedDate() {
        // Year/month/day with a 24-hour clock and minute precision; null when nothing has been
        // attempted.
        return getLastAttemptedDate("yyyy/MM/dd HH:mm");
    }

    @Override
    public String getLastAttemptedState() {
        LiveNotification lastNotification = getLastAttemptedLiveNotification();

        if (lastNotification != null) {
            return lastNotification.getState().getFormattedName();
        } else {
            return null;
        }
    }

    /**
     * Picks the child with the latest last-attempted date. The first child visited is always taken
     * as a starting point, even with a null date, and any child with a date replaces a dateless
     * pick. Example: children visited with dates null, 10:00, 09:00 end on the 10:00 child. With
     * no dated children, the first child in set iteration order is returned; null only when there
     * are no children. Every child is cast to LiveNotification.
     */
    private LiveNotification getLastAttemptedLiveNotification() {
        Date lastAttemptedDate = null;
        LiveNotification lastNotification = null;
        Set<Notification> children = getChildren();

        for (Notification notification : children) {
            LiveNotification nextLiveNotification = (LiveNotification) notification;
            Date nextLastAttempted = nextLiveNotification.getLastAttemptedDate();

            if (lastNotification == null || (nextLastAttempted != null
                    && (lastAttemptedDate == null || nextLastAttempted.after(lastAttemptedDate)))) {
                lastNotification = nextLiveNotification;
                lastAttemptedDate = nextLastAttempted;
            }
        }

        return lastNotification;
    }

    @Override
    public Device getDevice() {
        // A lazily loaded recipient may be a Hibernate proxy, which would fail instanceof checks
        // against device subclasses such as TextPhoneDevice; the real object is fetched and stored
        // back so later calls skip this step.
        if (getRecipient() instanceof HibernateProxy) {
            LazyInitializer initializer = ((HibernateProxy) getRecipient()).getHibernateLazyInitializer();
            Device device = (Device) initializer.getImplementation();
            setRecipient(device);
        }
        return (Device) getRecipient();
    }

    @Override
    public long getDeviceId() {
        // -1 is the no-device sentinel that createCommonLiveNotification tests before creating a
        // child.
        if (getDevice() == null) {
            return -1;
        }
        return getDevice().getId();
    }

    @Override
    public ProtocolServiceProvider getLastProviderAttempted() {
        return lastProviderAttempted;
    }

    @Override
    public void setLastProviderAttempted(ProtocolServiceProvider lastProviderDelivered) {
        this.lastProviderAttempted = lastProviderDelivered;
    }

    @Override
    public void setState(DeviceNotificationState state) {
        this.state = state;
    }

    @Override
    public DeviceNotificationState getState() {
        // The field can be nulled through setState or by loading from storage; isActiveState and
        // isCompleted read the field directly and so do not throw here.
        if (state == null) {
            throw new TelviRoUninitializedException(logString(LogMessages.UNINI_STATE));
        }
        return state;
    }

    @Override
    public String getStatus() {
        return getState().getFormattedName();
    }

    @Override
    public String getLiveStatus() {
        // Prefers the most recent child's view: the device notification's own status if there are
        // no children, the child's error message if it failed, else the child's state name.
        LiveNotification ln = getLastAttemptedLiveNotification();
        if (ln == null) {
            return getStatus();
        } else if (ln.getState() == LiveNotificationState.FAILURE) {
            return ln.getErrorMessage();
        }
        return ln.getState().getFormattedName();
    }

    /**
     * Counts one try for each child that has an attempt date plus each child's retry count.
     * Example: a child attempted once with 2 retries and an unattempted child with 0 retries give
     * 1 + 2 + 0 = 3.
     */
    @Override
    public int getAttemptedTries() {
        int count = 0;
        Set<Notification> children = getChildren();
        for (Notification notification : children) {
            LiveNotification ln = (LiveNotification) notification;
            if (ln.getLastAttemptedDate() != null) {
                count++;
            }
            count += ln.getRetryAttempts();
        }
        return count;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mitebex.apex.model.notifications.Notification#process(com.mitebex.apex.model.notifications.NotificationEvent
     * )
     */
    @Override
    public synchronized void process(NotificationEvent notificationEvent) {
        // Synchronized so that events for the same device notification are handled one at a time
        // against a single state value.
        if (getDevice().getIsDeleted()) {
            // if a device has been deleted, it could affect an existing
            // notification
            // this notification should be delinked, unless it has already
            // transitioned to a state of DELINKED
            if (getState() == DeviceNotificationState.DELINKED) {
                // skip processing
                return;
            } else {
                // change the status of the event to DELINKED
                logWarn(LogMessages.RECIPIENT_DELETED_EVENT_IGNORED, getId(), notificationEvent.getStatus());
                // The replacement event keeps the original context but carries DELINKED, so the
                // switch below sends it to processDelinked on the current state instead of the
                // incoming status.
                NotificationEvent ne = new NotificationEventImpl();
                ne.setContext(notificationEvent.getContext());
                ne.setOriginNotificationID(getId());
                ne.setTargetNotification(this);
                ne.setStatus(NotificationEventStatus.DELINKED);
                ne.setCompanyName(getEvent().getDomain().getOrganization().getName());
                notificationEvent = ne;
            }
        } else {
            logDebug(LogMessages.PROCESS_EVENT, getId(), getState(), notificationEvent.getStatus());
        }
        // Each status is delegated to the current state object, which decides the transition; any
        // status not listed falls through to processDefault.
        NotificationEventStatus status = notificationEvent.getStatus();
        switch (status) {
        case PUBLISH:
            getState().processPublish(this, notificationEvent);
            // The attempt counter is raised after the state has handled the publish, on every
            // PUBLISH event regardless of what the state did.
            increaseAttemptsMade();
            break;
        case DELIVERY_FAILURE:
            getState().processDeliveryFailure(this, notificationEvent);
            break;
        case RECEIVED_RESPONSE:
            getState().processReceivedResponse(this, notificationEvent);
            break;
        case PROVIDER_DELIVERED:
            getState().processProviderDelivered(this, notificationEvent);
            break;
        case CHECK_COVERAGE:
            getState().processCheckCoverage(this, notificationEvent);
            break;
        case SUSPEND:
            getState().processSuspend(this, notificationEvent);
            break;
        case RESUME:
            getState().processResume(this, notificationEvent);
            break;
        case DELIVERED:
            getState().processDelivered(this, notificationEvent);
            break;
        case DELINKED:
            getState().processDelinked(this, notificationEvent);
            break;
        case REQUEUE:
            getState().processRequeue(this, notificationEvent);
            break;
        case REDELIVER:
            getState().processRedeliver(this, notificationEvent);
            break;
        case DEVICE_ATTEMPT_FAILURE:
            getState().processDeviceAttemptFailure(this, notificationEvent);
            break;
        case DEVICE_READ:
            getState().processDeviceRead(this, notificationEvent);
            break;
        case DEVICE_DELIVERED:
            getState().processDeviceDelivered(this, notificationEvent);
            break;
        default:
            getState().processDefault(this, notificationEvent);
        }
        logDebug(LogMessages.PROCESS_EVENT_COMPLETE);
    }

    /**
     * Returns the children created by this call; the set is empty when no provider could be used
     * or the device has no id, and otherwise holds at most one child.
     */
    @Override
    public Set<Notification> publish(final NotificationEvent notificationEvent) {
        logInfo(LogMessages.PUBLISH);
        Set<Notification> childrenCreated = new HashSet<>();
        // Overrides must be loaded first, because isDeviceOverridden, getUserServiceProvider,
        // getDeviceType and getGlobalPIN all read them later in this call.
        populateOverrides(notificationEvent.getContext());

        // Ids that are not positive are sent to the audit events as null.
        Long personId = getDevice() != null && getDevice().getOwnerId() > 0 ? getDevice().getOwnerId() : null;
        Long deviceId = getDevice() != null && getDevice().getId() > 0 ? getDevice().getId() : null;

        if (isDeviceOverridden()) {
            String auditInfo = getDeviceAddressOverride() + ":" + getUserServiceProviderOverride().getName();
            getAuditService().saveOrUpdateAuditEvent(
                    NotificationAuditEvent.createEvent(this, personId, deviceId,
                            TelviRoAuditEventType.DEVICE_OVERRIDE_NOTIFICATION, auditInfo,
                            isInitiationOrConclusion()));
        }
        ProtocolServiceProvider protocolProvider = null;
        // Children already created for the last provider but still in CREATED are delinked, and
        // that provider is reused instead of advancing to the next one.
        Set<Notification> children = getChildren();
        if (!children.isEmpty()) {
            for (Notification notification : children) {
                LiveNotification liveNotification = (LiveNotification) notification;
                ProtocolServiceProvider deliveryProvider = liveNotification.getDeliveryProvider();
                if (deliveryProvider == getLastProviderAttempted()
                        && liveNotification.getState() == LiveNotificationState.CREATED) {
                    // A child of the last provider still in CREATED has no content; delink it and
                    // retry with the same provider
                    logWarn(LogMessages.LIVE_NTFN_MISSING_CONTENT, liveNotification.getId());
                    liveNotification.setState(LiveNotificationState.DELINKED);
                    protocolProvider = liveNotification.getDeliveryProvider();
                }
            }

            if (!childrenCreated.isEmpty()) {
                return childrenCreated;
            }
        }

        // Only when no existing provider is reused does the provider service get asked for a new
        // one.
        if (protocolProvider == null) {
            protocolProvider = determineProtocolProvider(notificationEvent.getContext());
        }

        if (protocolProvider != null) {
            LiveNotification ln = createCommonLiveNotification(notificationEvent, protocolProvider);
            if (ln != null) {
                childrenCreated.add(ln);
            }
        } else if (getLastProviderAttempted() == null) {
            NotificationAuditEvent failedAuditEvent = NotificationAuditEvent
                    .createEvent(this, personId, deviceId,
                            TelviRoAuditEventType.USER_SERVICE_PROVIDER_EMPTY_OR_DISABLE,
                            getUserServiceProvider().getName(), isInitiationOrConclusion());
            getAuditService().saveOrUpdateAuditEvent(failedAuditEvent);
        } else {
            // Providers were tried before and none remain; this audit carries a token message
            // built from owner id, device id and provider name.
            NotificationAuditEvent failedAuditEvent = NotificationAuditEvent.createEvent(this,
                    TelviRoAuditEventType.USER_SERVICE_PROVIDER_EXHAUSTED, getUserServiceProvider().getName(),
                    isInitiationOrConclusion());
            Device d = getDevice();
            USPMessage tokenMsg = new USPMessage(d.getOwnerId(), d.getId(), getUserServiceProvider().getName());
            failedAuditEvent.setTokenMessage(tokenMsg.getTokenMessage());
            getAuditService().saveOrUpdateAuditEvent(failedAuditEvent);
        }

        if (childrenCreated.isEmpty()) {
            logInfo(LogMessages.DELIVERY_FAILURE);
        }
        logInfo(LogMessages.PUBLISH_COMPLETE);
        return childrenCreated;
    }

    /**
     * Creates, saves and returns one live notification for the given provider, or null when there
     * is no device. May mark the new child DUPLICATE rather than leaving it deliverable.
     */
    private LiveNotification createCommonLiveNotification(NotificationEvent notificationEvent,
            ProtocolServiceProvider protocolProvider) {
        logDebug(LogMessages.PROVIDER_INFO, protocolProvider.getDescription());

        // The duplicate check runs only on the first attempt; it must be computed before the next
        // line records this provider as attempted.
        boolean checkDuplicate = (getLastProviderAttempted() == null);
        // Recorded before the device check, so even when this method returns null the provider
        // counts as attempted for the next search.
        setLastProviderAttempted(protocolProvider);

        NotificationEventContext context = notificationEvent.getContext();
        Node node = context.getNodeComponentContext().getNodeComponentModel().getNode();
        NotificationFactory notificationFactory = context.getNotificationFactory();
        SourceNotification sn = getSourceNotification();
        NotificationLockManager lm = sn.getLockManager();
        LiveNotification ln;

        Long personId = getDevice() != null && getDevice().getOwnerId() > 0 ? getDevice().getOwnerId() : null;

        // No device to deliver to
        long deviceId = getDeviceId();
        if (deviceId == -1) {
            return null;
        }

        GlobalPIN globalPin = getGlobalPIN();

        DevicePhoneNumberProcessor deviceNumberService = new DevicePhoneNumberProcessor(context.getDeviceService(),
                context.getLocaleService());

        // For text phones, the PIN is recomputed as a phone number using the provider's settings
        // for a leading plus and prepended digits, starting from the current PIN text.
        if (getDevice() instanceof TextPhoneDevice) {
            String genericPin = deviceNumberService.calculatePhoneNumber(protocolProvider.getDestPrependPlus(),
                    protocolProvider.getDestPrependDigits(), (TextPhoneDevice) getDevice(), globalPin.toString());
            globalPin.setPin(genericPin);
        }

        // LOCK **********
        ReentrantLock theLock = lm.getLock(sn.getId(), deviceId);
        // lock is called inside try; the finally block therefore assumes the lock was taken once
        // lock is reached.
        try {
            theLock.lock();

            // The child is built with the source notification's priority, the device's type and
            // sequence, this cluster id and the current node.
            ln = notificationFactory.createLiveNotification(this, globalPin, getDevice().getType(), protocolProvider,
                    sn.getPriority(), false, getDevice().getSequence(), getClusterId(), node);
            ln.setDeviceId(getDevice().getId());

            // Text pagers report their own two-way capability; every other device type is marked
            // two-way capable.
            if (getDevice().getType() == DeviceType.TEXT_PAGER) {
                TextPagerDevice tdevice = context.getDeviceService().castToTextPagerDevice(getDevice());
                ln.setDevice2WayCapability(tdevice.isTwoWay());
            } else {
                ln.setDevice2WayCapability(true);
            }

            // The child is saved before the duplicate check, so the check runs with it already
            // stored.
            context.getNotificationService().saveOrUpdateLiveNotification(ln);

            boolean isAllowDuplicated = isAllowDuplicated();
            // The source notification's setting replaces this notification's own when its override
            // flag is set. Example: own value false, override flag true with allowDuplicated true
            // gives true, so no check runs.
            if (sn.isAllowDuplicateOverride()) {
                isAllowDuplicated = sn.isAllowDuplicated();
            }

            // Escalated notifications are never checked for duplicates.
            if (checkDuplicate && !isEscalated() && !isAllowDuplicated) {
                // Pending changes are flushed through the notification service so the duplicate
                // query runs after the newly saved child has been written.
                context.getNotificationService().flush();
                if (context.getNotificationService().isDuplicate(this, getSourceNotification())) {
                    // A duplicate still yields a returned child, but in DUPLICATE state, and an
                    // audit event is written.
                    ln.setState(LiveNotificationState.DUPLICATE);
                    getAuditService().saveOrUpdateAuditEvent(
                            NotificationAuditEvent.createEvent(this, personId, deviceId,
                                    TelviRoAuditEventType.DEVICE_DUPLICATE_NOTIFICATION, isInitiationOrConclusion()));
                }
            }
        } finally {
            theLock.unlock();
            // UNLOCK ********
        }
        return ln;
    }

    @Override
    public boolean isActiveState() {
        // Reads the field directly, so a null state counts as active; every suspended or inactive
        // variant counts as not active.
        return (state != DeviceNotificationState.SUSPENDED && state != DeviceNotificationState.CREATED_SUSPEND
                && state != DeviceNotificationState.CREATED_INACTIVE
                && state != DeviceNotificationState.CREATED_INACTIVE_SUSPEND
                && state != DeviceNotificationState.INACTIVE && state != DeviceNotificationState.INACTIVE_SUSPEND);
    }

    @Override
    public boolean isCompleted() {
        // Only DELINKED counts as completed; unlike isTerminated, a null state returns false
        // instead of throwing.
        return (state == DeviceNotificationState.DELINKED);
    }

    @Override
    public boolean isPublishOnActivate() {
        return publishOnActivate;
    }

    @Override
    public void setPublishOnActivate(boolean publishOnActivate) {
        this.publishOnActivate = publishOnActivate;
    }

    @Override
    public Date getStartOfNextShift() {
        return startOfNextShift;
    }

    @Override
    public void setStartOfNextShift(Date startOfNextShift) {
        this.startOfNextShift = startOfNextShift;
    }

    @Override
    public long getClusterId() {
        return clusterId;
    }

    @Override
    public void setClusterId(long clusterId) {
        this.clusterId = clusterId;
    }

    @Override
    public boolean isRequeued() {
        return requeued;
    }

    @Override
    public void setRequeued(boolean requeued) {
        this.requeued = requeued;
    }

    @Override
    public String getDeviceAddressOverride() {
        return deviceAddressOverride;
    }

    @Override
    public void setDeviceAddressOverride(String deviceAddressOverride) {
        this.deviceAddressOverride = deviceAddressOverride;
    }

    @Override
    public UserServiceProvider getUserServiceProviderOverride() {
        return userServiceProviderOverride;
    }

    @Override
    public void setUserServiceProviderOverride(UserServiceProvider userServiceProviderOverride) {
        this.userServiceProviderOverride = userServiceProviderOverride;
    }

    private boolean isDeviceOverridden() {
        // Both parts are required; a provider override without an address, or the reverse, is
        // ignored everywhere.
        return getUserServiceProviderOverride() != null && getDeviceAddressOverride() != null;
    }

    private DeviceType getDeviceType() {
        if (isDeviceOverridden()) {
            return getUserServiceProviderOverride().getDeviceType();
        }
        // Without an override, the device's own type, provider and PIN are used by this and the
        // next two helpers.
        return getDevice().getType();
    }

    private UserServiceProvider getUserServiceProvider() {
        if (isDeviceOverridden()) {
            return getUserServiceProviderOverride();
        }
        return getDevice().getProvider();
    }

    private GlobalPIN getGlobalPIN() {
        if (isDeviceOverridden()) {
            // An override uses the override address as both the address and the PIN of a fresh
            // GlobalPIN.
            GlobalPIN globalPIN = new GlobalPIN();
            globalPIN.setAddress(getDeviceAddressOverride());
            globalPIN.setPin(getDeviceAddressOverride());
            return globalPIN;
        }
        return getDevice().getGlobalPIN();
    }

    private void populateOverrides(NotificationEventContext notificationEventContext) {
        // Recipient contexts are keyed by device id and hold the key of a script object; only a
        // DeviceScriptObject supplies overrides.
        if (getEvent().getRecipientContexts().containsKey(getDevice().getId())) {
            String objectKey = (String) getEvent().getRecipientContexts().get(getDevice().getId());
            ScriptObject scriptObject = notificationEventContext.getScriptManualService().getScriptObject(objectKey);
            if (scriptObject != null && scriptObject instanceof DeviceScriptObject) {
                DeviceScriptObject deviceScriptObject = (DeviceScriptObject) scriptObject;
                com.mitebex.apex.model.engines.providers.UserServiceProvider deviceProviderOverride = deviceScriptObject
                        .getDeviceProviderOverride();
                String deviceAddressOverride = deviceScriptObject.getDeviceAddressOverride();

                // Both values are copied even if null, so a script object without overrides clears
                // any set earlier; when no entry or script object is found, earlier overrides are
                // left in place.
                this.setUserServiceProviderOverride(deviceProviderOverride);
                this.setDeviceAddressOverride(deviceAddressOverride);
            }
        }
    }

    /**
     * Walks the provider list starting after the last provider attempted, skipping providers that
     * do not fit, until one has a running device engine or the list runs out. Returns null when
     * exhausted, after writing an exhausted audit event.
     */
    private ProtocolServiceProvider determineProtocolProvider(NotificationEventContext notificationEventContext) {
        ProtocolServiceProvider previousTry = getLastProviderAttempted();
        while (true) {
            // The next provider is asked for with the current user service provider, so an
            // override changes which list is walked.
            ProtocolServiceProvider nextProvider = notificationEventContext.getProtocolProviderService()
                    .nextProtocolProvider(getUserServiceProvider(), previousTry, getDevice());

            Long personId = getDevice() != null && getDevice().getOwnerId() > 0 ? getDevice().getOwnerId() : null;
            Long deviceId = getDevice() != null && getDevice().getId() > 0 ? getDevice().getId() : null;

            if (nextProvider == null) {
                NotificationAuditEvent failedAuditEvent = NotificationAuditEvent.createEvent(this, personId, deviceId,
                        TelviRoAuditEventType.DEVICE_NOTIFICATION_PROVIDER_EXHAUSTED,
                        getUserServiceProvider().getName(), isInitiationOrConclusion());
                USPMessage tokenMsg = new USPMessage(personId, deviceId, getUserServiceProvider().getName());
                failedAuditEvent.setTokenMessage(tokenMsg.getTokenMessage());
                getAuditService().saveOrUpdateAuditEvent(failedAuditEvent);
                return null;
            }

            // If the service hands back the same provider as the previous try, it is skipped by
            // moving past it.
            if (previousTry != null && nextProvider.getId() == previousTry.getId()) {
                previousTry = nextProvider;
                continue;
            }

            ComponentType ctype = getComponentType(nextProvider.getProtocolCategory());
            logInfo(LogMessages.PROTOCOL_SERVICE_PROVIDER, nextProvider.getName(), ctype);

            /*
            * Conference events require a conferencing provider, so non
            * conferencing providers are skipped; all other notifications go
            * through non conferencing providers only. VOXEO is used only for
            * application and recording messages outside of conferences.
            */
            if ((getDeviceType() == DeviceType.VOICE)) {
                if (isConferenceEvent() && !nextProvider.isConferenceApplicable()) {
                    logInfo(LogMessages.HTTP_CONF_NOT_MATCH, nextProvider.getName(),
                            nextProvider.getProtocolCategory());
                    previousTry = nextProvider;
                    continue;
                } else if (!isConferenceEvent() && nextProvider.isConferenceApplicable()) {
                    logInfo(LogMessages.HTTP_NO_CONF_NOT_MATCH, nextProvider.getName(),
                            nextProvider.getProtocolCategory());
                    previousTry = nextProvider;
                    continue;
                } else if ((isConferenceEvent() || !getEvent().isApplicationMessage()
                        && !getEvent().isRebRecordingMessage()) && nextProvider.getProtocolCategory() == MessageProtocol.VOXEO) {
                    previousTry = nextProvider;
                    continue;
                }
            }

            // A protocol that maps to no device engine ends the search by returning the previous
            // try, which may be null or a provider already skipped in this loop.
            if (ctype == ComponentType.NOTIFICATION_RESOLUTION_ENGINE) {
                return previousTry;
            }

            // A provider is accepted only when at least one component of its engine type is
            // running somewhere in the system.
            if (notificationEventContext.getNodeComponentService().getSystemRunningComponentCount(ctype) > 0) {
                logInfo(LogMessages.VALID_PROTOCOL_SERVICE_PROVIDER_FOUND, ctype);
                return nextProvider;
            }

            // A provider with no running engine is audited and skipped, and the search continues
            // from it.
            NotificationAuditEvent failedAuditEvent = NotificationAuditEvent.createEvent(this, personId, deviceId,
                    TelviRoAuditEventType.PROTOCOL_PROVIDER_WITHOUT_DEVICE_ENGINE, nextProvider.getName(),
                    isInitiationOrConclusion());
            getAuditService().saveOrUpdateAuditEvent(failedAuditEvent);
            previousTry = nextProvider;
        }
    }

    @Override
    public Recipient getIntendedRecipient() {
        // Returns the stored recipient as is; unlike getDevice, it does not unwrap a Hibernate
        // proxy.
        return getRecipient();
    }

    private ComponentType getComponentType(MessageProtocol protocol) {
        // Protocols not listed below fall back to the resolution-engine type, which
        // determineProtocolProvider treats as the end of the search. Several protocols share one
        // engine type, such as the HTTP client engine.
        ComponentType result = ComponentType.NOTIFICATION_RESOLUTION_ENGINE;

        if (protocol == MessageProtocol.BES) {
            result = ComponentType.BES_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.DTMF) {
            result = ComponentType.DTMF_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.GEN) {
            result = ComponentType.GENERIC_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.GSM) {
            result = ComponentType.GSM_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.JABBER) {
            result = ComponentType.JABBER_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.MAPI) {
            result = ComponentType.MAPI_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.NOTES) {
            result = ComponentType.NOTES_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.PSTN) {
            result = ComponentType.PHONE_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.PUCP) {
            result = ComponentType.PUCP_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.SIP) {
            result = ComponentType.SIP_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.SMPP) {
            result = ComponentType.SMPP_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.SMTP) {
            result = ComponentType.SMTP_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.SNPP) {
            result = ComponentType.SNPP_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.SUCP) {
            result = ComponentType.SUCP_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.TAP) {
            result = ComponentType.TAP_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.TAPL) {
            result = ComponentType.TAPL_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.VDEVICE) {
            result = ComponentType.VDEVICE_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.WCTP) {
            result = ComponentType.WCTP_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.HTTPC) {
            result = ComponentType.HTTP_CLIENT_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.HTTPXMSMS) {
            result = ComponentType.HTTP_CLIENT_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.HTTPCONFERENCE) {
            result = ComponentType.HTTP_VOICE_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.HTTPXMCONFERENCE) {
            result = ComponentType.HTTP_VOICE_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.APPLEPUSH) {
            result = ComponentType.APPLE_PUSH_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.VOXEO) {
            result = ComponentType.HTTP_CLIENT_DEVICE_ENGINE;
        }

        return result;
    }

    @Override
    public boolean isTerminated() {
        // Goes through getState, so a null state throws here, while isCompleted returns false for
        // it.
        return getState() == DeviceNotificationState.DELINKED;
    }

    @Override
    public void terminate() {
        // Sets the final state directly; unlike process, no state handler runs and no event is
        // built.
        setState(DeviceNotificationState.DELINKED);
    }

    /**
     * Returns false when there is no source notification; otherwise the source event's
     * conference-bridge flag decides. The assert runs only when assertions are enabled.
     */
    private boolean isConferenceEvent() {
        Event sourceEvent = null;
        Notification sourceNotification = getSourceNotification();
        if (sourceNotification != null) {
            sourceEvent = sourceNotification.getEvent();
            assert sourceEvent != null;
        } else {
            return false;
        }
        return sourceEvent.isConferenceBridge();
    }
}
