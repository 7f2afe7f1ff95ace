package com.mitebex.apex.services;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.dao.MessageDAO;
import com.mitebex.apex.model.ClickatellStatus;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.services.clickatell.ClickatellClientMessageHandler;
import com.mitebex.apex.services.view.ClickatellMessagingService;
import com.mitebex.apex.services.view.NodeService;
import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Date;

/**
 * Turns Clickatell delivery callbacks, send replies and two-way replies into
 * ProcessNotificationResponseMessages and injects them through messageDAO. Both collaborators come
 * in through setters and must be set before any process method runs.
 */
public class ClickatellMessagingServiceImpl extends FoundationObject implements ClickatellMessagingService {
    
    private MessageDAO messageDAO;
    private NodeService nodeService;
    
    /**
     * One handler per service instance; it decodes both the notification id and the node id out of
     * a cliMsgId.
     */
    private final ClickatellClientMessageHandler messageHandler = new ClickatellClientMessageHandler();
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void processCallback(String apiId, String cliMsgId, String from, String to,
            Date timeStamp, String charge, ClickatellStatus status) {
        
        logDebug(LogMessages.CLICKATELL_CALLBACK_RECEIVED, new Object[]{cliMsgId});
        
        ProcessNotificationResponseMessage message;
        
        // A null status throws NullPointerException here, since Java cannot switch on a null enum.
        switch (status) {
            case RECEIVED_BY_RECIPIENT:
                //SMS Message has been delivered to the device
                message = generateProcessNotificationResponseMessage(
                    NotificationEventStatus.DEVICE_DELIVERED, cliMsgId, timeStamp);
                
                break;
            case MESSAGE_RECEIVED_BY_GATEWAY:
            case DELIVERED_TO_GATEWAY:
                //SMS Message has been received by the cellular provider
                message = generateProcessNotificationResponseMessage(
                    NotificationEventStatus.PROVIDER_DELIVERED, cliMsgId, timeStamp);
                
                break;
            case MESSAGE_QUEUED:
            case MESSAGE_QUEUED_FOR_LATER_DELIVERY:
                //SMS Message has been queued by Clickatell
                message = generateProcessNotificationResponseMessage(
                    NotificationEventStatus.PROVIDER_QUEUED, cliMsgId, timeStamp);
                
                break;
            // All five error statuses become DELIVERY_FAILURE, with the Clickatell status code in
            // the text and the provider-failure flag set.
            case OUT_OF_CREDIT:
            case ERROR_DELIVERING_MESSAGE:
            case ERROR_WITH_MESSAGE:
            case ROUTING_ERROR:
            case MESSAGE_EXPIRED:
                //Error during call to Clickatell or during Clickatell processing
                message = createFailureMessage(cliMsgId, timeStamp, status);
                
                break;
            // Cancellation is reported as DEVICE_ATTEMPT_FAILURE, so it does not get the failure
            // text or the provider-failure flag.
            case USER_CANCELLED_MESSAGE_DELIVERY: {
                //User cancelled the delivery, I. e. sent a STOP message to the pager
                message = generateProcessNotificationResponseMessage(
                    NotificationEventStatus.DEVICE_ATTEMPT_FAILURE, cliMsgId, timeStamp);
                //TODO should we add a NotificationEventStatus for user cancelled message delivery?
                break;
            }
            // Any status not listed above, including a constant added to ClickatellStatus later,
            // is reported as a delivery failure until it is mapped here.
            default:
                //Shouldn't ever fall to this case, but just in case
                message = createFailureMessage(cliMsgId, timeStamp, status);
                
                break;
        }
        
        if (message != null) {
            messageDAO.injectMessage(message);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void processStatusUpdate(Long notificationId, Long nodeId, String msgBody) {
        // The node's id and name are copied onto the message whichever branch runs below.
        Node node = nodeService.getNodeById(nodeId);
        
        //Reply from Clickatell is expected to either have the Clientmsgid ("apiMsgId") ...	
        //OR the word ERROR, followed by juicy stuff
        ProcessNotificationResponseMessage message;
        
        // Any body containing "ID: " anywhere counts as success; everything else, including an
        // empty body, is a failure. A null msgBody throws NullPointerException here.
        if (msgBody.indexOf("ID: ") >= 0) {
            //the msgBody contains the apiMsgId the message was sent on
            logDebug(LogMessages.CLICKATELL_DELIVERED, new Object[]{notificationId});
            // The reply carries no timestamp, so the current time is used as the response time.
            message = generateProcessNotificationResponseMessage(
                    NotificationEventStatus.PROVIDER_DELIVERED, notificationId, new Date());
            
        } else {
            logDebug(LogMessages.CLICKATELL_ERROR_REPORTED, new Object[]{msgBody, notificationId});
            message = generateProcessNotificationResponseMessage(
                NotificationEventStatus.DELIVERY_FAILURE, notificationId, new Date());
            // The raw reply text is kept on failures so the provider's error detail is not lost.
            message.setMessage(msgBody);
            message.setProtocolProviderFailure(true);
        }
        
        message.setNodeId(node.getId());
        message.setNodeName(node.getName());
        
        messageDAO.injectMessage(message);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void processTwoWayMessage(String apiId, Long notificationId, String from, String to,
            Date timeStamp, String charset, String udh, String msgBody) {
        
        logDebug(LogMessages.CLICKATELL_TWO_WAY_MSG_RECEIVED, new Object[]{notificationId, msgBody});
        ProcessNotificationResponseMessage message = generateProcessNotificationResponseMessage(
                NotificationEventStatus.RECEIVED_RESPONSE, notificationId, timeStamp);
        
        //Clickatell is fond of putting new lines in the response, so we trim off those here
        if (!StringUtility.isEmptyString(msgBody)) {
            msgBody = msgBody.trim();
        }
        message.setStringValue("reply", msgBody);
        message.setStringValue("replier_address", from);
        
        messageDAO.injectMessage(message);
    }

    /**
     * Used when the notification id is already known; node id and name are left for the caller to
     * set.
     */
    private ProcessNotificationResponseMessage generateProcessNotificationResponseMessage(
            NotificationEventStatus status, Long notifactionId, Date timeStamp) {
        
        //Shared code for creating all the ProcessNotificationResponseMessages
        ProcessNotificationResponseMessage notificationEvent = createMessage(status, timeStamp);
        
        notificationEvent.setTargetNotificationId(notifactionId);
        
        return notificationEvent;
    }
    
    /**
     * Used for callbacks: the notification id and the node id are both decoded from cliMsgId, and
     * each call does a node lookup to fill in the node name.
     */
    private ProcessNotificationResponseMessage generateProcessNotificationResponseMessage(
            NotificationEventStatus status, String cliMsgId, Date timeStamp) {
        
        //Shared code for creating all the ProcessNotificationResponseMessages
        ProcessNotificationResponseMessage notificationEvent = createMessage(status, timeStamp);
        
        notificationEvent.setTargetNotificationId(messageHandler.parseNotificationId(cliMsgId));
        
        //Set the nodeId on the message
        Long nodeId = messageHandler.parseNodeId(cliMsgId);
        notificationEvent.setNodeId(nodeId);
        //Set the node name on the message
        Node node = nodeService.getNodeById(nodeId);
        notificationEvent.setNodeName(node.getName());
        
        return notificationEvent;
    }
    
    private ProcessNotificationResponseMessage createMessage(NotificationEventStatus status,
            Date timeStamp) {
        //Shared code for creating all the ProcessNotificationResponseMessages
        ProcessNotificationResponseMessage notificationEvent = new ProcessNotificationResponseMessage();
        notificationEvent.setStatus(status);
        
        // timeStamp must not be null; it is stored as milliseconds since the epoch.
        notificationEvent.setResponseTime(timeStamp.getTime());
        // Every message built here is tagged HTTP_CLIENT_DEVICE_ENGINE, whichever entry point
        // created it.
        notificationEvent.setComponentType(ComponentType.HTTP_CLIENT_DEVICE_ENGINE);
        
        return notificationEvent;
    }
    
    private ProcessNotificationResponseMessage createFailureMessage(String cliMsgId, Date timeStamp,
            ClickatellStatus status) {
        //Shared code for creating all the Failure Messages
        ProcessNotificationResponseMessage message = generateProcessNotificationResponseMessage(
                NotificationEventStatus.DELIVERY_FAILURE, cliMsgId, timeStamp);
        
        // Text has the form "Delivery Error: <statusCode> [<status.toString()>]".
        message.setStringValue("message", "Delivery Error: " + status.getStatusCode() + " [" + status.toString() + "]");
        
        message.setProtocolProviderFailure(true);
        
        return message;
    }
    
    /**
     * Sets the messageDAO field
     * @param messageDAO
     */
    public void setMessageDAO(MessageDAO messageDAO) {
        this.messageDAO = messageDAO;
    }
    
    /**
     * Sets the nodeService field
     * @param nodeService
     */
    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }
}
