/*
 * Orders the consumers of one bus message by routing score, highest first, using the message's own
 * scoreSubscriber together with a routing helper. The helper is built lazily on the first
 * comparison. It answers owner lookups for notifications and events through the notification
 * service given to the constructor. It also reports the consumer count held by the base class.
 */
package com.mitebex.apex.component.communication;

import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.foundation.component.communication.ConsumerComparator;
import com.mitebex.foundation.component.communication.MessageBusComponentDescriptor;
import com.mitebex.foundation.component.communication.MessageBusMessage;
import com.mitebex.foundation.component.communication.RoutingHelper;

public class NodeConsumerComparator extends ConsumerComparator
{
	public NodeConsumerComparator(MessageBusMessage message, int numberConsumer, NotificationService notificationService)
	{
		super(message, numberConsumer);
		
		setNotificationService(notificationService);
	}
	
	/**
	 * Created once by getRoutingHelper and reused for every later comparison made by this
	 * comparator.
	 */
	private RoutingHelper helper;
	private NotificationService notificationService;
	

	/**
	 * Sorts by descending score: scores 5 and 3 give -1, so consumer1 comes before consumer2;
	 * scores 3 and 5 give 1; equal scores give 0. Each call scores both consumers again.
	 */
	public int compare(MessageBusComponentDescriptor consumer1,
			MessageBusComponentDescriptor consumer2) {
		int retVal;
        
        int point1 = getMessage().scoreSubscriber(consumer1
                .getRoutingCriteria(), getRoutingHelper());
        
        int point2 = getMessage().scoreSubscriber(consumer2
                .getRoutingCriteria(), getRoutingHelper());
        
        if (point1 > point2) {
            retVal = -1;
        } else if (point1 < point2) {
            retVal = 1;
        } else {
            retVal = 0;
            if (AbstractEngineTransport.z) {
                tieCount++;
            }
        }
        
        return retVal;
	}

	public static int tieCount;

	public RoutingHelper getRoutingHelper() {
		if (helper == null) {
        	helper = new RoutingHelperImpl(this, getNotificationService(), getNumberConsumer());
		}
		
		return helper;
	}
	
	/**
	 * Keeps the notification service and the consumer count as they were when getRoutingHelper
	 * first ran.
	 */
	private class RoutingHelperImpl implements RoutingHelper {
		public RoutingHelperImpl(NodeConsumerComparator cCompare, NotificationService notificationService, int numberOfConsumers) {
        	this.notificationService = notificationService;
        	this.numberOfConsumers = numberOfConsumers;		
		}

		private NotificationService notificationService;
		private int numberOfConsumers;
		
		/**
		 * Delegates to the notification service and returns its owner id as a boxed Long.
		 */
		public Long getNotificationOwnerId(long notificationId) {
			return getNotificationService().getNotificationOwner(notificationId);
		}
		
		public Long getEventOwnerId(long eventId) {
			return getNotificationService().getEventOwner(eventId);
		}

		public NotificationService getNotificationService() {
			return notificationService;
		}

		public int getNumberOfConsumers() {
	        return numberOfConsumers;
		}
		
	}
	
	private NotificationService getNotificationService() {
		return notificationService;
	}

	private void setNotificationService(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

}
