package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.component.broker.process.scriptObjects.UserSessionStatus;
import com.mitebex.foundation.component.communication.MessageBusMessageImpl;
import com.mitebex.foundation.component.communication.RoutingCriteria;
import com.mitebex.foundation.component.communication.RoutingHelper;
import com.mitebex.foundation.component.communication.RoutingProperty;
import com.mitebex.foundation.log.SuppressExceptionLogging;

public class ContactSessionStatusMessage extends MessageBusMessageImpl
{
	private long contactSessionId;
	private UserSessionStatus status;
	private long nodeId;
	private Integer lineNumber;
	private long protocolProviderId;
	private String message;
	transient private Long cachedId;
	private Long liveNotificationId;

	@Override
	@SuppressExceptionLogging
	public int scoreSubscriber(RoutingCriteria criteria, RoutingHelper helper)
	{
		boolean foundNodeId;
		String nodeId = criteria.get(RoutingProperty.NODE_ID);
		foundNodeId = (nodeId != null) ? true : false;
		
		boolean foundHelper = (helper != null);
		
		boolean foundNotificationID;
		foundNotificationID = (liveNotificationId != null);
		
		// check if the node contains the 'live site' for this contact, if its not
		// or if we don't know where the contact is live or if we only have a single node react accordingly
		if(!foundNodeId || !foundHelper || !foundNotificationID || helper.getNumberOfConsumers() <= 1) return 1; // say we can do it but shouldn't...
		else
		{
			try
			{
				// we need to convert to a long and check if we've cached the value (we do this to avoid
				// looking up the owner again if we can);
				long longID = Long.parseLong(nodeId);
				if(cachedId == null) cachedId = helper.getNotificationOwnerId(liveNotificationId);
				
				if(cachedId != null && cachedId.longValue() == longID) return 3;
			}
			catch (Exception noProblem) { } // not a problem, we'll take care of it below...
		}

		return 1;
	}

	public long getContactSessionId() 
	{
		return contactSessionId;
	}

	public void setContactSessionId(long contactSessionId) 
	{
		this.contactSessionId = contactSessionId;
	}

	public UserSessionStatus getStatus() 
	{
		return status;
	}

	public void setStatus(UserSessionStatus status)
	{
		this.status = status;
	}

	public Integer getLineNumber() 
	{
		return lineNumber;
	}

	public void setLineNumber(Integer lineNumber)
	{
		this.lineNumber = lineNumber;
	}

	public long getNodeId() 
	{
		return nodeId;
	}

	public void setNodeId(long nodeId)
	{
		this.nodeId = nodeId;
	}
	
	public long getProtocolProviderId()
	{
		return protocolProviderId;
	}
	
	public void setProtocolProviderId(long protocolProviderId)
	{
		this.protocolProviderId = protocolProviderId;
	}
	
	public Long getLiveNotificationId() 
	{
		return liveNotificationId;
	}

	public void setLiveNotificationId(Long liveNotificationId)
	{
		this.liveNotificationId = liveNotificationId;
	}
	
	public String getMessage()
	{
		return message;
	}
	
	public void setMessage( String message )
	{
		this.message = message;
	}
	
	public boolean isValidProtocolProvider()
	{
		return ( protocolProviderId != 0 );
	}
}
