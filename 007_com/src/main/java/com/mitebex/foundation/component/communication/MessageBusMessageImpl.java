package com.mitebex.foundation.component.communication;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.type.Priority;
import com.mitebex.foundation.utility.StringUtility;
import com.thoughtworks.xstream.XStream;

import java.util.Date;
import java.util.List;

/**
 * The MessageBusMessageImpl class implements methods common to MessageBusMessage 
 * instances
 *  
 * @see MessageBusMessage
 */
public abstract class MessageBusMessageImpl extends FoundationObject implements MessageBusMessage {

	// message id
	private long id;
	// the poster
	private MessageBusComponentDescriptor poster;
	// basic mechanisms for routing and delivery tracking
	private RoutingCriteria messageProperties = new RoutingCriteria();
	// Indicate whether the message should be immediately disseminated and then discarded
	private boolean isTransient = false;
	// time-to-live of the message
	private Long timeToLive;
	// Max attempts to deliver to subscribers. 
	private int consumerDeliveryLimit = 3;
	// Timestamp of last delivery attempt.
	private Date attemptTime;
	private String companyName;
	// id for grouping messages, normalized to lower case
	private String messageGroup = null;
	
	/**
	 * default constructor creates a message with null poster
	 */
	public MessageBusMessageImpl() {
	}
    
    /**
     * @return the component registering this message
     */
    @Override
    public MessageBusComponentDescriptor getPoster() {
        return poster;
    }
    
    /**
     * @param poster the poster of this request
     */
    @Override
    public void setPoster(MessageBusComponentDescriptor poster) {
        this.poster = poster;
    }
    
	/**
	 * different logic may score the appropriateness of this subscriber
	 * to receive this message
     * @param routingCriteria the specific message bus url the subscriber is listening to
	 * @return the positive score of this message for this subscriber.
	 */
	@Override
	public int scoreSubscriber(RoutingCriteria routingCriteria) {
		int result = 0;
		if (routingCriteria != null ) {
			String messageBusUrl = routingCriteria.get(RoutingProperty.MESSAGE_BUS_URL);
			if (messageBusUrl != null ) {
				if (messageBusUrl.equals(messageProperties.get(RoutingProperty.MESSAGE_BUS_URL))) {
					// give extra points for an exact match
					result = 2;
				}
				else {
					result = 1;
				}					
			}				
		}
		return result;
	}
	
	/**
	 * different logic may score the appropriateness of this subscriber
	 * to receive this message; by default delegates to the single-argument version.
	 * @param routingCriteria the specific message bus url the subscriber is listening to
	 * @param routingHelper the routing helper, not used by the default implementation
	 * @return the positive score of this message for this subscriber.
	 */
	@Override
	public int scoreSubscriber(RoutingCriteria routingCriteria, RoutingHelper routingHelper){
		return this.scoreSubscriber(routingCriteria);
	}
	
	@Override
	public long getId() {
		return id;
	}
	
	@Override
	public void setId(long id) {
		this.id = id;
	}


	@Override
	public RoutingCriteria getMessageProperties() {
		return messageProperties;
	}
	
	protected void setMessageProperties(RoutingCriteria messageProperties) {
		this.messageProperties = messageProperties;
	}
	
	@Override
	public List<Object> registerMyEquates() {
		return createEquatesList(getPoster(),getMessageProperties());
	}
	
	/**
	 * return a boolean indicating whether message should be immediately disseminated and then discarded.
	 * @return the transient flag
	 */
	@Override
	public boolean isTransient() {
		return this.isTransient;
	}

	/**
	 * set the transient flag for this message.
	 * 
	 * @param flag set transient boolean flag.
	 */
	public void setTransient(boolean flag) {
		this.isTransient = flag;
	}
	
	protected void setConsumerDeliveryLimit(int deliveryLimit) {
		this.consumerDeliveryLimit = deliveryLimit;
	}

	/**
	 * @return the time-to-live, may be null
	 */
	@Override
	public Long getTimeToLive() {
		return timeToLive;
	}

	@Override
	public void setTimeToLive(Long timeToLive) {
		this.timeToLive = timeToLive;
	}

	/**
	 * @return false by default; subclasses may override.
	 */
	@Override
	public boolean isImmediatePost() {
		return false;
	}
	
	/**
	 * @return null by default; subclasses may override.
	 */
	@Override
	public MessageBusMessage deliveryFailed() {
		return null;
	}
	
	/**
	 * @return false by default; subclasses may override.
	 */
	@Override
	public boolean isExternalServiceRequest() {
		return false;
	}
	
	/**
	 * accessors for the time of the last delivery attempt
	 */	
    @Override
    public Date getAttemptTime() {
        return attemptTime;
    }
    
    @Override
    public void setAttemptTime(Date attemptTime) {
        this.attemptTime = attemptTime;
    }
	
	/**
	 * @return a clone of this message, the same type as this message,
	 * with the same id
	 */
	@Override
	public MessageBusMessage clone() {
		String xml = getXStream().toXML(this);
		MessageBusMessage message = (MessageBusMessage)getXStream().fromXML(xml);
		message.setId(this.getId());
		return message;
	}

	private transient XStream xStream;
	
	private XStream getXStream() {
		if ( xStream == null ) {
			xStream = new XStream();
			xStream.allowTypesByWildcard(new String[] { "com.mitebex.**", "com.quabelor.**" }); // XStream 1.4.18+ reads only allowed types
		}
		return xStream;
	}

	@Override
	public String getCompanyName() {
		return companyName;
	}

	@Override
	public void setCompanyName(String companyName) {
		this.companyName = companyName;

	}
	
	@Override
	public int getConsumerDeliveryLimit() {
		return consumerDeliveryLimit;
	}
		
	public void setMessageGroup(String messageGroup) {
		this.messageGroup = StringUtility.normalize(messageGroup);
		if (this.messageGroup!=null)
			this.messageGroup = this.messageGroup.toLowerCase();
	}

	public String getMessageGroup() {
		assert (this.messageGroup == null) || (this.messageGroup.length()>0) && 
				(this.messageGroup.length() == this.messageGroup.trim().length()) && 
				(this.messageGroup.equals(this.messageGroup.toLowerCase()));
		return this.messageGroup;
	}

	private Priority priority = Priority.MEDIUM;

	public void setPriority(Priority p) {
		if (p == null) {
			throw new IllegalArgumentException("priority null");
		}
		this.priority = p;
	}

	public Priority getPriority() {
		return this.priority;
	}
}
