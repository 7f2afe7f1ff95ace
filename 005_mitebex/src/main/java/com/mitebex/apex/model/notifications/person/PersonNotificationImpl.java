/*
 * Represents one person's part of a notification and turns it into device notifications for that
 * person's devices. Incoming events go through process, which hands each one to the current
 * PersonNotificationState object. publish picks the person's devices, either a single chosen
 * device or all owned devices filtered by priority, notifiability and classification. It builds
 * one device notification per device, checks each device's timeframe and queues coverage-check
 * events. Devices that come after the first delayed device are held back in two parallel lists,
 * escalationDeviceNotifications and escalationDelays, and a queued ESCALATE event later drains
 * them through escalateMemberNotifications.
 */
package com.mitebex.apex.model.notifications.person;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.location.Cluster;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventContext;
import com.mitebex.apex.model.notifications.NotificationEventImpl;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.NotificationFactory;
import com.mitebex.apex.model.notifications.RecipientNotification;
import com.mitebex.apex.model.notifications.RecipientNotificationImpl;
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.apex.model.notifications.device.DeviceNotificationState;
import com.mitebex.apex.model.notifications.device.OrderedDeviceNotification;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.time.DeviceTimeframe;
import com.mitebex.foundation.log.LogProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * Person-level notification whose behaviour is split between its own publish and escalation logic
 * and the state object in the state field. The two escalation lists must always have the same
 * length, with index i of one matching index i of the other.
 */
@Configurable("personNotification")
public class PersonNotificationImpl extends RecipientNotificationImpl implements PersonNotification {
    // the current state
    private PersonNotificationState state;
    /**
     * Fallback value only; isUseEmergencyDevice returns it only when the source notification does
     * not set its own emergency-device override.
     */
    private boolean useEmergencyDevice = false;
    /**
     * When non-null, publish targets only this device, and only if the person still owns it. That
     * device is also created with its timeframe ignored.
     */
    private Device deviceOnlyDevice = null;
    /**
     * Device notifications held back by a delay, in the order processDeviceDelays met them.
     * Entries are removed only together with the delay at the same index.
     */
    private List<DeviceNotification> escalationDeviceNotifications;
    /**
     * Delay in minutes for the device notification at the same index of
     * escalationDeviceNotifications; addEscalatedEvent turns minutes into milliseconds.
     */
    private List<Integer> escalationDelays;
    private Person replacement;
    private boolean publishOnActivate = false;
    private boolean escalateOnActivate = false;
    private boolean replyReceived;

    /**
     * The Default Constructor which initializes default values
     */
    public PersonNotificationImpl() {
        // set default values
        setState(PersonNotificationState.CREATED);
        // Category and active flag are set here, so a new instance is a person notification before
        // any setter runs.
        setCategory(NotificationCategory.PERSON);
        setUseEmergencyDevice(false);
        setActive(true);

        // No reply has been seen yet; the state object or other callers set this flag later.
        setReplyReceived(false);
    }

    @Override
    public String getRecipientName() {
        // Without a person there is no name, so null is returned instead of throwing.
        if (getPerson() == null) {
            return null;
        }

        return getPerson().getFullName();
    }

    @Override
    public SourceNotification getSourceNotification() {
        return super.getSourceNotification();
    }

    @Override
    public Person getPerson() {
        // A lazily loaded recipient may be a Hibernate proxy of the declared recipient type that
        // cannot be cast to Person. Unwrapping it and storing the real object back makes the cast
        // below work and skips the proxy on later calls.
        if (getRecipient() instanceof HibernateProxy) {
            LazyInitializer initializer =
                    ((HibernateProxy) getRecipient()).getHibernateLazyInitializer();

            Person person = (Person) initializer.getImplementation();
            setRecipient(person);
        }

        return (Person) getRecipient();
    }

    @Override
    public long getPersonId() {
        // Returns 0 as the id when no person is attached.
        if (getPerson() == null) {
            return 0;
        }

        return getPerson().getId();
    }

    @Override
    public void setState(PersonNotificationState state) {
        this.state = state;
    }

    public PersonNotificationState getState() {
        if (state == null) {
            // The constructor sets CREATED, so this only fires if the state was later set to null
            // or was never loaded.
            throw new TelviRoUninitializedException(logString(LogMessages.UNINI_STATE));
        }

        return state;
    }

    @Override
    public String getStatus() {
        // The display status is the formatted name of the current state object.
        return getState().getFormattedName();
    }

    /**
     * Synchronized so that events for the same person notification are handled one at a time. A
     * deleted person turns any incoming event into a DELINKED event with the same context and
     * company, unless the notification is already DELINKED, in which case the event is dropped.
     * Otherwise the event's status decides which handler on the current state object runs.
     */
    @Override
    public synchronized void process(NotificationEvent event) {

        // check to make sure we aren't processing an deleted object here
        if (getPerson().getIsDeleted()) {
            // if we are already delinked there is nothing left to do
            if (getState() == PersonNotificationState.DELINKED) {
                return;
            }

            logWarn(LogMessages.RECIPIENT_DELETED_EVENT_IGNORED,
                    new Object[]{getId(), event.getStatus()});

            // The replacement event targets this notification and keeps the original context and
            // company name, so the DELINKED handler below sees it as a normal event.
            NotificationEvent delinkEvent;
            delinkEvent = new NotificationEventImpl();
            delinkEvent.setContext(event.getContext());
            delinkEvent.setOriginNotificationID(getId());
            delinkEvent.setTargetNotification(this);
            delinkEvent.setStatus(NotificationEventStatus.DELINKED);
            delinkEvent.setCompanyName(event.getCompanyName());
            event = delinkEvent;
        } else {
            logDebug(LogMessages.PROCESS_EVENT,
                    new Object[]{
                            getRecipient().getTargetName(),
                            getId(),
                            getState(),
                            event.getStatus()
                    }
            );
        }

        // call the process method on the state
        switch (event.getStatus()) {
            case DELIVERY_FAILURE:
                getState().processDeliveryFailure(this, event);
                break;
            case SUCCESSFUL_DELIVERY:
                getState().processSuccessfulDelivery(this, event);
                break;
            case RECEIVED_RESPONSE:
                getState().processReceivedResponse(this, event);
                break;
            case DELINKED:
                getState().processDelinked(this, event);
                break;
            // After the state has handled PUBLISH, the attempt counter is raised no matter what
            // the handler did.
            case PUBLISH:
                getState().processPublish(this, event);
                increaseAttemptsMade();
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
            case ESCALATE:
                getState().processEscalate(this, event);
                break;
            case PHONE_DELIVERY:
                getState().processPhoneDelivery(this, event);
                break;
            case REQUEUE:
                getState().processRequeue(this, event);
                break;
            // Any status not listed above, such as CHECK_COVERAGE, goes to the state's default
            // handler.
            default:
                getState().processDefault(this, event);
        }
        logDebug(LogMessages.PROCESS_EVENT_COMPLETE);
    }

    /**
     * Builds the person's device notifications in a fixed order: device content first, then device
     * selection, then one notification per device with its timeframe checks, then delay
     * processing. Emergency devices are added last, only when nothing is active. The result is an
     * unordered set; the ordering is used only while delays are worked out.
     */
    @Override
    public Set<Notification> publish(NotificationEvent event) {
        List<Device> notifyDevices;
        Set<OrderedDeviceNotification> orderedDeviceNotifications;

        // record the time this notification was first scheduled
        setFirstScheduled(new Date());

        // Will hold an ordered set of notifications
        orderedDeviceNotifications = new TreeSet<OrderedDeviceNotification>();

        // extract all the device content ( from source notification )               
        populateDeviceContent(event.getContext());

        // Starts empty, so a device-only device that the person no longer owns leads to no device
        // notifications at all.
        notifyDevices = new ArrayList<Device>();
        if (getDeviceOnlyDevice() == null) {
            // Filter available devices.
            notifyDevices = processPersonDevices(event);
        } else {
            // we have a filter
            Device onlyDevice = processDeviceOnlyDevices();
            if (onlyDevice != null) {
                notifyDevices.add(onlyDevice);
            }
        }

        // Replaces the empty TreeSet made above. Timeframe checks and CHECK_COVERAGE events are
        // created inside this call, one device at a time.
        orderedDeviceNotifications = createDeviceNotifications(notifyDevices, event.getContext());

        // Process the delays...
        processDeviceDelays(orderedDeviceNotifications, event.getContext());

        {

            int activeNotifications = 0;

            // count the notifications that are active now
            for (OrderedDeviceNotification notification : orderedDeviceNotifications) {
                // Each notification is tested against the current time. If none is active (for
                // example every device is outside its timeframe) and emergency devices are
                // allowed, the person's emergency devices are switched on.
                if (notification.isActive(new Date())) {
                    activeNotifications++;
                }
            }

            if (activeNotifications == 0 && isUseEmergencyDevice()) {
                // This call may add new entries to orderedDeviceNotifications, so it has to run
                // before the set is copied below.
                createAndSetEmergencyNotifications(orderedDeviceNotifications, event.getContext());
                logInfo(LogMessages.USE_DEFAULT_DEVICES, new Object[]{getRecipient().getNotificationTargetName()});
                // use default devices
                NotificationAuditEvent auditEvent;
                auditEvent = NotificationAuditEvent.createEvent(getEventId(),
                        getId(), TelviRoAuditEventType.PERSON_USE_DEFAULT_DEVICES);
                getAuditService().saveOrUpdateAuditEvent(auditEvent);
            }

            // put all DeviceNotifications into a new Set
            Set<DeviceNotification> notifications = new HashSet<DeviceNotification>();
            for (OrderedDeviceNotification orderedDeviceNotification : orderedDeviceNotifications) {
                notifications.add(orderedDeviceNotification.getDeviceNotification());
            }

            // return the device notifications
            return notifications;
        }
    }

    /**
     * Runs two filtering stages and writes an audit event after each one. Devices are first kept
     * by priority and notifiability, then by classification filter. Returns an empty list when
     * either stage leaves nothing.
     */
    private List<Device> processPersonDevices(NotificationEvent event) {
        List<Device> notifyDevices;
        List<Device> availableDevices;
        List<Device> ownedDevices;
        Person aPerson;
        NotificationAuditEvent auditEvent;

        aPerson = getPerson();
        notifyDevices = new ArrayList<Device>();

        // Get the list of devices off the recipient.
        ownedDevices = aPerson.getOrderedOwnedDevices();

        // Remove devices that cannot be used due to priority
        // conditions...
        availableDevices = calculateAvailableDevices(ownedDevices);

        // Stops early so the filter stage and its audit are skipped when no device passed the
        // first stage.
        if (availableDevices.size() == 0) {
            // no devices for this person. Go to the next.
            auditEvent = NotificationAuditEvent.createEvent(
                    getEventId(),
                    getId(),
                    TelviRoAuditEventType.PERSON_NO_NOTIFIABLE_DEVICES
            );
            this.getAuditService().saveOrUpdateAuditEvent(auditEvent);
            logWarn(LogMessages.NO_NOTIFIABLE_DEVICES_FOR_PERSON, new Object[]{getPerson().getNotificationTargetName()});
            return notifyDevices;
        } else {
            // The audit records how many devices passed the priority and notifiability checks, for
            // example "3".
            auditEvent = NotificationAuditEvent.createEvent(
                    getEventId(),
                    getId(),
                    TelviRoAuditEventType.PERSON_HAS_NOTIFIABLE_DEVICES,
                    String.valueOf(availableDevices.size())
            );
            this.getAuditService().saveOrUpdateAuditEvent(auditEvent);
        }

        notifyDevices = calculateFilteredDevices(availableDevices);

        // An empty filtered list can only happen when the filter set is non-empty, because an
        // empty filter set keeps every available device. So the audit message below is always
        // filled.
        if (notifyDevices.size() == 0) {
            // no devices for this person. Go to the next.
            auditEvent = NotificationAuditEvent.createEvent(
                    getEventId(),
                    getId(),
                    TelviRoAuditEventType.PERSON_NO_DEVICES_AFTER_FILTERING
            );
            auditEvent.setRecipientId(getPerson().getId());
            StringBuilder sb = new StringBuilder();
            // Joins the filter names with commas, for example {"SMS","Email"} becomes "SMS,Email"
            // in the set's iteration order. The message is reset on every pass, and the last pass
            // leaves the full list.
            for (Iterator devNames = getDeviceClassificationFilters().iterator(); devNames.hasNext(); ) {
                sb.append((String) devNames.next());
                if (devNames.hasNext()) {
                    sb.append(",");
                }
                auditEvent.setAuditMessage(sb.toString());
            }
            this.getAuditService().saveOrUpdateAuditEvent(auditEvent);

            logWarn(LogMessages.NO_FILTERED_DEVICES, new Object[]{getPerson().getNotificationTargetName(), getDeviceClassificationFilters()});
        }
        return notifyDevices;
    }

    /**
     * Returns the chosen device only if it is in the person's owned-device set, which Set.contains
     * checks through Device equality. This path skips the priority, notifiability and
     * classification checks.
     */
    private Device processDeviceOnlyDevices() {

        Device retDevice;
        Set<Device> ownedDevices;

        retDevice = null;
        ownedDevices = getPerson().getOwnedDevices();
        if (ownedDevices.contains(getDeviceOnlyDevice())) {
            retDevice = getDeviceOnlyDevice();
        }
        return retDevice;
    }

    /**
     *
     * @param ownedDevices  The owned devices from the person
     * @return  The list of available devices
     */
    private List<Device> calculateAvailableDevices(List<Device> ownedDevices) {

        List<Device> availableDevices;
        SourceNotification sn = getSourceNotification();
        NotificationAuditEvent auditEvent;

        availableDevices = new ArrayList<Device>();

        for (Device d : ownedDevices) {
            if (d == null) {
                continue;
            }
            // process the priority
            if (sn.canProcessWithCurrentPriority(d.getPriorityThreshhold())) {

                if (d.isNotifiable()) {
                    // only consider active recipients

                    availableDevices.add(d);
                } else {
                    // audit that the device is not notifiable
                    auditEvent = NotificationAuditEvent.createEvent(
                            getEventId(),
                            getId(),
                            TelviRoAuditEventType.INACTIVE_RECIPIENT
                    );
                    auditEvent.setRecipientId(d.getId());
                    this.getAuditService().saveOrUpdateAuditEvent(auditEvent);
                    logWarn(LogMessages.INACTIVE_RECIPIENT, new Object[]{d.getNotificationTargetName()});
                }
            } else {
                // we cannot process this due to priority
                auditEvent = NotificationAuditEvent.createEvent(
                        getEventId(),
                        getId(),
                        TelviRoAuditEventType.INACTIVE_PRIORITY_TOO_LOW
                );
                auditEvent.setRecipientId(d.getId());
                this.getAuditService().saveOrUpdateAuditEvent(auditEvent);
                logWarn(LogMessages.INACTIVE_PRIORITY_TOO_LOW, new Object[]{d.getNotificationTargetName()});
            }
        }
        return availableDevices;
    }


    /**
     * Matches the device's name exactly against the source notification's filter set. An empty set
     * means no filtering, so every available device is kept in its original order.
     */
    private List<Device> calculateFilteredDevices(List<Device> availableDevices) {

        Set<String> deviceFilters;
        List<Device> filteredDevices;

        filteredDevices = new ArrayList<Device>();

        // DEVICE FILTER
        deviceFilters = getDeviceClassificationFilters();
        if (!deviceFilters.isEmpty()) {
            for (Device device : availableDevices) {
                if (deviceFilters.contains(device.getName())) {
                    filteredDevices.add(device);
                } else {
                    logDebug(LogMessages.DEVICE_FILTERED, new Object[]{device.getNotificationTargetName()});
                }
            }
        } else {
            filteredDevices.addAll(availableDevices);
        }
        return filteredDevices;
    }


    /**
     * This method fills the deviceContent map with the script to be used by the device service to
     * convert into the proper device content. Only the BROWSER and VOICE devices are handled here.
     *
     * @param context
     */
    @Override
    public void populateDeviceContent(NotificationEventContext context) {
        Map<Integer, NotificationCommodity> content;
        SourceNotification source;

        //extracts all the device content ( from source notification )
        content = getDeviceContent();
        source = getSourceNotification();

        // pulling voice script
        if (source.retrievePresentationScript(DeviceType.VOICE) != null) {
            NotificationCommodity voiceContent = generateDeviceContent(context, getRecipient(), DeviceType.VOICE);
            if(voiceContent != null){
                content.put(DeviceType.VOICE, voiceContent);
            }
        }

        // pulling web  script
        if (source.retrievePresentationScript(DeviceType.BROWSER) != null) {
            NotificationCommodity webContent = generateDeviceContent(context, getRecipient(), DeviceType.BROWSER);
            if(webContent != null){
                content.put(DeviceType.BROWSER, webContent);
            }
        }
    }

    /**
     * Create an ordered set of DeviceNotifications based on the list of devices passed in and the event passed in.
     *
     * @param notifyDevices
     * @param context
     */
    private Set<OrderedDeviceNotification> createDeviceNotifications(List<Device> notifyDevices, NotificationEventContext context) {
        Set<OrderedDeviceNotification> notifications;
        OrderedDeviceNotification notification;
        Device deviceOD;

        notifications = new TreeSet<OrderedDeviceNotification>();

        for (Device device : notifyDevices) {
                deviceOD = getDeviceOnlyDevice();
                notification = createDeviceNotification(device,
                        context,
                        (isUseDeviceTimeframeOverride() || (deviceOD != null && deviceOD.getId() == device.getId())));
                notifications.add(notification);
        }
        return notifications;
    }

    /**
     * Iterate through the OrderedDeviceNotifications and 1) audit for each
     * whether it will be notified now, later or with a delay. 2) Create
     * escalation data structures if any notification has a delay.
     *
     * @param orderedDeviceNotifications
     * @param context
     */
    private void processDeviceDelays(Set<OrderedDeviceNotification> orderedDeviceNotifications, NotificationEventContext context) {
        boolean escalateDevices;
        int escalationDelay;
        int totalDelay;


        escalateDevices = false;
        escalationDelay = 0;
        totalDelay = 0;

        for (OrderedDeviceNotification orderedDeviceNotification : orderedDeviceNotifications) {


            // audit event for delays
            if (orderedDeviceNotification.getDeviceNotification().getState() == DeviceNotificationState.CREATED_INACTIVE
                    && orderedDeviceNotification.getTime() != null) {

                getAuditService().saveOrUpdateAuditEvent(NotificationAuditEvent.createEvent(
                                getEventId(),
                                orderedDeviceNotification.getDeviceNotification().getId(),
                                TelviRoAuditEventType.DEVICE_WILL_BE_NOTIFIED_LATER,
                                String.valueOf(
                                        orderedDeviceNotification.getTime().getTime()
                                )
                        )
                );
            } else if (orderedDeviceNotification.getDelay() != 0 && !getSourceNotification().isIgnoreDeviceDelays()) {

                getAuditService().saveOrUpdateAuditEvent(NotificationAuditEvent.createEvent(
                                getEventId(),
                                orderedDeviceNotification.getDeviceNotification().getId(),
                                TelviRoAuditEventType.DEVICE_WILL_BE_NOTIFIED_WITH_DELAY,
                                String.valueOf(
                                        orderedDeviceNotification.getDelay()
                                )
                        )
                );
            } else {
                // print
                getAuditService().saveOrUpdateAuditEvent(
                        NotificationAuditEvent.createEvent(
                                getEventId(),
                                orderedDeviceNotification.getDeviceNotification().getId(),
                                TelviRoAuditEventType.DEVICE_WILL_BE_NOTIFIED
                        )
                );
            }

            // The first delayed notification itself is not held; only the ones after it are. Each
            // held one gets, as its escalation level, the sum of the delays before it.
            if (escalateDevices) {
                orderedDeviceNotification.getDeviceNotification().setEscalationLevel(totalDelay);
                getEscalationDeviceNotifications().add(
                        orderedDeviceNotification.getDeviceNotification()
                );
                getEscalationDelays().add(orderedDeviceNotification.getDelay());
            }

            // once we hit Device lvl with no delay we treat as immediate delivery...
            totalDelay += orderedDeviceNotification.getDelay();

            // if we ran into a delay, need to reset Person to allow for later publish...
            if (!escalateDevices && orderedDeviceNotification.getDelay() > 0) {
                escalateDevices = true;
                escalationDelay = orderedDeviceNotification.getDelay();
            }
        }

        // If we still have Devices requiring notification, create the escalated event
        if (!getEscalationDeviceNotifications().isEmpty()) {

            // When the source ignores device delays, the held entries are dropped from both lists
            // together. They are not queued, and one audit records that delays were ignored.
            if (getSourceNotification().isIgnoreDeviceDelays()) {
                // Kill off the unnecessary events
                getEscalationDeviceNotifications().clear();
                getEscalationDelays().clear();

                // audit that the device delays are ignored
                NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(getEventId(),
                        getId(), TelviRoAuditEventType.PERSON_NOTIFICATION_IGNORE_DEVICE_DELAYS);
                auditEvent.setRecipientId(getRecipient().getId());
                getAuditService().saveOrUpdateAuditEvent(auditEvent);
            }
            else {
                addEscalatedEvent(escalationDelay,context);
            }
        }
    }

    /**
     * Switches on each emergency device the person owns, in owned-device order. A device that
     * already has a notification is forced to CREATED, taken out of both escalation lists at the
     * same index, and has its stored events deleted, such as a queued CHECK_COVERAGE. A device
     * with no notification gets a new one that ignores timeframes and is added to the caller's
     * set.
     */
    private void createAndSetEmergencyNotifications(Set<OrderedDeviceNotification> orderedDeviceNotifications, NotificationEventContext context) {
        Person aPerson;
        List<Device> devices;
        List<Device> emergencyDevices;

        aPerson = getPerson();
        devices = aPerson.getOrderedOwnedDevices();
        emergencyDevices = new ArrayList<Device>();

        for (Device device : devices) {
            if (device.isEmergencyDevice()) {
                emergencyDevices.add(device);
            }
        }

        for (Device emergencyDevice : emergencyDevices) {

            DeviceNotification deviceNotification;
            deviceNotification = getNotificationForDevice(orderedDeviceNotifications, emergencyDevice);

            if (deviceNotification != null) {
                deviceNotification.setState(DeviceNotificationState.CREATED);

                // remove(int) is used on both lists with the same index, which keeps them aligned.
                // On the List of Integer, passing an int removes by position, not by value.
                int index = getEscalationDeviceNotifications().indexOf(deviceNotification);
                if (index != -1) {
                    getEscalationDeviceNotifications().remove(index);
                    getEscalationDelays().remove(index);
                }

                List<Long> eventNotificationIds =
                        context.getNotificationService().getAllNotificationsEvents(deviceNotification.getId());

                for (Long eventNotificationId : eventNotificationIds) {
                    NotificationEvent notificationEvent;

                    notificationEvent = context.getNotificationService().getNotificationEvent(eventNotificationId);
                    context.getNotificationService().deleteNotificationEvent(notificationEvent);
                }
            } else {
                OrderedDeviceNotification orderedDeviceNotification;

                orderedDeviceNotification = createDeviceNotification(emergencyDevice, context, true);
                orderedDeviceNotifications.add(orderedDeviceNotification);
            }
        }
    }

    /**
     * Matches on the id of the device notification's recipient and returns the first match in set
     * order, or null.
     */
    private DeviceNotification getNotificationForDevice(Set<OrderedDeviceNotification> orderedDeviceNotifications, Device device) {
        DeviceNotification deviceNotification = null;
        for (OrderedDeviceNotification orderedDeviceNotification : orderedDeviceNotifications) {
            deviceNotification = orderedDeviceNotification.getDeviceNotification();

            if (deviceNotification.getRecipient().getId() == device.getId()) {
                return deviceNotification;
            }
        }

        return null;
    }

    /**
     * Builds one device notification and its ordered wrapper, copying the device's sequence and
     * delay onto it. With ignoreTimeframes or no timeframe it returns at once. An active timeframe
     * queues a coverage check for when coverage ends. An inactive timeframe marks the notification
     * CREATED_INACTIVE and queues a check for when coverage returns, but only if that time is
     * before the source notification's end date.
     */
    private OrderedDeviceNotification createDeviceNotification(Device device,
                                                               NotificationEventContext context,
                                                               boolean ignoreTimeframes) {

        Date checkTime;
        NotificationFactory notificationFactory;
        long clusterId;
        OrderedDeviceNotification orderedDeviceNotification;
        DeviceNotification deviceNotification;
        DeviceTimeframe timeframe;
        Date endOfPeriod;
        Date endOfTimeframe;
        Date startOfTimeframe;
        Date inCoverageDate;
        NotificationEvent sEvent;
        NotificationAuditEvent auditEvent;

        checkTime = new Date();
        notificationFactory = context.getNotificationFactory();
        clusterId = 0;
        // The cluster id stays 0 unless the person has a current site with a primary cluster that
        // resolves to a cluster.
        if (getPerson().getCurrentSite() != null
                && getPerson().getCurrentSite().getPrimaryCluster() != null) {
            Cluster cluster = getPerson().getCurrentSite().getPrimaryCluster().getCluster();
            if (cluster != null) {
                clusterId = cluster.getId();
            }
        }

        orderedDeviceNotification = new OrderedDeviceNotification();

        // Build this from the device up...
        deviceNotification =
                notificationFactory.createDeviceNotification(
                        device,
                        this,
                        getSourceNotification(),
                        isEscalated(),
                        isAllowDuplicated(),
                        clusterId);

        orderedDeviceNotification.setDeviceNotification(deviceNotification);
        orderedDeviceNotification.setSequence(device.getSequence());
        orderedDeviceNotification.setDelay(device.getDelay());

        // The device notification is created regardless; when timeframes are
        // ignored no coverage checks are scheduled.
        if (ignoreTimeframes) {

            // declare notification as device TF override
            logInfo(LogMessages.DEVICE_TIMEFRAME_OVERRIDE, new Object[]{device.getNotificationTargetName()});
            NotificationAuditEvent auditEventITF;

            auditEventITF = NotificationAuditEvent.createEvent(getEventId(), deviceNotification.getId(), TelviRoAuditEventType.DEVICE_IGNORE_TIMEFRAMES);
            getAuditService().saveOrUpdateAuditEvent(auditEventITF);
            return orderedDeviceNotification;
        }

        // else check timeframe...
        timeframe = device.getDeviceTimeframe();

        // No timeframe means the device is always in coverage, so nothing is scheduled.
        if (timeframe == null) {
            // immediate delivery -- Notification is scheduled.
            // all good just return the orderedDeviceNotification (which will be
            // published)
            return orderedDeviceNotification;
        }

        // check the timeframe to see if we are currently in coverage
        if (timeframe.isActive(checkTime)) {

            // Find out when the recipient is out of coverage
            endOfPeriod = getSourceNotification().getNotificationEndDate();
            endOfTimeframe = timeframe.getOutOfCoverageTime(checkTime, endOfPeriod);
            inCoverageDate = timeframe.getNextActiveTimeframe(new Date());
            // A check is queued only when coverage ends before the notification period ends. If
            // coverage lasts past it, no check is needed.
            if (endOfTimeframe != null && endOfTimeframe.before(endOfPeriod)) {
                sEvent = new NotificationEventImpl();

                sEvent.setOriginNotificationID(getId());
                sEvent.setTargetNotification(deviceNotification);
                sEvent.setContext(context);
                sEvent.setStatus(NotificationEventStatus.CHECK_COVERAGE);
                sEvent.setInCoverageDate(inCoverageDate);
                sEvent.setCompanyName(getEvent().getDomain().getOrganization().getName());
                // The check runs one second after the boundary so it sees the changed coverage.
                // For example, coverage ending at 17:00:00 gives a target of 17:00:01.
                sEvent.setTargetDate(new Date(
                        endOfTimeframe.getTime()
                                + (TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS))));

                context.offer(sEvent);
            }

        } else {

            deviceNotification.setState(DeviceNotificationState.CREATED_INACTIVE);
            auditEvent = NotificationAuditEvent.createEvent(getEventId(), deviceNotification.getId(), TelviRoAuditEventType.DEVICE_NOT_ACTIVE_AT_THIS_TIME);
            getAuditService().saveOrUpdateAuditEvent(auditEvent);

            // find out when we're back in coverage.
            endOfPeriod = getSourceNotification().getNotificationEndDate();
            startOfTimeframe = timeframe.getInCoverageTime(checkTime, endOfPeriod);

            if (startOfTimeframe != null && startOfTimeframe.before(endOfPeriod)) {
                sEvent = new NotificationEventImpl();

                sEvent.setOriginNotificationID(deviceNotification.getId());
                sEvent.setTargetNotification(deviceNotification);
                sEvent.setContext(context);
                sEvent.setStatus(NotificationEventStatus.CHECK_COVERAGE);
                sEvent.setCompanyName(getEvent().getDomain().getOrganization().getName());
                sEvent.setTargetDate(new Date(
                        startOfTimeframe.getTime()
                                + (TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS))));

                context.offer(sEvent);
                // The recorded time marks the notification for the "notified later" audit in
                // processDeviceDelays. If coverage never returns before the end date, the time
                // stays null.
                orderedDeviceNotification.setTime(startOfTimeframe);
            }
        }
        return orderedDeviceNotification;
    }

    /**
     * Delegates to the source notification. calculateFilteredDevices calls isEmpty on the result.
     */
    public Set<String> getDeviceClassificationFilters() {
        return getSourceNotification().getDeviceFilters();
    }

    public boolean isUseDeviceTimeframeOverride() {
        return getSourceNotification().isTimeframeOverride();
    }

    @Override
    public boolean isUseEmergencyDevice() {
        // The source's setting wins only when the source exists and its override flag is set. For
        // example, with the override on and usage off, this returns false even if the local field
        // is true.
        if (getSourceNotification() != null && getSourceNotification().isEmergencyDeviceUsageOverride()) {
            return getSourceNotification().isEmergencyDeviceUsage();
        }

        return useEmergencyDevice;
    }

    @Override
    public void setUseEmergencyDevice(boolean useEmergencyDevice) {
        this.useEmergencyDevice = useEmergencyDevice;
    }

    @Override
    public Device getDeviceOnlyDevice() {
        return deviceOnlyDevice;
    }

    @Override
    public void setDeviceOnlyDevice(Device deviceFilter) {
        this.deviceOnlyDevice = deviceFilter;
    }

    @Override
    public List<Object> registerMyEquates() {
        return super.createEquatesList();
    }

    @Override
    public boolean isReplyReceived() {
        return replyReceived;
    }

    @Override
    public void setReplyReceived(boolean replyReceived) {
        this.replyReceived = replyReceived;
    }

    @Override
    public boolean isActiveState() {
        // Reads the field directly, so a null state counts as active and does not throw, unlike
        // getState.
        return (state != PersonNotificationState.SUSPENDED) && (state != PersonNotificationState.CREATED_SUSPEND);
    }

    @Override
    public boolean isCompleted() {
        // Only DELINKED counts as completed; this reads the field directly, so a null state gives
        // false.
        if (state == PersonNotificationState.DELINKED) {
            return true;
        } else {
            return false;
        }
    }

    public List<Integer> getEscalationDelays() {
        // Created lazily so the lists can be appended to without a separate init step.
        if (escalationDelays == null) {
            // can't use the Arrays.asList() here because it wont allow for remove
            escalationDelays = new ArrayList<Integer>();
        }

        return escalationDelays;
    }

    public void setEscalationDelays(List<Integer> escalationDelays) {
        // A list set here must be the same length as the device-notification list, and mutable,
        // because escalation removes from both by index.
        this.escalationDelays = escalationDelays;
    }

    @Override
    public List<DeviceNotification> getEscalationDeviceNotifications() {
        if (escalationDeviceNotifications == null) {
            escalationDeviceNotifications = new ArrayList<DeviceNotification>();
        }

        return escalationDeviceNotifications;
    }

    public void setEscalationDeviceNotifications(List<DeviceNotification> escalationDeviceNotifications) {
        this.escalationDeviceNotifications = escalationDeviceNotifications;
    }

    @Override
    public boolean isEscalateOnActivate() {
        return escalateOnActivate;
    }

    @Override
    public void setEscalateOnActivate(boolean escalateOnActivate) {
        this.escalateOnActivate = escalateOnActivate;
    }

    @Override
    public boolean isPublishOnActivate() {
        return publishOnActivate;
    }

    @Override
    public void setPublishOnActivate(boolean publishOnActivate) {
        this.publishOnActivate = publishOnActivate;
    }

    /**
     * Publishes held device notifications one at a time. It stops right after publishing one whose
     * own delay is positive. If entries remain, another ESCALATE is queued after that delay.
     * Example: held A (inactive, delay 0, next shift 9:00) and B (inactive, delay 10, next shift
     * 8:00): none is CREATED, so B is published first for its earlier shift; its delay of 10 stops
     * the loop, and A is escalated in 10 minutes.
     */
    @Override
    public void escalateMemberNotifications(NotificationEvent event) {
        boolean shouldEscalate;
        NotificationEvent sEvent;
        DeviceNotification escalatedNotification;
        int index;

        shouldEscalate = false;
        int escalationDelay = 0;

        // Publish escalated device notifications until one with a delay
        // has been published.

        while (getEscalationDeviceNotifications().size() > 0
                && getEscalationDelays().size() > 0
                && !shouldEscalate) {

            escalatedNotification = null;

            // Get the device notification that should be escalated...
            // based on priority. CREATED comes first,
            // then the next device notification with the start of the next active shift that happens first (earliest)
            index = 0;
            // A CREATED notification is taken first, in list order. Removing it and then breaking
            // at once avoids changing the list while the for-each keeps iterating.
            for (DeviceNotification deviceNotification : getEscalationDeviceNotifications()) {

                if (deviceNotification.getState() == DeviceNotificationState.CREATED) {
                    escalatedNotification = getEscalationDeviceNotifications().remove(index);
                    escalationDelay = getEscalationDelays().remove(index).intValue();
                    break;
                }
                index++;
            }

            // if a CREATED was not found get the earliest escalation
            if (escalatedNotification == null) {
                // pick the one whose next shift starts earliest
                index = 0;
                int nextActiveIndex = 0;
                Date nextShift = null;

                // Picks the earliest next-shift start. The strict comparison keeps the earlier
                // index on ties, and the first entry is the default choice.
                for (DeviceNotification deviceNotification : getEscalationDeviceNotifications()) {
                    Date deviceShift = deviceNotification.getStartOfNextShift();
                    //first check
                    if (nextShift == null) {
                        nextShift = deviceNotification.getStartOfNextShift();
                    } else if (nextShift.compareTo(deviceShift) > 0) {
                        // if nextShift is greater than deviceShift
                        // reset nextShift with the current value
                        nextShift = deviceShift;
                        nextActiveIndex = index;
                    }
                    index++;
                }
                escalatedNotification = getEscalationDeviceNotifications().remove(nextActiveIndex);
                escalationDelay = getEscalationDelays().remove(nextActiveIndex).intValue();
            }

            sEvent = new NotificationEventImpl();

            sEvent.setOriginNotificationID(getId());
            sEvent.setTargetNotification(escalatedNotification);
            sEvent.setContext(event.getContext());
            sEvent.setStatus(NotificationEventStatus.PUBLISH);
            // The publish event is for now and is handed straight to the device notification
            // below, not queued.
            sEvent.setTargetDate(new Date(System.currentTimeMillis()));
            sEvent.setCompanyName(getEvent().getDomain().getOrganization().getName());

            escalatedNotification.process(sEvent);


            NotificationAuditEvent auditEvent;
            auditEvent = NotificationAuditEvent.createEvent(
                    getEventId(), escalatedNotification.getId(),
                    TelviRoAuditEventType.PERSON_NOTIFICATION_ESCALATED);
            auditEvent.setRecipientId(getRecipientId());
            getAuditService().saveOrUpdateAuditEvent(auditEvent);

            if (escalationDelay > 0) {
                shouldEscalate = true;
            }
        }

        // The lists are non-empty here only when the loop stopped on a positive delay, so
        // escalationDelay is above 0 at this point.
        if (getEscalationDeviceNotifications().size() > 0
                && getEscalationDelays().size() > 0) {

            addEscalatedEvent(escalationDelay,event.getContext());
        }
    }

    /**
     * Queues an ESCALATE event aimed at this person notification, which comes back through process
     * to the state's escalate handler. Minutes become milliseconds, so 5 gives 300000 ms after the
     * current time.
     */
    private void addEscalatedEvent(int delayInMin, NotificationEventContext context) {

        NotificationEvent sEvent;

        sEvent = new NotificationEventImpl();

        sEvent.setOriginNotificationID(getId());
        sEvent.setTargetNotification(this);
        sEvent.setContext(context);
        sEvent.setStatus(NotificationEventStatus.ESCALATE);
        sEvent.setCompanyName(getEvent().getDomain().getOrganization().getName());
        long eventDelay = delayInMin * 60 * 1000;
        sEvent.setTargetDate(new Date(System.currentTimeMillis() + eventDelay));

        context.offer(sEvent);

    }

    /**
     * Starts from the creation date and keeps the latest last-attempted date among
     * device-notification children. The result is therefore never earlier than the creation date,
     * and other child types are ignored.
     */
    @Override
    public Date getLastAttemptedDate(){
        Date date;
        Iterator<Notification> notifs;

        notifs = getChildren().iterator();
        date = getCreationDate();

        while (notifs.hasNext()) {
            Notification notif = notifs.next();
            if (notif.isDeviceNotification()) {
                DeviceNotification devNotif = (DeviceNotification) notif;
                Date devDate = devNotif.getLastAttemptedDate();
                if (devDate != null && devDate.after(date)) {
                    date = devNotif.getLastAttemptedDate();
                }
            }
        }

        return  date;
    }

    /**
     * Orders person notifications by creation date, oldest first.
     */
    public static Comparator<PersonNotification> getDefaultComparator() {
        // for now just return the default created date comparator
        return new DefaultCreationTimeComparator();
    }


    @Override
    public Recipient getIntendedRecipient() {
        // With a device-only device the device is the intended recipient; otherwise it is the
        // person.
        if (getDeviceOnlyDevice() != null) {
            return getDeviceOnlyDevice();
        } else {
            return getRecipient();
        }
    }

    @Override
    public Collection<RecipientNotification> getWorkerNotifications() {
        // Every child is cast to RecipientNotification, so a child of another type throws
        // ClassCastException. The children are copied into a new set.
        Collection<RecipientNotification> workerNotifications = new HashSet<>();
        for ( Notification notification : getChildren() ) {
            workerNotifications.add((RecipientNotification) notification);
        }
        return workerNotifications;
    }

    @Override
    public Person getReplacement() {
        return replacement;
    }

    @Override
    public void setReplacement(Person replacement) {
        this.replacement = replacement;
    }


    @Override
    public boolean isTerminated() {
        // Uses getState, so a null state throws here, while isCompleted just returns false.
        if (getState() == PersonNotificationState.DELINKED) {
            return true;
        }
        return false;
    }

    @Override
    public void terminate() {
        // Sets DELINKED directly, without building an event or calling the state's delink handler.
        setState(PersonNotificationState.DELINKED);
    }


    /**
     * Comparator that will compare the creation time of 2 notifications.
     */
    public static class DefaultCreationTimeComparator implements Comparator<PersonNotification> {
        /**
         * One shared logger for all comparator instances; it is used only to build the error
         * message.
         */
        static LogProxy proxy = new LogProxy(DefaultCreationTimeComparator.class);

        @Override
        public int compare(PersonNotification o1, PersonNotification o2) {
            // A null argument throws ClassCastException with a logged message rather than a
            // NullPointerException. Creation dates must be non-null for compareTo.
            if (o1 != null && o2 != null) {
                return o1.getCreationDate().compareTo(o2.getCreationDate());
            } else {
                throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMP));
            }
        }
    }
}
// end of the class PersonNotificationImpl
