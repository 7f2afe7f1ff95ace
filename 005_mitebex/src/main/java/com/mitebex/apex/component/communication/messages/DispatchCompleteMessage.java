package com.mitebex.apex.component.communication.messages;

import com.mitebex.foundation.component.communication.MessageBusMessageImpl;
import com.mitebex.foundation.component.communication.RoutingCriteria;
import com.mitebex.foundation.component.communication.RoutingHelper;
import com.mitebex.foundation.component.communication.RoutingProperty;
import com.mitebex.foundation.log.SuppressExceptionLogging;

public class DispatchCompleteMessage extends MessageBusMessageImpl {

	private Long dispatchedNotificationID;
	transient private Long cachedId;
	
	public DispatchCompleteMessage(Long dispatchedNotificationID) {

		this.setDispatchedNotificationID(dispatchedNotificationID);

	}
	
	@Override
	@SuppressExceptionLogging
	public int scoreSubscriber(RoutingCriteria criteria, RoutingHelper helper)
	{
		String nid = criteria.get(RoutingProperty.NODE_ID);

		boolean foundNodeId = (nid != null);
		boolean foundHelper = (helper != null);
		boolean foundNotificationID = (dispatchedNotificationID != null);
		
		// check if this node owns the notification; if we don't know the owner
		// or if we only have a single node react accordingly
		if (foundNodeId && foundHelper && foundNotificationID && helper.getNumberOfConsumers() > 1)
		{
			try
			{
				// we need to convert to a long and check if we've cached the value (we do this to avoid
				// looking up the owner again if we can);
				long longID = Long.parseLong(nid);
				if(cachedId == null) cachedId = helper.getNotificationOwnerId(dispatchedNotificationID);
				
				if(cachedId != null && cachedId.longValue() == longID)
				{
					// we are the owner of the notification
					return 3;
				}
			}
			catch (Exception noProblem)
			{
			} // not a problem, we'll take care of it below...
			
		}
		return 1;
	}
	
	public Long getDispatchedNotificationID()
	{
		return dispatchedNotificationID;
	}

	public void setDispatchedNotificationID(Long dispatchedNotificationID)
	{
		this.dispatchedNotificationID = dispatchedNotificationID;
	}

	public boolean isImmediatePost()
	{
		return true;
	}
}
