/*
 * Turns SMS provider events (delivery callbacks, status updates and inbound two-way replies) into
 * ProcessNotificationResponseMessage objects and injects each one through MessageDAO. Each public
 * entry point picks a NotificationEventStatus. Private helpers then build the message with that
 * status, a response time, a fixed component type and a target notification. For callbacks, the
 * notification and node ids are parsed out of a status string by the message handler, and the node
 * name is looked up through NodeService. Both setters must be called before any process method,
 * since every one of those methods dereferences the injected services.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.dao.MessageDAO;
import com.mitebex.apex.model.XMSmsStatus;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.services.clickatell.XMSmsClientMessageHandler;
import com.mitebex.apex.services.view.NodeService;
import com.mitebex.apex.services.view.XMSmsMessagingService;
import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Date;

/**
 * 
 * 	<p>XMSmsMessage Service Implementation Layer
 *
 */
public class XMSmsMessagingServiceImpl extends FoundationObject 
		implements XMSmsMessagingService
{
	private MessageDAO messageDAO;
	private NodeService nodeService;
	
	/**
	 * One handler per service instance, used only to parse notification and node ids out of
	 * callback status strings.
	 */
	private final XMSmsClientMessageHandler messageHandler = new XMSmsClientMessageHandler();

	/**
	 * Indices are fixed by position: 0 and 1 are two-way value keys, 2 is the delivered marker, 3
	 * is the failure value key, and 4 and 5 frame the failure text.
	 */
	private static final String[] STRINGS;

	//Text constants are stored encoded and decoded once when the class loads
	static {
		// Decoded once at class load, so every later lookup is a plain array read.
		String[] encoded = {"", "", "", "", "", ""};
		STRINGS = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			STRINGS[i] = decode(encoded[i]);
		}
	}

	/**
	 * XORs each character with the key for its position and interns the result, so equal constants
	 * share one instance. An empty input decodes to an empty string.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ keyAt(i));
		}
		return new String(chars).intern();
	}

	/**
	 * The key repeats every five positions, so position 7 gives 7 % 5 = 2, which maps to 66.
	 */
	private static int keyAt(int position) {
		switch (position % 5) {
			case 0:
				return 75;
			case 1:
				return 52;
			case 2:
				return 66;
			case 3:
				return 101;
			default:
				return 87;
		}
	}

	/**
	 * Maps the provider status to a notification event; for example,
	 * MESSAGE_QUEUED_FOR_LATER_DELIVERY becomes PROVIDER_QUEUED. socketKey is the only source of
	 * the notification and node ids. apiId, internalId, protocolId and protocolProviderMessage are
	 * not read here.
	 */
	public void processCallback(String internalId, String socketKey, String apiId,
			String protocolId, Date timestamp, String protocolProviderMessage,
			XMSmsStatus status) {
		logDebug(LogMessages.CLICKATELL_CALLBACK_RECEIVED,
				new Object[]{socketKey});
		
		ProcessNotificationResponseMessage message = null;
		
		switch (status) {
			//Inform UI that device delivered message
			case RECEIVED_BY_RECIPIENT:
				message = generateProcessNotificationResponseMessage(
					NotificationEventStatus.DEVICE_DELIVERED, socketKey, timestamp);
				break;
				
			//Delivered but not received by recipient
			case DELIVERED_TO_GATEWAY:
			case MESSAGE_RECEIVED_BY_GATEWAY:
				message = generateProcessNotificationResponseMessage(
						NotificationEventStatus.PROVIDER_DELIVERED, socketKey, timestamp);
					break;
			
			//Message is still queued at the provider
			case MESSAGE_QUEUED:
			case MESSAGE_QUEUED_FOR_LATER_DELIVERY:
				message = generateProcessNotificationResponseMessage(
					NotificationEventStatus.PROVIDER_QUEUED, socketKey, timestamp);
				break;
				
			//Cancelled delivery counts as a failed device attempt
			case USER_CANCELLED_MESSAGE_DELIVERY:
				message = generateProcessNotificationResponseMessage(
						NotificationEventStatus.DEVICE_ATTEMPT_FAILURE, socketKey, timestamp);
				break;
				
			//Message will not be delivered - report a delivery failure
			case ERROR_DELIVERING_MESSAGE:
			case ROUTING_ERROR:
			case ERROR_WITH_MESSAGE:
			case MESSAGE_EXPIRED:	
			case OUT_OF_CREDIT:
				// The failure path also records the provider status code and enum name in the
				// message text.
				message = createFailureMessage(socketKey, timestamp, status);
				break;
				
			default:
				//Unknown callback status, reported as a delivery failure
				message = createFailureMessage(socketKey, timestamp, status);
		}
		
		if (message != null) {
			messageDAO.injectMessage(message);
		}
	}
		
	/**
	 * A substring match of the delivered marker against protocolMessage decides between delivered
	 * and failure. Both branches use the current time rather than a provider timestamp, and both
	 * take node details from the orgId lookup.
	 */
	public void processStatusUpdate(Long notificationId, Long orgId, String protocolMessage) {
		//Look up the node for its id and name
		Node org = nodeService.getNodeById(orgId);
		
		ProcessNotificationResponseMessage message = null;
			
		if (protocolMessage.indexOf(STRINGS[2]) >= 0) {
			logDebug(LogMessages.CLICKATELL_DELIVERED, new Object[]{notificationId});
			
			//Inform the UI that the provider delivered the message
			message = generateProcessNotificationResponseMessage(
				NotificationEventStatus.PROVIDER_DELIVERED, notificationId, new Date());
			// The Long overload sets no node fields, so they are copied from the looked-up node
			// here.
			message.setNodeId(org.getId());
			message.setNodeName(org.getName());
			messageDAO.injectMessage(message);
		} else {
			logError(LogMessages.CLICKATELL_ERROR_REPORTED, new Object[]{protocolMessage, notificationId});
			
			//Inform the UI that the delivery failed
			message = generateProcessNotificationResponseMessage(
				NotificationEventStatus.DELIVERY_FAILURE, notificationId, new Date());
			// The raw provider text is kept as the failure message.
			message.setMessage(protocolMessage);
			message.setProtocolProviderFailure(true);
			message.setNodeId(org.getId());
			message.setNodeName(org.getName());
			messageDAO.injectMessage(message);
		}
	}
	
	/**
	 * Stores the reply text and apiId as string values under fixed keys, and the provider
	 * timestamp becomes the response time. No node fields are set.
	 */
	public void processTwoWayMessage(String sessionId, Long orgId, String apiId,
			String protocolId, Date timestamp, String mobileOriginatingNumber,
			String receivingPort, String text) {
		logDebug(LogMessages.CLICKATELL_TWO_WAY_MSG_RECEIVED,
				new Object[]{orgId, text});
		
		ProcessNotificationResponseMessage message = generateProcessNotificationResponseMessage(
				NotificationEventStatus.RECEIVED_RESPONSE, orgId, timestamp);
		if (!StringUtility.isEmptyString(text)) {
			// Surrounding whitespace is trimmed only when StringUtility reports the text as
			// non-empty.
			text = text.trim();
		}
		message.setStringValue(STRINGS[0], text);
		message.setStringValue(STRINGS[1], apiId);
		messageDAO.injectMessage(message);
	}
	
	/*
	 * 
	 *  Private Helper Methods
	 * 
	 */
	
	private ProcessNotificationResponseMessage generateProcessNotificationResponseMessage(NotificationEventStatus status, 
			Long orgId, Date timestamp) {
		// Sets the target notification id directly from the Long argument and leaves node fields
		// unset.
		ProcessNotificationResponseMessage responseMsg = createMessage(status, timestamp);
		responseMsg.setTargetNotificationId(orgId);	
		
		return responseMsg;
	}
	
	private ProcessNotificationResponseMessage generateProcessNotificationResponseMessage(NotificationEventStatus status, 
			String statusString, Date timestamp) {
		ProcessNotificationResponseMessage responseMsg = createMessage(status, timestamp);
		// The notification id, the node id and then the node name are all derived from the same
		// status string.
		responseMsg.setTargetNotificationId(messageHandler.parseNotificationId(statusString));	
		//Set the org id and name
		Long orgId = messageHandler.parseNodeId(statusString);
		responseMsg.setNodeId(orgId);
		responseMsg.setNodeName(this.nodeService.getNodeById(orgId).getName());
		
		return responseMsg;
	}
	
	private ProcessNotificationResponseMessage createMessage(NotificationEventStatus status, Date timestamp) {
		ProcessNotificationResponseMessage responseMsg = new ProcessNotificationResponseMessage();
		responseMsg.setStatus(status);
		// timestamp must be non-null; it is stored as epoch milliseconds.
		responseMsg.setResponseTime(timestamp.getTime());
		responseMsg.setComponentType(ComponentType.HTTP_CLIENT_DEVICE_ENGINE);
		return responseMsg;
	}
	
	private ProcessNotificationResponseMessage createFailureMessage(String statusString, Date timestamp, XMSmsStatus status) {
		 // Joins two constant pieces with the numeric status code and the enum name. The result is
		 // stored both as a string value and as the message.
		 String failureMsg = STRINGS[5] + status.getStatusCode() + STRINGS[4] + status.toString();
						                          	
		 ProcessNotificationResponseMessage message = generateProcessNotificationResponseMessage(
					NotificationEventStatus.DELIVERY_FAILURE, statusString, timestamp);
		 message.setStringValue(STRINGS[3], failureMsg);
		 message.setProtocolProviderFailure(true);
		 message.setMessage(failureMsg);
		 			 
		 return message;
	}

	public void setMessageDAO(MessageDAO messageDAO) {
		this.messageDAO = messageDAO;
	}
	
	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}
}
