package com.mitebex.apex.model.event;

import com.mitebex.apex.component.node.NodeComponentContext;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.messaging.VoiceMessage;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.services.node.NotificationService;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An object that contains information about an event from any source. Generic interface to be used and transformed by
 * different components in alert point.
 * 
 */
public interface Event
        extends AbstractEvent {

    /** the domain name to use when creating a default event domain. */
    public static final String DEFAULT_DOMAIN = "default";

    /**
     * Sets the event's incident identifier.
     * 
     * @param theIncidentId the value for the event's incident id.
     */
    public void setIncidentId(String theIncidentId);

    /**
     * Returns the incident identifier for this event.
     * 
     * @return the incident identifier.
     */
    public String getIncidentId();

    /**
     * Gets source notifications associated with this event. This should really be treated as an internal method call.
     * If additional operations need to be performed on an event's source notifications consider using
     * getCopySourceNotifications instead.
     * 
     * @return the source notifications, an empty set being created if none exist.
     */
    public Set<SourceNotification> getSourceNotifications();

    /**
     * Gets a copy of source notifications associated with this event. Attempt to create a copy from an internal set to
     * maintain consistency during iterative operations such as delinking.
     * 
     * @return copy of source notification before creating a new set.
     */
    public Set<SourceNotification> getCopySourceNotifications();

    /**
     * Sets the Source Notifications for this event.
     * 
     * @param theNotifications the notifications to set.
     */
    public void setSourceNotifications(Set<SourceNotification> theNotifications);

    /**
     * Adds a source Notification to this event.
     * 
     * @param theSourceNotification the source notification
     */
    public void addSourceNotification(SourceNotification theSourceNotification);

    /**
     * Return an iterator for the list of subscriptions that were subscribed to this event. This is just a convenience
     * method for iterating over subscriptions.
     * 
     * @return the iterator for subscriptions referring to this event.
     */
    public Iterator<Subscription> getSubscriptionIterator();

    /**
     * Adds the provided subscription to the set.
     * 
     * @param theSubscription the subscription.
     */
    public void addSubscription(Subscription theSubscription);

    /**
     * Adds a notification to the event.
     * 
     * @param theNotification adds a notification to the event.
     */
    public void addNotification(SourceNotification theNotification);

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
                       NotificationService notificationService);

    /**
     * Delink all source notifications references for this event.
     * 
     * @param nodeComponentContext the current node component object.
     */
    public void delinkAll(NodeComponentContext nodeComponentContext);

    /**
     * Delink all source notifications references for this event except the passed in.
     * 
     * @param nodeComponentContext the current node component object.
     * 
     * @param notificationsToExclude the list of notifications to exclude from delinking.
     */
    public void delinkAllExcept(NodeComponentContext nodeComponentContext, List<Long> notificationsToExclude);

    /**
     * Sets notifications associated with this event delivered.
     * 
     * @param recipients the list of recipients.
     * 
     * @param nodeComponentContext the current node component object.
     * 
     * @param notificationService the notification service to use to perform the delivered operation.
     */
    public void delivered(List<String> recipients, NodeComponentContext nodeComponentContext,
                          NotificationService notificationService);

    /**
     * Sets all Source notifications for this event to delivered.
     * 
     * @param nodeComponentContext the current node component object.
     */
    public void deliveredAll(NodeComponentContext nodeComponentContext);

    /**
     * Gets the node that sent the event.
     * 
     * @return the node that sent the event.
     */
    public Node getNode();

    /**
     * Sets the node that sent the event.
     * 
     * @param node the node that sent the event.
     */
    public void setNode(Node node);

    /**
     * Gets the context used to route the event in an enterprise configuration.
     * 
     * @return the context used to route the event in an enterprise configuration.
     */
    public Map<Long, String> getRecipientContexts();

    /**
     * Sets the context used to route the event in an enterprise configuration.
     * 
     * @param theRecipientContexts Map of recipient IDs and corresponding context values
     */
    public void setRecipientContexts(Map<Long, String> theRecipientContexts);

    /**
     * Gets the voice message if one was provided.
     * 
     * @return voice message if one was provided.
     */
    public VoiceMessage getVoiceMessage();

    /**
     * Sets the voice message.
     * 
     * @param theVoiceMessage Voice message.
     */
    public void setVoiceMessage(VoiceMessage theVoiceMessage);

    /**
     * Gets the user who last performed an action on the event.
     * 
     * @return the user who last performed an action on the event.
     */
    public String getLastActionUser();

    /**
     * Sets the user who last performed an action on the event.
     * 
     * @param theLastActionUser The user who last performed an action on the event.
     */
    public void setLastActionUser(String theLastActionUser);

    /**
     * Get the Id of the company that owns the event.
     * 
     * @return Id of company that owns the event.
     */
    public long getCompanyId();

    /**
     * Set the Id of the company that owns the event.
     * 
     * @param theCompanyId Id of company that owns the event.
     */
    public void setCompanyId(long theCompanyId);

    /**
     * Checks whether the event's token data exceeds the max token length limit, logging a warning for each token that
     * does.
     * 
     * @return always true.
     */
    public boolean checkTokens();

    /**
     * Set the company name of the event.
     * 
     * @param companyName company name.
     */
    public void setCompanyName(String companyName);

    /**
     * Get the company name of the event.
     * 
     * @return The company name of the event.
     */
    public String getCompanyName();

    /**
     * Extract the company name from the event.
     * 
     * @return The company name from the event.
     */
    public String extractCompanyName();

    /**
     * Truncate event commodities string fields to match the maximum string length.
     */
    public void filterStringData();

}
