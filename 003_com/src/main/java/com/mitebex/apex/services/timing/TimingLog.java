/*
 * Records one timing step in the life of an event or of one of its notifications, tagged by a
 * fixed type string such as EVENT_INJECTED or PROTOCOL_PROVIDER_DELIVERED. The static factories
 * choose the type and fill only the fields that step uses. Most go through the six-argument
 * constructor, which stamps the current time; the escalation factory uses the full constructor
 * with a back-dated time. The full constructor rejects a null type or event, and the
 * notification-based factories take the event from the notification.
 */
package com.mitebex.apex.services.timing;

import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.notifications.Notification;

import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Event timing log POJO
 */
public class TimingLog implements Comparable<TimingLog> {

    private Long id;
    private String type;
    private Event event;
    private Date createDate;
    private Node node;
    private Long duration;
    private Notification notification;
    private Notification parent;

    /**
     * This is an event-level step, so node, duration, notification and parent all stay null.
     */
    public static TimingLog newEventInjected(Event event) {
        return new TimingLog("EVENT_INJECTED", event, null, null, null, null);
    }

    public static TimingLog newResolutionStarted(Event event, Node node) {
        return new TimingLog("EVENT_RESOLUTION_STARTED", event, node, null, null, null);
    }

    /**
     * The notification must be non-null, since its event is read before the constructor runs;
     * parent is stored as given and may be null.
     */
    public static TimingLog newNotificationResolved(Node node, Notification notification, Notification parent) {
        return new TimingLog("NOTIFICATION_RESOLVED", notification.getEvent(), node, null, notification, parent);
    }

    /**
     * The delay is stored as the duration, while createDate is still the current time, unlike the
     * escalation factory.
     */
    public static TimingLog newSuspendedDueToTimeframe(Node node, Notification notification, Long timeframeDelay) {
        return new TimingLog("TIMEFRAME_SUSPENDED", notification.getEvent(), node, timeframeDelay, notification, null);
    }

    /**
     * Back-dates createDate by the delay. With a delay of 5000 ms at time T, the log gets
     * createDate T minus 5000 ms and duration 5000. The delay must be non-null, since it is
     * unboxed for the subtraction.
     */
    public static TimingLog newSuspendedDueToEscalation(Node node, Notification notification, Long escalationDelay) {
        Date startTime = new Date(System.currentTimeMillis() - escalationDelay);
        Event event = notification.getEvent();
        return new TimingLog(null, "ESCALATION_SUSPENDED", event, startTime, node, escalationDelay, notification, null);
    }

    public static TimingLog newSuspendedDueToDeviceDelay(Node node, Notification notification, Long deviceDelay) {
        return new TimingLog("DEVICE_DELAY_SUSPENDED", notification.getEvent(), node, deviceDelay, notification, null);
    }

    public static TimingLog newDeviceEngineQueued(Node node, Notification notification, Notification parent) {
        return new TimingLog("DEVICE_ENGINE_QUEUED", notification.getEvent(), node, null, notification, parent);
    }

    public static TimingLog newProtocolProviderBatchStarting(Node node, Notification notification) {
        return new TimingLog("PROTOCOL_PROVIDER_BATCH_STARTING", notification.getEvent(), node, null, notification, null);
    }

    public static TimingLog newProtocolProviderDelivering(Node node, Notification notification) {
        return new TimingLog("PROTOCOL_PROVIDER_DELIVERING", notification.getEvent(), node, null, notification, null);
    }

    public static TimingLog newProtocolProviderDelivered(Node node, Notification notification) {
        return new TimingLog("PROTOCOL_PROVIDER_DELIVERED", notification.getEvent(), node, null, notification, null);
    }

    /**
     * Suspend, resume and close take the event directly, so notification and parent stay null.
     */
    public static TimingLog newEventSuspended(Node node, Event event) {
        return new TimingLog("EVENT_SUSPENDED", event, node, null, null, null);
    }

    public static TimingLog newEventResumed(Node node, Event event) {
        return new TimingLog("EVENT_RESUMED", event, node, null, null, null);
    }

    public static TimingLog newEventClosed(Node node, Event event) {
        return new TimingLog("EVENT_CLOSED", event, node, null, null, null);
    }

    /**
     * Leaves every field null and skips the type and event checks, so the fields must be filled
     * through the setters.
     */
    public TimingLog() {

    }

    /**
     * Both checks run after id is set but before any other field. createDate is stored as given
     * with no default, so a null createDate stays null.
     */
    public TimingLog(Long id, String type, Event event, Date createDate, Node node, Long duration, Notification notification, Notification parent) {
        this.id = id;
        if (type == null) {
            throw new IllegalArgumentException("Type cannot be null");
        }
        if (event == null) {
            throw new IllegalArgumentException("Event cannot be null");
        }
        
        this.type = type;
        this.event = event;
        this.node = node;
        this.duration = duration;
        this.notification = notification;
        this.parent = parent;
        this.createDate = createDate;
    }

    /**
     * Stamps createDate with the current time and leaves id null until setId assigns one.
     */
    public TimingLog(String type, Event event, Node node, Long duration, Notification notification, Notification parent) {
        this(null, type, event, new Date(), node, duration, notification, parent);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Node getNode() {
        return node;
    }

    public void setNode(Node node) {
        this.node = node;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public Notification getNotification() {
        return notification;
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }

    public Notification getParent() {
        return parent;
    }

    public void setParent(Notification parent) {
        this.parent = parent;
    }

    /**
     * Prints only id, type and createDate, not the event, node or notifications.
     */
    public String toString() {
        return new ToStringBuilder(this).append(id).append(type).append(createDate).toString();
    }

    /**
     * Orders by id ascending. Both ids must be non-null or the comparison throws
     * NullPointerException, so logs built without an id need setId first.
     */
    public int compareTo(TimingLog o) {
        return this.id.compareTo(o.id);
    }
}
