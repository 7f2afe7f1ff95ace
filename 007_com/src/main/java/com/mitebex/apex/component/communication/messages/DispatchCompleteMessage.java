/*
 * Signals that a notification was dispatched and, through scoreSubscriber, prefers the subscriber
 * whose node owns that notification; it reports itself as an immediate post.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.foundation.component.communication.MessageBusMessageImpl;
import com.mitebex.foundation.component.communication.RoutingCriteria;
import com.mitebex.foundation.component.communication.RoutingHelper;
import com.mitebex.foundation.component.communication.RoutingProperty;
import com.mitebex.foundation.log.SuppressExceptionLogging;

public class DispatchCompleteMessage extends MessageBusMessageImpl {
	private Long dispatchedNotificationID;
	/**
	 * Cached owner id. It is transient, so it is never serialized, and a null lookup is retried on
	 * the next call.
	 */
	private transient Long cachedId;
	
	public DispatchCompleteMessage(Long notificationOwner) {
		setDispatchedNotificationID(notificationOwner);
	}
	
	@Override
	@SuppressExceptionLogging
	public int scoreSubscriber(RoutingCriteria criteria, RoutingHelper helper) {
		String nodeId = criteria.get(RoutingProperty.NODE_ID);
		
		// With one consumer, or with a null node id, helper or notification id, every subscriber
		// scores 1.
		if ((nodeId != null) && (helper != null) && (dispatchedNotificationID != null) && (helper.getNumberOfConsumers() > 1)) {
			try {
				// Node id "42" with owner 42 scores 3; a non-numeric id throws here and falls back
				// to 1.
				long num = Long.parseLong(nodeId);
				
				if (cachedId == null) 
					cachedId = helper.getNotificationOwnerId(dispatchedNotificationID);
			
				if ((cachedId != null) && (cachedId == num))
					return 3;	// highest score	
			}
			catch(Exception e) {
				// handler is logged by the ExceptionLogging aspect
			}			
		}
		// default score, also used when there is only a single consumer
		return 1;
	}

	public Long getDispatchedNotificationID() {
		return dispatchedNotificationID;
	}

	public void setDispatchedNotificationID(Long dispatchedNotificationID) {
		this.dispatchedNotificationID = dispatchedNotificationID;
	}
	
	public boolean isImmediatePost() {
		return true;
	}
}
