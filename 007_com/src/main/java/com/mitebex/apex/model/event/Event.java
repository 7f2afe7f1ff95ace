package com.mitebex.apex.model.event;

import com.mitebex.apex.component.node.NodeComponentContext;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.messaging.Conference;
import com.mitebex.apex.model.messaging.VoiceMessage;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.services.node.NotificationService;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An Event represents an event of any type that is of
 * interest to a subscriber.
 */
public interface Event extends AbstractEvent {


	public static final String DEFAULT_DOMAIN = "default";

	/**
     *
     * @param incidentId
     * The Incident ID of the event
     */
    public void setIncidentId(String incidentId);
	
    public String getIncidentId();

    /**
     * gets the set of SourceNotifications.  This is the actual set,
     * not a copy.
     *
     * @return
     * all the SourceNotifications
     */
    public Set<SourceNotification> getSourceNotifications();
    
    /**
     * gets a copy of the set of SourceNotifications.
     *
     * @return
     * all the SourceNotifications
     */      
    public Set<SourceNotification> getCopySourceNotifications();


	/**
	 * Set the Source Notifications
	 * @param sourceNotifications
	 */
	public void setSourceNotifications(Set<SourceNotification> sourceNotifications);
    
	/**
	 * Add a SourceNotification.
	 * @param sourceNotification
	 */
	public void addSourceNotification(SourceNotification sourceNotification);
	
	/**
	 * Get an Iterator of subscriptions which are part of the event
	 */
	public Iterator<Subscription> getSubscriptionIterator();
	
	/**
	 * Add a Subscription to the event
	 */
	public void addSubscription(Subscription subscription);

	public void addNotification(SourceNotification alert);
	
	/**
	 * Delink Notifications for the given source ids.
	 *
	 * @param sourceIds
	 * @param nodeCtx
	 * @param platform
	 */
	public void delink(List<String> sourceIds, NodeComponentContext nodeCtx, NotificationService platform);
	public void delinkAll(NodeComponentContext nodeCtx);
	public void delinkAllExcept(NodeComponentContext nodeCtx, List<Long> ids);
	public void delivered(List<String> sourceIds, NodeComponentContext nodeCtx, NotificationService platform);
	public void deliveredAll(NodeComponentContext nodeCtx);
	
	/**
	 * Gets the node that originated the event.  In some cases the node may be null.
	 * The caller should be prepared for this possibility.
	 */
	public Node getNode();
    
    /*
     * Set the node that originated the event. The node may be null if 
     * the node is unknown or the event is not node-specific.
     */
    public void setNode(Node node);
    
    
    /**
     * Gets context objects for each recipient.  The Recipient is keyed on
     * personId and the object returned is a node id.
     *
     * @return
     * Context objects indexed on personId
     */
    public Map<Long, String> getRecipientContexts();
    
    /**
     * Set recipient context objects to be sent to the node
     *
     * @param recipientContexts
     * Context objects indexed on personId
     */
    public void setRecipientContexts(Map<Long, String> recipientContexts);
              
    /**
     * Return the Company Name associated with the event.
     * 
     * @return companyName.  
     */
    public String getCompanyName();

    /**
     * Set the Company Name.  
     * @param companyName The company name to be associated with the event.
     */
    public void setCompanyName(String companyName);


    /**
     * Extract company name from the incident id.
     * @return
     * the company name
     */
    public String extractCompanyName();
    
	
	/**
	 * @return Returns the voice message send to the recipient.
	 */
	public VoiceMessage getVoiceMessage();
	
	/**
	 * @param voiceMessage message send to the recipient.
	 */
	public void setVoiceMessage(VoiceMessage voiceMessage);

    /**
     * gets the last user to perform an action such as terminating.
     *
     * @return the last user to perform an action
     */      
    public String getLastActionUser();

    /**
     * sets the last user to perform an action such as terminating.
     *
     * @param lastActionUser the last user to perform an action
     */      
    public void setLastActionUser(String lastActionUser);

    /**
     * sets the company id in which the event was issued
     *
     */
    public void setCompanyId(long companyId);	
    
    /**
     * gets the company id in which the event was issued
     *
     */
    public long getCompanyId();

	boolean checkTokens ();

    /**
     * Versions of the event record. An event's version says which reporting rules apply to it: a
     * feature applies to every event whose version is at least the feature's supported version.
     * New events get ALERT_REPORT_FROM_AUDIT_REPORT_VERSION, the latest one.
     */
    public enum EventVersion {
        /** Events taken over in flight from a system of version 4.1. */
        MIGRATED_SYSTEM_VERSION_41(1),
        /** From this version on the event report is read from the event log, not runtime audit data. */
        FORBID_RUNTIME_AUDIT_DATA_VERSION(2),
        /** From this version on alert reports are built from the audit report data. */
        ALERT_REPORT_FROM_AUDIT_REPORT_VERSION(3);

        private final long supportedVersion;

        private EventVersion(long supportedVersion) {
            this.supportedVersion = supportedVersion;
        }

        public long getSupportedVersion() {
            return supportedVersion;
        }
    }

    public Conference getConference();

    public void setConference(Conference conference);

    /** @return true when the event has a conference bridge */
    public boolean isConferenceBridge();

    public boolean isApplicationMessage();

    public boolean isDevMessage();

    public String getApplicationName();

    public void setApplicationName(String applicationName);

    public String getMessagePanelName();

    public void setMessagePanelName(String messagePanelName);

    public Long getMessagePanelId();

    public void setMessagePanelId(Long messagePanelId);

    public Long getPresentationId();

    public void setPresentationId(Long presentationId);

    public Date getTerminationDate();

    public void setTerminationDate(Date terminationDate);

    public long getVersion();

    public void setVersion(long version);
}
