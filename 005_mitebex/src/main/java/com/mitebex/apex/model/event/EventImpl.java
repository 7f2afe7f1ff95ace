package com.mitebex.apex.model.event;

import com.mitebex.apex.component.communication.CommodityField;
import com.mitebex.apex.component.communication.EventCommodity;
import com.mitebex.apex.component.communication.messages.DelinkNotificationsMessage;
import com.mitebex.apex.component.communication.messages.DeliverNotificationsMessage;
import com.mitebex.apex.component.node.NodeComponentContext;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.messaging.VoiceMessage;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.services.node.NotificationService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

/**
 * An object that contains information about an event.
 * 
 */
public class EventImpl
        extends AbstractEventImpl
        implements Event {

    /** The name of the event element. */
    private static final String ELEMENT_EVENT = "event";

    /** The name of the domain attribute. */
    private static final String ATTRIBUTE_DOMAIN = "domain";

    /** The name of the externalId attribute. */
    private static final String ATTRIBUTE_EXTERNAL_ID = "eventId";

    /** The name of the creationTime attribute. */
    private static final String ATTRIBUTE_CREATION_TIME = "creationTime";

    /** The sender variable stored in the executable. */
    private static final String VARIABLE_SENDER = "sender";

    /** The agent client ID used as the sender variable that may be in an executable. */
    private static final String VARIABLE_AGENT_CLIENT_ID = "agent_client_id";

    /** The event's incident identifier. */
    private String incidentId;

    /** The Id of the company associate with the event. */
    private long companyId;

    /** The company name associate with the event. */
    private String companyName;

    /** The user who last performed an action on the event. */
    private String lastActionUser;

    /** List of subscriptions after paralleling this event across identical subscriptions. */
    private Set<Subscription> subscriptions;

    /** Notifications that were come up with the event was paralleled. */
    private Set<SourceNotification> sourceNotifications;

    /** Node from which the event originated. */
    private Node node;

    /** Context used for event routing in an enterprise configuration. */
    private Map<Long, String> recipientContexts;

    /** Voice message if one was provided. */
    private VoiceMessage voiceMessage;

    /**
     * Get the ranked predicates for this event that belong to the event type.
     * 
     * @return the list of event predicates for this individual event.
     */
    @Override
    public Collection<Predicate> getRankedPredicates() {
        // As in the inherited version, this returns null, not an empty collection, when no domain
        // is set.
        if (getDomain() == null) {
            return null;
        }

        return getDomain().getRankedPredicates();
    }

    /**
     * Creates an active event stamped with the current date.
     */
    public EventImpl() {
        // A plainly constructed event starts ACTIVE and stamped with the current time.
        // create(Element) then resets the status to CREATE and may replace the date from the
        // message.
        setStatus(EventStatus.ACTIVE);
        setCreationDate(new Date());
    }

    /**
     * Creates an event from an XML Element. An event is formatted so the "eventId" is placed in the original XML as an
     * attribute in the root event element. All children elements of the event are data elements. If the data has at
     * most one sub-element, the trimmed text of the data element is the value. If the data has more than one
     * sub-element, the values of all sub-elements form a list stored under the data element's name.
     * 
     * @param message
     *            The XML message.
     * 
     * @return the created event.
     * 
     * @throws MessageElementException
     *             if the event message is formatted incorrectly.
     */
    public static Event create(Element message)
            throws MessageElementException {
        // Only a root element named exactly "event" (case-sensitive) is accepted. Anything else is
        // rejected before an event is built.
        if (!isEventMessage(message)) {
            throw new MessageElementException(message.toString());
        }

        // The event comes back with status CREATE rather than the constructor's ACTIVE.
        EventImpl event = (EventImpl) create();

        // An "eventId" attribute becomes the incident id. Without it, the event's own numeric id,
        // as it stands at this point, is used in string form.
        String externalIncidentId = message.getAttributeValue(ATTRIBUTE_EXTERNAL_ID);
        if (externalIncidentId != null) {
            event.setIncidentId(externalIncidentId);
        } else {
            event.setIncidentId(String.valueOf(event.getId()));
        }

        // enhanced_message_id is a child element, so populateVariables below also stores it as an
        // ordinary variable.
        populateEnhancedMessageId(event, message);

        event.setDomainName(message.getAttributeValue(ATTRIBUTE_DOMAIN));

        // Without a creationTime attribute, the creation date stays at the construction time.
        String eventCreationTime = message.getAttributeValue(ATTRIBUTE_CREATION_TIME);
        if (eventCreationTime != null) {
            // The no-argument SimpleDateFormat parses with the default locale's short date and
            // time pattern. A value in any other layout falls back to the current time below.
            SimpleDateFormat df = new SimpleDateFormat();
            Date eventCreation = null;
            try {
                eventCreation = df.parse(eventCreationTime);
            } catch (ParseException e) {
                // Logged by the exception logging aspect; fall back to the current time.
                eventCreation = new Date();
            }
            event.setCreationDate(eventCreation);
        }
        // Variables must be populated before the sender lookup, which reads them from the
        // commodity.
        event.populateVariables(message);

        // The "sender" variable wins. "agent_client_id" is tried only when it is missing or empty;
        // getVariable returns "" for a missing key.
        String sender = event.getVariable(VARIABLE_SENDER);

        if (sender == null || sender.length() == 0) {
            sender = event.getVariable(VARIABLE_AGENT_CLIENT_ID);
        }

        // If neither variable has a value, the sender is left as it was.
        if ((sender != null) && (sender.length() > 0)) {
            event.setSender(sender);
        }
        return event;
    }

    /**
     * The Enhanced Message Identifier "enhanced_message_id" is actually an XML child element of the message.
     * 
     * @param event
     *            the event to populate.
     * 
     * @param message
     *            the Annunciator message.
     */
    private static void populateEnhancedMessageId(Event event, Element message) {
        // Only a direct child named exactly "enhanced_message_id" is read. If the element is
        // missing, the id stays null.
        Element enhancedMessageElement = message.getChild("enhanced_message_id");

        if (enhancedMessageElement == null) {
            return;
        }

        // getValue returns the element's full text untrimmed, and Long.parseLong does not trim. So
        // "42" sets 42, but " 42 " or any non-digit text leaves the id unset.
        String enhancedMessageIdentifier = enhancedMessageElement.getValue();
        if (enhancedMessageIdentifier == null) {
            return;
        }
        try {
            event.setEnhancedMessageId(Long.parseLong(enhancedMessageIdentifier));
        } catch (NumberFormatException numErr) {
            // Logged by the exception logging aspect; the id stays unset.
        }
    }

    /**
     * Creates an element node as a root event element for a message.
     * 
     * @param message
     *            the root element to hold the created element.
     * 
     * @return the created element.
     */
    public static Element createElement(Element message) {
        Element eventElement = new Element(ELEMENT_EVENT);
        message.addContent(eventElement);
        return eventElement;
    }

    /**
     * Populates the event with the information from a message element.
     * 
     * @param data
     *            the data to populate in the structure.
     */
    protected void populateVariables(Element data) {
        // Every child of the event element becomes a variable, including enhanced_message_id.
        List<Element> children = data.getChildren();

        for (Element child : children) {

            populateVariable(child);
        }
    }

    /**
     * Populates the event with a variable field with the information from a message element.
     * 
     * @param variable
     *            the variable data element to populate in the structure.
     */
    protected void populateVariable(Element variable) {
        List<Element> varList = variable.getChildren();

        // Two or more sub-elements make a list; zero or one make a single string. Example:
        // <hosts><h>a</h></hosts> is stored as the string "a", while
        // <hosts><h>a</h><h>b</h></hosts> becomes the list [a, b].
        if (varList.size() > 1) {
            populateListVariable(variable);
        } else {
            populateStringVariable(variable);
        }
    }

    /**
     * Adds variable fields to the event with their associated lists of values.
     * 
     * @param var
     *            The field to add to the commodity.
     */
    private void populateListVariable(Element var) {
        // Values are taken as each child's full text, untrimmed, and the element name is not
        // trimmed, unlike the single-value path.
        List<Element> children = var.getChildren();

        List<String> valueList = new ArrayList<String>();
        for (Element child : children) {
            String childValue = child.getValue();
            valueList.add(childValue);
        }

        // When reached from populateVariable there are at least two children, so the list is never
        // empty there.
        if (valueList.size() > 0) {
            getEventCommodity().addData(var.getName(), valueList);
        }
    }

    /**
     * Adds variable fields to the event with their associated values.
     * 
     * @param var
     *            The field to add to the commodity.
     */
    private void populateStringVariable(Element var) {
        // Both name and value are trimmed. For an element with one sub-element, the value is that
        // sub-element's text.
        String theValue = var.getValue().trim();

        getEventCommodity().addData(var.getName().trim(), theValue);
    }

    protected String getIdPrefix() {
        return "event-";
    }

    /**
     * The constructor sets ACTIVE and the current time; this overrides the status to CREATE for
     * events built from messages.
     */
    private static Event create() {
        Event result = new EventImpl();
        result.setStatus(EventStatus.CREATE);
        return result;
    }

    private static boolean isEventMessage(Element message) {
        return nameEquals(message.getName());
    }

    private static boolean nameEquals(String name) {
        if (name != null && name.equals(ELEMENT_EVENT)) {
            return true;
        }
        return false;
    }

    /**
     * Gets source notifications associated with this event. This should really be treated as an internal method call.
     * If additional operations need to be performed on an event's source notifications consider using
     * getCopySourceNotifications instead.
     * 
     * @return the source notifications, an empty set being created if none exist.
     */
    public Set<SourceNotification> getSourceNotifications() {
        // Returns the live set, creating and keeping an empty one when none is set. Adding to the
        // result changes the event.
        if (sourceNotifications == null) {
            sourceNotifications = new HashSet<SourceNotification>();
        }
        return sourceNotifications;
    }

    /**
     * Gets a copy of source notifications associated with this event. Attempt to create a copy from an internal set to
     * maintain consistency during iterative operations such as delinking.
     * 
     * @return copy of source notification before creating a new set.
     */
    public Set<SourceNotification> getCopySourceNotifications() {
        // This is a shallow copy: the notifications are shared, but later changes to the event's
        // set do not disturb iteration over this one. With no stored set it returns an empty set
        // and does not create one.
        Set<SourceNotification> result = new HashSet<SourceNotification>();

        if (sourceNotifications != null) {
            for (SourceNotification not : sourceNotifications) {
                result.add(not);
            }

        }
        return result;
    }

    /**
     * Returns the companyId.
     * 
     * @return the companyId.
     */
    public long getCompanyId() {
        return companyId;
    }

    /**
     * Sets the companyId of the Event.
     * 
     * @param theCompanyId
     *            the companyId of the Event.
     */
    public void setCompanyId(long theCompanyId) {
        companyId = theCompanyId;
    }

    /**
     * Sets the Source Notifications for this event.
     * 
     * @param theNotifications the notifications to set.
     */
    public void setSourceNotifications(Set<SourceNotification> theNotifications) {
        // Stores the given set itself. Null is allowed, and the getter then replaces it with a new
        // empty set.
        sourceNotifications = theNotifications;
    }

    /**
     * Adds a notification to the event.
     * 
     * @param notification
     *            adds a notification to the event.
     */
    public void addNotification(SourceNotification notification) {
        // Same effect as addSourceNotification. Being a set, it ignores a notification already
        // present by equals.
        getSourceNotifications().add(notification);
    }

    /**
     * Adds a source Notification to this event.
     * 
     * @param theSourceNotification the source notification.
     */
    public void addSourceNotification(SourceNotification theSourceNotification) {
        getSourceNotifications().add(theSourceNotification);
    }

    /**
     * Get the set of subscriptions that were subscribed to this event.
     * 
     * @return the subscriptions referring to this event.
     */
    public Set<Subscription> getSubscriptions() {
        // Created on first access and kept, so callers can add to the returned set.
        if (subscriptions == null) {
            subscriptions = new HashSet<Subscription>();
        }
        return subscriptions;
    }

    /**
     * Sets the subscription collection.
     * 
     * @param theSubscriptions
     *            the new set of subscriptions.
     */
    public void setSubscriptions(Set<Subscription> theSubscriptions) {
        this.subscriptions = theSubscriptions;
    }

    /**
     * Return an iterator for the list of subscriptions that were subscribed to this event. This is just a convenience
     * method for iterating over subscriptions. To get the set of subscriptions use getSubscriptions.
     * 
     * @return the iterator for subscriptions referring to this event.
     */
    public Iterator<Subscription> getSubscriptionIterator() {
        return getSubscriptions().iterator();
    }

    /**
     * Adds the provided subscription to the set.
     * 
     * @param theSubscription
     *            the subscription.
     */
    public void addSubscription(Subscription theSubscription) {
        getSubscriptions().add(theSubscription);
    }

    /**
     * Delinks notifications associated with this event.
     * 
     * @param recipients the list of recipients.
     * 
     * @param nodeComponentContext the current node component object.
     * 
     * @param notificationService the notification service to use to perform the delinks.
     */
    public void delink(List<String> recipients, NodeComponentContext nodeComponentContext,
                       NotificationService notificationService) {
        // Iterates a copy, so any change to this event's notification set during the loop cannot
        // break the iteration.
        ensureValid();

        Set<SourceNotification> notifications = getCopySourceNotifications();

        for (SourceNotification sourceNotification : notifications) {
            notificationService.delink(getId(), sourceNotification.getId(), recipients, nodeComponentContext, false);
        }
    }

    /**
     * Delink all source notifications references for this event.
     * 
     * @param nodeComponentContext the current node component object.
     */
    public void delinkAll(NodeComponentContext nodeComponentContext) {
        ensureValid();

        Set<SourceNotification> notifications = getCopySourceNotifications();
        List<Long> notificationIds = new ArrayList<Long>();

        for (SourceNotification notification : notifications) {
            notificationIds.add(notification.getId());
        }

        // One message covers all source notifications. It is posted even when the id list is
        // empty.
        DelinkNotificationsMessage delinkMessage = new DelinkNotificationsMessage();
        delinkMessage.setNotificationIds(notificationIds);
        // The domain and its organization must be set. The company name comes from the domain's
        // organization, not from companyName.
        delinkMessage.setCompanyName(getDomain().getOrganization().getName());

        nodeComponentContext.publish(DelinkNotificationsMessage.class);
        nodeComponentContext.post(delinkMessage);
    }

    /**
     * Delink all source notifications references for this event except the passed in.
     * 
     * @param nodeComponentContext the current node component object.
     * 
     * @param notificationsToExclude the list of notifications to exclude from delinking.
     */
    public void delinkAllExcept(NodeComponentContext nodeComponentContext, List<Long> notificationsToExclude) {
        ensureValid();

        Set<SourceNotification> notifications = getCopySourceNotifications();

        List<Long> delinkNotificationIds = new ArrayList<Long>();

        // An excluded source notification is kept, but its children are still walked. A
        // non-excluded one is delinked without walking its children. Example: exclude [1, 5],
        // where source 1 has children 4 and 5 (LIVE, with child 6). Then 4 is delinked, 1 and 5
        // are kept, and 6 is not examined.
        for (SourceNotification notification : notifications) {
            if (!notificationsToExclude.contains(notification.getId())) {
                delinkNotificationIds.add(notification.getId());
            } else {
                addChildrenToDelinkList(notificationsToExclude, delinkNotificationIds, notification.getChildren());
            }
        }

        // Nothing is posted when every notification is excluded.
        if (!delinkNotificationIds.isEmpty()) {
            DelinkNotificationsMessage delinkMessage = new DelinkNotificationsMessage();
            delinkMessage.setNotificationIds(delinkNotificationIds);
            delinkMessage.setCompanyName(getDomain().getOrganization().getName());

            nodeComponentContext.publish(DelinkNotificationsMessage.class);
            nodeComponentContext.post(delinkMessage);
        }
    }

    /**
     * Recursion descends only through excluded notifications. The LIVE check applies to children,
     * never to the source notifications themselves, whose children are always walked.
     */
    private void addChildrenToDelinkList(List<Long> notifcationIdsToExclude, List<Long> delinkNotificationIds,
                                         Set<Notification> children) {
        for (Notification notification : children) {
            if (!notifcationIdsToExclude.contains(notification.getId())) {
                delinkNotificationIds.add(notification.getId());
            } else {
                if (notification.getCategory() == NotificationCategory.LIVE) {
                    // The children of an excluded Live Notification are not delinked.
                    continue;
                }
                addChildrenToDelinkList(notifcationIdsToExclude, delinkNotificationIds, notification.getChildren());
            }
        }
    }

    /**
     * Sets notifications associated with this event delivered.
     * 
     * @param theRecipients the list of recipients.
     * 
     * @param nodeComponentContext the current node component object.
     * 
     * @param notificationService the notification service to use to perform the delivered operation.
     */
    public void delivered(List<String> theRecipients, NodeComponentContext nodeComponentContext,
                          NotificationService notificationService) {
        ensureValid();

        Set<SourceNotification> notifications = getCopySourceNotifications();

        for (SourceNotification notification : notifications) {
            notificationService.delivered(getId(), notification.getId(), theRecipients, nodeComponentContext);
        }
    }

    /**
     * Sets all Source notifications for this event to delivered.
     * 
     * @param nodeComponentContext the current node component object.
     */
    public void deliveredAll(NodeComponentContext nodeComponentContext) {
        ensureValid();

        Set<SourceNotification> notifications = getCopySourceNotifications();
        List<Long> notificationIds = new ArrayList<Long>();
        List<Long> eventIds = new ArrayList<Long>();

        for (SourceNotification notification : notifications) {
            notificationIds.add(notification.getId());
            eventIds.add(notification.getEventId());
        }

        DeliverNotificationsMessage deliveredMessage = new DeliverNotificationsMessage();
        // The message carries this event's id unless there is exactly one source notification, in
        // which case that notification's event id is used. eventIds keeps duplicates, so two
        // notifications of event 7 give size 2 and this event's id stays.
        deliveredMessage.setEventId(getId());
        if (eventIds.size() == 1) {
            deliveredMessage.setEventId(eventIds.get(0));
        }
        deliveredMessage.setNotificationIds(notificationIds);
        // Requires a domain with an organization, as in delinkAll.
        deliveredMessage.setCompanyName(getDomain().getOrganization().getName());

        nodeComponentContext.publish(DeliverNotificationsMessage.class);
        nodeComponentContext.post(deliveredMessage);
    }

    @Override
    public List<Object> registerMyEquates() {
        // Only the domain and the creation date are passed; id, incident id and variables are not
        // among them.
        return createEquatesList(new Object[] { getDomain(), getCreationDate() });
    }

    /**
     * Gets the node that sent the event.
     * 
     * @return the node that sent the event.
     */
    public Node getNode() {
        return node;
    }

    /**
     * Sets the node that sent the event.
     * 
     * @param theNode the node that sent the event.
     */
    public void setNode(Node theNode) {
        node = theNode;
    }

    /**
     * Gets the incident identifier.
     * 
     * @return the incident identifier.
     */
    public String getIncidentId() {
        return incidentId;
    }

    /**
     * Sets the incident identifier for the event.
     * 
     * @param theIncidentId the new incident identifier.
     */
    public void setIncidentId(String theIncidentId) {
        incidentId = theIncidentId;
    }

    /**
     * Gets the context used to route the event in an enterprise configuration.
     * 
     * @return the context used to route the event in an enterprise configuration.
     */
    public Map<Long, String> getRecipientContexts() {
        // Created on first access and kept, so callers can add entries to the returned map.
        if (recipientContexts == null) {
            recipientContexts = new HashMap<Long, String>();
        }
        return recipientContexts;
    }

    /**
     * Sets the context used to route the event in an enterprise configuration.
     * 
     * @param theRecipientContexts context used to route the event in an enterprise configuration.
     */
    public void setRecipientContexts(Map<Long, String> theRecipientContexts) {
        recipientContexts = theRecipientContexts;
    }

    /**
     * Gives access to the Event's message commodity. This is essentially the original XML representation of the message
     * in a more accessible form that flushes out all the attribute from the base file type adapter.
     * 
     * @return the event's commodity data.
     */
    public EventCommodity getEventCommodity() {
        // Created on first access and linked back to this event. Any variable read on a new event
        // creates an empty commodity, and hasEventCommodity is true afterwards.
        if (eventCommodity == null) {
            eventCommodity = new EventCommodity();
            eventCommodity.setEvent(this);
        }
        return eventCommodity;
    }

    /**
     * Determines if this the event contains an event commodity object.
     * 
     * @return true or false.
     */
    public boolean hasEventCommodity() {
        // Reads the field, not the getter, so asking does not create a commodity.
        if (eventCommodity != null) {
            return true;
        }
        return false;
    }

    /**
     * Gets the voice message if one was provided.
     * 
     * @return voice message if one was provided.
     */
    public VoiceMessage getVoiceMessage() {
        return voiceMessage;
    }

    /**
     * Sets the voice message.
     * 
     * @param theVoiceMessage Voice message.
     */
    public void setVoiceMessage(VoiceMessage theVoiceMessage) {
        voiceMessage = theVoiceMessage;
    }

    /**
     * Gets the user who last performed an action on the event.
     * 
     * @return the user who last performed an action on the event.
     */
    public String getLastActionUser() {
        return lastActionUser;
    }

    /**
     * Sets the user who last performed an action on the event.
     * 
     * @param theLastActionUser The user who last performed an action on the event.
     */
    public void setLastActionUser(String theLastActionUser) {
        lastActionUser = theLastActionUser;
    }

    @Override
    public boolean checkTokens() {
        boolean retVal = true;

        // Uses the field, so an event without a commodity is not given one.
        EventCommodity commodities = eventCommodity;

        if (commodities != null) {
            Collection<CommodityField> fields = commodities.getData().values();

            for (CommodityField field : fields) {
                // A field is reported when its longest value exceeds 4000. A 4500-character value
                // logs incident id, field name, 4500 and 4000. Nothing is truncated here, and the
                // result is always true.
                if (field.getMaxValueLength() > 4000) {
                    logWarn(LogMessages.EVENT_TOKEN_TRUNCATED, new Object[] { getIncidentId(), field.getName(),
                            field.getMaxValueLength(), 4000 });
                }
            }
        }

        return retVal;
    }

    /**
     * Set the company name to the event.
     * 
     * @param theCompanyName The company name of the event.
     */
    public void setCompanyName(String theCompanyName) {
        this.companyName = theCompanyName;
    }

    /**
     * Get the company name of the event.
     * 
     * @return The company name of the event.
     */
    public String getCompanyName() {
        return companyName;
    }

    /**
     * Extract the company name from the event.
     * 
     * @return The company name from the event.
     */
    public String extractCompanyName() {
        // Returns null without a commodity instead of creating one. Otherwise it returns whatever
        // getStringValue gives for "company", with no fieldExists check as in getVariable.
        if (eventCommodity != null) {
            return getEventCommodity().getStringValue(COMPANY_KEY);
        }
        return null;
    }

    /**
     * Truncate event commodities string fields to match the maximum string length.
     */
    public void filterStringData() {
        // A no-op when no commodity exists; none is created.
        if (eventCommodity != null) {
            eventCommodity.filterStringData();
        }
    }
}
