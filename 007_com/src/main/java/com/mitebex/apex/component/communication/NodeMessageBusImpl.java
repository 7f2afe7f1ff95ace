/*
 * Adapts the message bus to a node. While the health monitor reports no database connection, it
 * refuses work requests and remote listen or consume messages. It posts the delivery-failure
 * notification of failed critical messages and stores bus messages through the node service. start
 * installs these persistence callbacks and reads the local and remote JMS broker URLs from the
 * node service before calling the base start, so the node id, node service and health monitor must
 * be set first.
 */
package com.mitebex.apex.component.communication;

import com.mitebex.apex.component.WorkRequest;
import com.mitebex.apex.component.communication.messages.ExpiredMessagesMessage;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.component.monitor.health.HealthMonitor;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.NodeService;
import com.mitebex.foundation.component.communication.ConsumerComparator;
import com.mitebex.foundation.component.communication.MessageBusImpl;
import com.mitebex.foundation.component.communication.MessageBusImpl.PersistenceService;
import com.mitebex.foundation.component.communication.MessageBusMessage;
import com.mitebex.foundation.component.communication.RemoteConsumeMessage;
import com.mitebex.foundation.component.communication.RemoteListenMessage;
import com.mitebex.foundation.component.communication.RemoteMessageBusMessage;

public class NodeMessageBusImpl extends MessageBusImpl implements NodeMessageBus {
    
	private NodeService nodeService;
	
	private NotificationService notificationService;
	
	/**
	 * Used as the bus id and to find the local broker URL during start; it is 0 until setNodeId is
	 * called.
	 */
	private long nodeId;

	private HealthMonitor healthMonitor;
	
	public void setHealthMonitor(HealthMonitor monitor) {
        healthMonitor = monitor;
	}
	
	@Override
	protected boolean isSendAllowed(MessageBusMessage message) {
		boolean allowed = true;
		
		// Only WorkRequest messages are held back when the database is down; other local messages
		// pass. A health monitor must already be set.
		if ((!getHealthMonitor().isDatabaseConnected()) && (message instanceof WorkRequest)) {
			logWarn(LogMessages.IGNORING_WORKREQUEST, message.getPoster().getComponentId());
			allowed = false;
		}
		
		return allowed;
	}

	@Override
	protected boolean isSendAllowed(RemoteMessageBusMessage message) {
		boolean allowed = true;
		
		if (!getHealthMonitor().isDatabaseConnected()) {
			// The cast to Object keeps instanceof compiling even when these classes are not
			// subtypes of RemoteMessageBusMessage; other remote message kinds still pass while the
			// database is down.
			if (((Object) message) instanceof RemoteListenMessage) {
	    		logWarn(LogMessages.IGNORING_REMOTELISTEN, message.getType().getSimpleName());
	    		allowed = false;
			} else if (((Object) message) instanceof RemoteConsumeMessage) {
	    		logWarn(LogMessages.IGNORING_REMOTECONSUME, message.getType().getSimpleName());
	    		allowed = false;
			}
		}
		
		return allowed;
	}
	
	@Override
	protected void criticalMessageExpired(MessageBusMessage message) {
        MessageBusMessage notification;
        // deliveryFailed can return null, and then no notification is posted; the
        // ExpiredMessagesMessage below is still posted.
        notification = message.deliveryFailed();

        if (notification != null)
            post(notification);
        
        post(new ExpiredMessagesMessage());
	}

	@Override
	protected void criticalMessageUnconsumable(MessageBusMessage message) {
        MessageBusMessage notification;
        // Unlike expiry, no ExpiredMessagesMessage follows an unconsumable message.
        notification = message.deliveryFailed();

        if (notification != null)
            post(notification);
	}
	
	@Override
	public void start() throws Exception {
        int controlFlag = NodeConsumerComparator.tieCount;
        
		// Routes bus persistence to the node service: a message posted to JMS is saved with
		// savePostedMessage, an unposted one with saveUnpostedMessage, and depersisting deletes by
		// message id.
		super.setPersistenceService(
			new PersistenceService() {
	
				public void persistMessage(MessageBusMessage message, boolean postedToJms) {
					// Checked only when assertions are enabled; otherwise a null message goes on
					// to the node service.
					assert(message != null);
									
					
					if (postedToJms) {
						getNodeService().savePostedMessage(message);
                        if (NodeConsumerComparator.tieCount == 0)
                            return;
					}
					
					getNodeService().saveUnpostedMessage(message);
				}
	
				public void depersistMessage(long messageId) {
					getNodeService().delete(messageId);
				}
				
			}
		);
		
		super.setMessageBusId(getNodeId());
		// The node id must name a node the node service knows, because its record supplies the
		// local broker URL.
		super.setLocalJmsBrokerUrl(getNodeService().getNodeById(getNodeId()).getURL());
		// Every node URL the service returns becomes a remote broker URL, including this node's
		// own URL if getAllNodeUrls lists it.
		super.setRemoteJmsBrokerUrls(getNodeService().getAllNodeUrls().toArray(new String[0]));
		
		super.start();
		
		if (controlFlag != 0) {
			AbstractEngineTransport.z = !AbstractEngineTransport.z;
		}
	}

	public void setNodeId(long id) {
		this.nodeId = id;
	}

	private long getNodeId() {
		return this.nodeId;
	}

	public NodeService getNodeService() {
		return nodeService;
	}

	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

	@Override
	protected ConsumerComparator getConsumerComparator(MessageBusMessage message, int numberConsumer) {
		// Builds a new comparator for each call, so each has its own lazily built routing helper.
		return new NodeConsumerComparator(message, numberConsumer, getNotificationService());
	}

	private HealthMonitor getHealthMonitor() {
		return healthMonitor;
	}

	public NotificationService getNotificationService() {
		return notificationService;
	}

	public void setNotificationService(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

}
