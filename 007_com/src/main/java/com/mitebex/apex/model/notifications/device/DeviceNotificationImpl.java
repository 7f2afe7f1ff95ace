/*
 * Tracks delivery of one notification to one device recipient and turns it into one or more live
 * delivery attempts. Incoming events go through process, which hands each status to the current
 * DeviceNotificationState object, passing this notification so the state can act on it. Publishing
 * first loads any per-device overrides from the event's script context, then reuses pending
 * children or picks a protocol provider and builds voice, virtual or paging content for a new live
 * notification. The lastProviderAttempted field links these steps: it drives provider fallback,
 * child reuse and whether the duplicate check runs. Every child is treated as a LiveNotification.
 */
package com.mitebex.apex.model.notifications.device;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.GlobalPIN;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.broker.process.scriptObjects.DeviceScriptObject;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.VirtualDevice;
import com.mitebex.apex.model.devices.VirtualType;
import com.mitebex.apex.model.engines.providers.ProtocolServiceProvider;
import com.mitebex.apex.model.engines.providers.UserServiceProvider;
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
import com.mitebex.apex.model.notifications.person.PersonNotification;
import com.mitebex.apex.model.notifications.source.NotificationLockManager;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.hibernate.proxy.HibernateProxy;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable("deviceNotification")
public class DeviceNotificationImpl extends RecipientNotificationImpl implements DeviceNotification {

    // Stored strings, decoded once at class load
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    /**
     * Set only by populateOverrides, and only counts when deviceAddressOverride is also non-null,
     * see isDeviceOverridden.
     */
    private UserServiceProvider userServiceProviderOverride;

    /**
     * Used as both address and PIN in getGlobalPIN, and for virtual devices parsed as a
     * VirtualType name.
     */
    private String deviceAddressOverride;

    /**
     * Null until the first provider is chosen; each create method sets it before building content,
     * publish matches children against it, and determineProtocolProvider asks for the provider
     * after it.
     */
    private ProtocolServiceProvider lastProviderAttempted;

    /**
     * Left null only if set so explicitly; getState then throws, while isActiveState and
     * isCompleted read the field directly and do not.
     */
    private DeviceNotificationState state;

    private boolean publishOnActivate = false;

    private Date startOfNextShift;

    /**
     * Handed to the notification factory for every live notification this object creates.
     */
    private long clusterId;

    private boolean requeued;

    /**
     * New instances start in CREATED, under the DEVICE category, active and not requeued.
     */
    public DeviceNotificationImpl() {
        setState(DeviceNotificationState.CREATED);
        setCategory(NotificationCategory.DEVICE);
        setActive(true);
        setRequeued(false);
    }

    /**
     * A missing device gives a null name rather than an exception.
     */
    public String getRecipientName() {
        if (getDevice() == null) {
            return null;
        } else {
            return getDevice().getDisplayName();
        }
    }

    public SourceNotification getSourceNotification() {
        return super.getSourceNotification();
    }

    /**
     * Null when there are no children or the newest child has no attempt date.
     */
    public Date getLastAttemptedDate() {
        Date lastAttemptedDate = null;
        LiveNotification lastAttemptedLiveNotification = getLastAttemptedLiveNotification();
        if (lastAttemptedLiveNotification != null) {
            lastAttemptedDate = lastAttemptedLiveNotification.getLastAttemptedDate();
        }
        return lastAttemptedDate;
    }

    /**
     * A new SimpleDateFormat is built per call because that class is not thread-safe; a pattern it
     * cannot parse throws IllegalArgumentException, and no attempt date gives null.
     */
    public String getLastAttemptedDate(String format) {
        String strAttemptedDate = null;
        Date dateLastAttempted = getLastAttemptedDate();

        if (dateLastAttempted != null) {
            SimpleDateFormat df = new SimpleDateFormat(format);
            strAttemptedDate = df.format(dateLastAttempted);
        }
        return strAttemptedDate;
    }

    public String getFormattedLastAttemptedDate() {
        return getLastAttemptedDate(STRINGS[0]);
    }

    /**
     * Null when the notification has no children yet.
     */
    @Override
    public String getLastAttemptedState() {
        String lastState = null;
        LiveNotification liveNotification = getLastAttemptedLiveNotification();
        if (liveNotification != null) {
            lastState = liveNotification.getState().getFormattedName();
        }
        return lastState;
    }

    /**
     * The first child is taken unconditionally, a dated child replaces an undated holder, and a
     * later date replaces an earlier one. With children A undated, B at 10:00 and C at 09:00, the
     * result is B whatever the order. Ties keep the child seen first, and if no child has a date
     * the result depends on the set's iteration order.
     */
    private LiveNotification getLastAttemptedLiveNotification() {
        LiveNotification lastAttemptedLiveNotification = null;

        for (Notification notification : getChildren()) {
            LiveNotification liveNotification = (LiveNotification) notification;
            Date attemptedDate = liveNotification.getLastAttemptedDate();
            if (lastAttemptedLiveNotification == null || (attemptedDate != null
                    && (lastAttemptedLiveNotification.getLastAttemptedDate() == null
                    || attemptedDate.after(lastAttemptedLiveNotification.getLastAttemptedDate())))) {
                lastAttemptedLiveNotification = liveNotification;
            }
        }

        return lastAttemptedLiveNotification;
    }

    /**
     * Replaces a lazy Hibernate proxy with its loaded implementation and stores that back as the
     * recipient, so later calls and the cast work on the real Device object.
     */
    public Device getDevice() {
        if (getRecipient() instanceof HibernateProxy) {
            setRecipient((Device) ((HibernateProxy) getRecipient()).getHibernateLazyInitializer().getImplementation());
        }

        return (Device) getRecipient();
    }

    /**
     * The -1 sentinel is what createCommonLiveNotifications checks to skip creation for a missing
     * device.
     */
    public long getDeviceId() {
        if (getDevice() == null) {
            return -1;
        }
        return getDevice().getId();
    }

    public ProtocolServiceProvider getLastProviderAttempted() {
        return lastProviderAttempted;
    }

    public void setLastProviderAttempted(ProtocolServiceProvider lastProviderAttempted) {
        this.lastProviderAttempted = lastProviderAttempted;
    }

    public void setState(DeviceNotificationState state) {
        this.state = state;
    }

    /**
     * Fails loudly instead of returning null so no caller dispatches on a missing state.
     */
    public DeviceNotificationState getState() {
        if (state == null) {
            throw new TelviRoUninitializedException(logString(LogMessages.UNINI_STATE));
        }
        return state;
    }

    @Override
    public String getStatus() {
        return getState().getFormattedName();
    }

    /**
     * Prefers the newest child's view: its error message when it failed, otherwise its state name;
     * with no children it falls back to this notification's own status.
     */
    @Override
    public String getLiveStatus() {
        LiveNotification lastNotification = getLastAttemptedLiveNotification();

        if (lastNotification == null) {
            return getStatus();
        } else {
            if (lastNotification.getState() == LiveNotificationState.FAILURE) {
                return lastNotification.getErrorMessage();
            } else {
                return lastNotification.getState().getFormattedName();
            }
        }
    }

    /**
     * Each child counts one if it has an attempt date, plus its retry count. A dated child with 2
     * retries and an undated child with 1 retry give 3 + 1 = 4.
     */
    @Override
    public int getAttemptedTries() {
        int count = 0;

        for (Notification notification : getChildren()) {
            LiveNotification liveNotification = (LiveNotification) notification;
            if (liveNotification.getLastAttemptedDate() != null) {
                count++;
            }
            count += liveNotification.getRetryAttempts();
        }

        return count;
    }

    /**
     * Synchronized per instance so two events for the same device notification cannot run state
     * handlers at the same time.
     */
    public synchronized void process(NotificationEvent event) {
        // A deleted recipient only gets a DELINKED event, unless it is already delinked
        if (getDevice().getIsDeleted()) {
            // Once DELINKED, events for a deleted device are dropped without reaching any handler.
            if (getState() == DeviceNotificationState.DELINKED) {
                return;
            } else {
                logWarn(LogMessages.RECIPIENT_DELETED_EVENT_IGNORED, getId(), event.getStatus());
                // The replacement event keeps the original context and targets this notification,
                // so the switch below routes it to processDelinked.
                NotificationEvent deviceDeleteEvent = new NotificationEventImpl();
                deviceDeleteEvent.setContext(event.getContext());
                deviceDeleteEvent.setOriginNotificationID(getId());
                deviceDeleteEvent.setTargetNotification(this);
                deviceDeleteEvent.setStatus(NotificationEventStatus.DELINKED);
                // The company name comes from the organization of the parent event's domain.
                deviceDeleteEvent.setCompanyName(getEvent().getDomain().getOrganization().getName());
                event = deviceDeleteEvent;
            }
        } else {
            logDebug(LogMessages.PROCESS_EVENT, getId(), getState(), event.getStatus());
        }

        // Each status goes to the matching handler on the current state object.
        switch (event.getStatus()) {
            case PUBLISH:
                getState().processPublish(this, event);
                // Attempts are counted only for PUBLISH and only after the handler returns.
                increaseAttemptsMade();
                break;

            case PROVIDER_DELIVERED:
                getState().processProviderDelivered(this, event);
                break;

            case DEVICE_DELIVERED:
                getState().processDeviceDelivered(this, event);
                break;

            case DEVICE_READ:
                getState().processDeviceRead(this, event);
                break;

            case RECEIVED_RESPONSE:
                getState().processReceivedResponse(this, event);
                break;

            case DELIVERY_FAILURE:
                getState().processDeliveryFailure(this, event);
                break;

            case DEVICE_ATTEMPT_FAILURE:
                getState().processDeviceAttemptFailure(this, event);
                break;

            case CHECK_COVERAGE:
                getState().processCheckCoverage(this, event);
                break;

            case DELINKED:
                getState().processDelinked(this, event);
                break;

            case REQUEUE:
                getState().processRequeue(this, event);
                break;

            case DELIVERED:
                getState().processDelivered(this, event);
                break;

            case SUSPEND:
                getState().processSuspend(this, event);
                break;

            case RESUME:
                getState().processResume(this, event);
                break;

            // Statuses without their own case go to processDefault.
            default:
                getState().processDefault(this, event);
        }
        logDebug(LogMessages.PROCESS_EVENT_COMPLETE);
    }

    public Set<Notification> publish(NotificationEvent event) {
        logInfo(LogMessages.PUBLISH);
        Set<Notification> children = new HashSet<Notification>();

        // Must run first: isDeviceOverridden, getDeviceType, getUserServiceProvider and
        // getGlobalPIN all read the values it sets.
        populateOverrides(event.getContext());

        if (isDeviceOverridden()) {
            // The audit description joins the override address with the override provider's name.
            String auditEventDescription = getDeviceAddressOverride() + "" + getUserServiceProviderOverride().getName();
            NotificationAuditEvent overrideDeviceEvent =
                    NotificationAuditEvent.createEvent(
                            getEventId(),
                            getId(),
                            TelviRoAuditEventType.DEVICE_OVERRIDE_NOTIFICATION,
                            auditEventDescription);
            getAuditService().saveOrUpdateAuditEvent(overrideDeviceEvent);
        }

        // Children still in CREATED for the provider last tried are returned as-is, so a repeated
        // publish does not create a second attempt for the same provider.
        Set<? extends Notification> liveNotifications = getChildren();
        if (!liveNotifications.isEmpty()) {
            for (Notification aliveNotification : liveNotifications) {
                LiveNotification liveNotification = (LiveNotification) aliveNotification;
                // Providers are compared by reference, so only the same instance matches.
                if (liveNotification.getDeliveryProvider() == getLastProviderAttempted()
                        && liveNotification.getState() == LiveNotificationState.CREATED) {
                    children.add(liveNotification);
                }
            }

            if (!children.isEmpty()) {
                return children;
            }
        }

        // Returns null only when the provider service offers nothing after the last provider
        // tried.
        ProtocolServiceProvider nextProvider = determineProtocolProvider(event.getContext());
        if (nextProvider != null) {
            DeviceType deviceType = getDeviceType();
            // Device type comes from the override provider when overridden; every type other than
            // VOICE and VIRTUAL uses the paging path.
            if (deviceType == DeviceType.VOICE) {
                children = createVoiceLiveNotifications(nextProvider, event);
            } else if (deviceType == DeviceType.VIRTUAL) {
                children = createVirtualLiveNotifications(nextProvider, event);
            } else {
                children = createPagingLiveNotifications(nextProvider, event);
            }
        } else {
            // No last provider means nothing was available at all, while a set one means the list
            // ran out after earlier attempts; each case gets its own audit type.
            if (getLastProviderAttempted() == null) {
                // There was NO PROVIDER for the device at publish time.
                NotificationAuditEvent emptyOrDisabledEvent =
                        NotificationAuditEvent.createEvent(
                                getEventId(),
                                getId(),
                                TelviRoAuditEventType.USER_SERVICE_PROVIDER_EMPTY_OR_DISABLE,
                                getUserServiceProvider().getName());
                getAuditService().saveOrUpdateAuditEvent(emptyOrDisabledEvent);
            } else {
                NotificationAuditEvent exhaustedEvent =
                        NotificationAuditEvent.createEvent(
                                getEventId(),
                                getId(),
                                TelviRoAuditEventType.USER_SERVICE_PROVIDER_EXHAUSTED,
                                getUserServiceProvider().getName());
                getAuditService().saveOrUpdateAuditEvent(exhaustedEvent);
            }
        }

        // An empty result is logged as a delivery failure but still returned to the caller.
        if (children.isEmpty()) {
            logInfo(LogMessages.DELIVERY_FAILURE);
        }
        logInfo(LogMessages.PUBLISH_COMPLETE);
        return children;
    }

    /**
     * The provider is recorded before content is built, so it advances even when content is null
     * and the set comes back empty. Only the first provider attempt, when no provider was tried
     * before, passes true for the duplicate check.
     */
    private Set<Notification> createPagingLiveNotifications(
            ProtocolServiceProvider nextProvider,
            NotificationEvent event) {

        Set<Notification> children = new HashSet<Notification>();
        logDebug(LogMessages.PROVIDER_INFO, nextProvider.getDescription());
        ProtocolServiceProvider lastDeliveryProvider = getLastProviderAttempted();
        setLastProviderAttempted(nextProvider);

        NotificationCommodity liveContent = createDeviceContent(event, getDevice());

        if (liveContent != null) {
            if (lastDeliveryProvider == null) {
                children = createCommonLiveNotifications(event, liveContent, nextProvider, true);
            } else {
                children = createCommonLiveNotifications(event, liveContent, nextProvider, false);
            }
        }

        return children;
    }

    /**
     * Adds person id, device id and script package version id to the content, then follows the
     * same first-provider rule as the paging path.
     */
    private Set<Notification> createVoiceLiveNotifications(
            ProtocolServiceProvider nextProvider,
            NotificationEvent event) {

        Set<Notification> children = new HashSet<Notification>();
        logDebug(LogMessages.PROVIDER_INFO, nextProvider.getDescription());
        ProtocolServiceProvider lastDeliveryProvider = getLastProviderAttempted();
        setLastProviderAttempted(nextProvider);
        // The script package version is read from the source notification's event.
        long scriptPackageVersionId = getSourceNotification().getEvent().getScriptPackageVersion().getId();

        // The parent is cast through the notification service so the person id can be added to the
        // voice content.
        PersonNotification personNotification = event.getContext().getNotificationService().castToPersonNotification(getParent());

        NotificationCommodity voiceContent = createDeviceContent(event, getDevice());

        if (voiceContent != null) {
            voiceContent.addData(STRINGS[5], personNotification.getPerson().getId());
            voiceContent.addData(STRINGS[4], getDevice().getId());
            voiceContent.addData(STRINGS[3], scriptPackageVersionId);

            if (lastDeliveryProvider == null) {
                children = createCommonLiveNotifications(event, voiceContent, nextProvider, true);
            } else {
                children = createCommonLiveNotifications(event, voiceContent, nextProvider, false);
            }
        }

        return children;
    }

    /**
     * With an override, the address names the virtual type and the device supplies the target
     * name; otherwise both come from the device cast to VirtualDevice.
     */
    private Set<Notification> createVirtualLiveNotifications(
            ProtocolServiceProvider nextProvider,
            NotificationEvent event) {

        Set<Notification> children = new HashSet<Notification>();
        logDebug(LogMessages.PROVIDER_INFO, nextProvider.getDescription());
        ProtocolServiceProvider lastDeliveryProvider = getLastProviderAttempted();
        setLastProviderAttempted(nextProvider);

        NotificationCommodity virtualContent = createDeviceContent(event, getDevice());

        if (virtualContent != null) {

            if (isDeviceOverridden()) {

                VirtualType virtualType = VirtualType.EMAIL;
                try {
                    // The address is upper-cased before the enum lookup, so "email" and "EMAIL"
                    // both match.
                    virtualType = VirtualType.valueOf(getDeviceAddressOverride().toUpperCase());
                } catch (IllegalArgumentException ex) {
                    // Unknown override type; EMAIL is kept
                }
                virtualContent.addData(STRINGS[1], virtualType.toString());
                virtualContent.addData(STRINGS[2], getDevice().getNotificationTargetName());

            } else {
                VirtualDevice virtualDevice = event.getContext().getDeviceService().castToVirtualDevice(getDevice());
                virtualContent.addData(STRINGS[1], virtualDevice.getVirtualType().toString());
                virtualContent.addData(STRINGS[2], virtualDevice.getNotificationTargetName());
            }

            if (lastDeliveryProvider == null) {
                children = createCommonLiveNotifications(event, virtualContent, nextProvider, true);
            } else {
                children = createCommonLiveNotifications(event, virtualContent, nextProvider, false);
            }
        }

        return children;
    }

    /**
     * The lock is keyed by source notification id and device id, so creation and the duplicate
     * check for one device under one source notification run one at a time. The -1 device id
     * returns an empty set before any lock is taken.
     */
    private Set<Notification> createCommonLiveNotifications(
            NotificationEvent event,
            NotificationCommodity liveContent,
            ProtocolServiceProvider nextProvider,
            boolean checkForDuplicate) {

        Set<Notification> children = new HashSet<Notification>();

        NotificationFactory notificationFactory = event.getContext().getNotificationFactory();
        SourceNotification sn = getSourceNotification();

        NotificationLockManager manager = sn.getLockManager();
        long deviceNotificationDeviceId = getDeviceId();

        if (deviceNotificationDeviceId == -1) {
            return children;
        }

        ReentrantLock rl = manager.getLock(sn.getId(), deviceNotificationDeviceId);

        try {
            rl.lock();
            LiveNotification liveNotification =
                    notificationFactory.createLiveNotification(
                            this,
                            getGlobalPIN(),
                            getDevice().getType(),
                            nextProvider,
                            sn.getPriority(),
                            false,
                            getDevice().getSequence(),
                            liveContent,
                            getClusterId());
            liveNotification.setDeviceId(getDevice().getId());
            // Saving and flushing write the new live notification out before isDuplicate is asked,
            // all while the lock is held.
            event.getContext().getNotificationService().saveOrUpdateLiveNotification(liveNotification);
            event.getContext().getNotificationService().flush();

            boolean isDuplicate =
                    event.getContext().getNotificationService().isDuplicate(this, getSourceNotification());

            // Text pagers report their own two-way ability; every other device type is treated as
            // two-way.
            if (getDevice().getType() == DeviceType.TEXT_PAGER) {
                liveNotification.setDevice2WayCapability(
                        event.getContext().getDeviceService().castToTextPagerDevice(getDevice()).isTwoWay());
            } else {
                liveNotification.setDevice2WayCapability(true);
            }

            // The source notification's setting wins when it declares an override. If this object
            // disallows duplicates but the source overrides with allowed, duplicates are allowed.
            boolean allowDuplicates = isAllowDuplicated();

            if (sn.isAllowDuplicateOverride()) {
                allowDuplicates = sn.isAllowDuplicated();
            }

            // Only a first-provider attempt that is a duplicate, not escalated and not allowed is
            // marked DUPLICATE; it is still added to the returned children.
            if (checkForDuplicate && isDuplicate && !isEscalated() && !allowDuplicates) {
                liveNotification.setState(LiveNotificationState.DUPLICATE);
                NotificationAuditEvent duplicateEvent = NotificationAuditEvent.createEvent(
                        getEventId(),
                        getId(),
                        TelviRoAuditEventType.DEVICE_DUPLICATE_NOTIFICATION);
                getAuditService().saveOrUpdateAuditEvent(duplicateEvent);
            }
            children.add(liveNotification);
        } finally {
            rl.unlock();
        }

        return children;
    }

    /**
     * A presentation script generates content per device; otherwise type-specific content is
     * cloned, else generic content. Cloning means the later addData calls change a copy, not the
     * source notification's stored object. Null content makes the callers return an empty set.
     */
    private NotificationCommodity createDeviceContent(NotificationEvent event, Device device) {
        NotificationCommodity content = null;
        SourceNotification sn = getSourceNotification();
        if (sn.getPresentationScript() != null) {
            content = generateDeviceContent(event.getContext(), device, device.getType());
        } else if (sn.getDeviceContent().containsKey(device.getType())) {
            content = sn.getDeviceContent().get(device.getType()).clone();
        } else {
            content = sn.getGenericContent().clone();
        }

        return content;
    }

    /**
     * Any state other than the six suspended or inactive ones counts as active, including a null
     * state.
     */
    public boolean isActiveState() {
        return state != DeviceNotificationState.SUSPENDED
                && state != DeviceNotificationState.CREATED_SUSPEND
                && state != DeviceNotificationState.CREATED_INACTIVE
                && state != DeviceNotificationState.CREATED_INACTIVE_SUSPEND
                && state != DeviceNotificationState.INACTIVE
                && state != DeviceNotificationState.INACTIVE_SUSPEND;
    }

    /**
     * Only DELINKED counts as completed.
     */
    public boolean isCompleted() {
        return state == DeviceNotificationState.DELINKED;
    }

    public boolean isPublishOnActivate() {
        return publishOnActivate;
    }

    public void setPublishOnActivate(boolean publishOnActivate) {
        this.publishOnActivate = publishOnActivate;
    }

    public Date getStartOfNextShift() {
        return startOfNextShift;
    }

    public void setStartOfNextShift(Date startOfNextShift) {
        this.startOfNextShift = startOfNextShift;
    }

    public long getClusterId() {
        return clusterId;
    }

    public void setClusterId(long clusterId) {
        this.clusterId = clusterId;
    }

    public boolean isRequeued() {
        return requeued;
    }

    public void setRequeued(boolean requeued) {
        this.requeued = requeued;
    }

    public String getDeviceAddressOverride() {
        return deviceAddressOverride;
    }

    public void setDeviceAddressOverride(String deviceAddressOverride) {
        this.deviceAddressOverride = deviceAddressOverride;
    }

    public UserServiceProvider getUserServiceProviderOverride() {
        return userServiceProviderOverride;
    }

    public void setUserServiceProviderOverride(UserServiceProvider userServiceProviderOverride) {
        this.userServiceProviderOverride = userServiceProviderOverride;
    }

    /**
     * A provider override without an address, or an address without a provider, is ignored.
     */
    private boolean isDeviceOverridden() {
        boolean overridden = false;
        if (getUserServiceProviderOverride() != null && getDeviceAddressOverride() != null) {
            overridden = true;
        }
        return overridden;
    }

    private DeviceType getDeviceType() {
        if (isDeviceOverridden()) {
            return getUserServiceProviderOverride().getDeviceType();
        } else {
            return getDevice().getType();
        }
    }

    private UserServiceProvider getUserServiceProvider() {
        if (isDeviceOverridden()) {
            return getUserServiceProviderOverride();
        } else {
            return getDevice().getProvider();
        }
    }

    /**
     * For an override a new GlobalPIN uses the address override as both address and PIN.
     */
    private GlobalPIN getGlobalPIN() {
        if (isDeviceOverridden()) {
            GlobalPIN globalPin = new GlobalPIN();
            globalPin.setAddress(getDeviceAddressOverride());
            globalPin.setPin(getDeviceAddressOverride());
            return globalPin;
        } else {
            return getDevice().getGlobalPIN();
        }
    }

    /**
     * The device id looks up a script context id in the parent event; only a DeviceScriptObject
     * supplies overrides, and either value may be null, which turns overriding off. Without a
     * matching context the fields keep whatever they held before.
     */
    private void populateOverrides(NotificationEventContext context) {
        if (getEvent().getRecipientContexts().containsKey(getDevice().getId())) {
            String contextID = getEvent().getRecipientContexts().get(getDevice().getId());
            ScriptObject scriptObject = context.getScriptManualService().getScriptObject(contextID);
            if (scriptObject != null && scriptObject instanceof DeviceScriptObject) {
                DeviceScriptObject deviceScriptObject = (DeviceScriptObject) scriptObject;
                UserServiceProvider userServiceProviderOverride = deviceScriptObject.getDeviceProviderOverride();
                String deviceAddress = deviceScriptObject.getDeviceAddressOverride();

                setUserServiceProviderOverride(userServiceProviderOverride);
                setDeviceAddressOverride(deviceAddress);
            }
        }
    }

    /**
     * Steps through the providers after the last one tried, auditing and skipping each one whose
     * device engine type has no running component. It stops at the first provider with a running
     * engine, or at one whose protocol maps to the resolution engine. If the list runs out, it
     * returns the first provider offered. With P1 and P2 both lacking engines and then null, P1 is
     * returned after two audit events. The local cursor moves, but the field is only updated later
     * by the create methods.
     */
    private ProtocolServiceProvider determineProtocolProvider(
            NotificationEventContext context) {

        ProtocolServiceProvider nextProvider = null;
        ProtocolServiceProvider quickProvider = null;
        ProtocolServiceProvider lastProvider = getLastProviderAttempted();

        do {
            nextProvider =
                    context.getProtocolProviderService().nextProtocolProvider(
                            getUserServiceProvider(),
                            lastProvider,
                            getDevice());

            if (nextProvider == null) {
                break;
            }

            if (quickProvider == null) {
                quickProvider = nextProvider;
            }

            ComponentType ct = getComponentType(nextProvider.getProtocolCategory());

            // No protocol resolution services exists yet
            if (ct == ComponentType.NOTIFICATION_RESOLUTION_ENGINE) {
                break;
            }
            boolean deviceEngineExists = context.getNodeComponentService().
                    getSystemRunningComponentCount(new ComponentType[] { ct }) > 0;

            if (!deviceEngineExists) {
                // No device engine exists to service the device/provider; try the next provider.
                NotificationAuditEvent providerComponentNotFound
                        = NotificationAuditEvent.createEvent(
                                        getEventId(),
                                        getId(),
                                        TelviRoAuditEventType.PROTOCOL_PROVIDER_WITHOUT_DEVICE_ENGINE,
                                        nextProvider.getName());
                getAuditService().saveOrUpdateAuditEvent(providerComponentNotFound);
                lastProvider = nextProvider;
            } else {
                break;
            }

        } while (true);

        if (nextProvider == null) {
            nextProvider = quickProvider;
        }

        return nextProvider;
    }

    public Recipient getIntendedRecipient() {
        return getRecipient();
    }

    /**
     * Protocols not listed fall back to NOTIFICATION_RESOLUTION_ENGINE, which ends the provider
     * search in determineProtocolProvider.
     */
    private ComponentType getComponentType(MessageProtocol protocol) {

        ComponentType ct = ComponentType.NOTIFICATION_RESOLUTION_ENGINE;

        if (protocol == MessageProtocol.BES) {
            ct = ComponentType.BES_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.DTMF) {
            ct = ComponentType.DTMF_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.GEN) {
            ct = ComponentType.GENERIC_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.GSM) {
            ct = ComponentType.GSM_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.JABBER) {
            ct = ComponentType.JABBER_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.MAPI) {
            ct = ComponentType.MAPI_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.NOTES) {
            ct = ComponentType.NOTES_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.PSTN) {
            ct = ComponentType.PHONE_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.PUCP) {
            ct = ComponentType.PUCP_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.SIP) {
            ct = ComponentType.SIP_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.SMPP) {
            ct = ComponentType.SMPP_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.SMTP) {
            ct = ComponentType.SMTP_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.SNPP) {
            ct = ComponentType.SNPP_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.SUCP) {
            ct = ComponentType.SUCP_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.TAP) {
            ct = ComponentType.TAP_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.TAPL) {
            ct = ComponentType.TAPL_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.VDEVICE) {
            ct = ComponentType.VDEVICE_DEVICE_ENGINE;
        } else if (protocol == MessageProtocol.WCTP) {
            ct = ComponentType.WCTP_DEVICE_ENGINE;
        }

        return ct;
    }

    /**
     * Same test as isCompleted, but through getState, so a null state throws here.
     */
    public boolean isTerminated() {
        return getState() == DeviceNotificationState.DELINKED;
    }

    /**
     * Moves straight to DELINKED without going through any state handler.
     */
    public void terminate() {
        this.setState(DeviceNotificationState.DELINKED);
    }

    // Reverses the XOR scrambling of the stored strings
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // A one-character input has its only character XORed once before the loop applies its own
        // key.
        if (chars.length == 1) {
            chars[0] ^= 0x53;
        }
        // The key for each character is chosen by its position modulo 5, repeating every five
        // characters.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 62;
                    break;
                case 1:
                    key = 113;
                    break;
                case 2:
                    key = 118;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 83;
                    break;
            }
            chars[i] ^= key;
        }
        // Interning makes each decoded value share the JVM's single pooled instance for equal
        // strings.
        return new String(chars).intern();
    }
}
