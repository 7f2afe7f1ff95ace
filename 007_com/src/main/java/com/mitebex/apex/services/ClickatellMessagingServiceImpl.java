/*
 * Turns Clickatell SMS gateway delivery callbacks, status updates and two-way replies into
 * ProcessNotificationResponseMessage objects and hands each one to MessageDAO.injectMessage. Every
 * message is built by createMessage, which sets status, response time and component type. The
 * String overload of generateProcessNotificationResponseMessage then parses the notification and
 * node ids from the callback id. The Long overload takes the notification id directly. messageDAO
 * and nodeService are shared, setter-injected state, and both must be set before any process
 * method is called, because every path dereferences them.
 */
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

public class ClickatellMessagingServiceImpl extends FoundationObject
        implements ClickatellMessagingService {

    /**
     * Set through setMessageDAO; every process method injects through it without a null check.
     */
    private MessageDAO messageDAO;
    /**
     * Used to resolve node names; a lookup happens on both status-update branches and in every
     * callbackId-based message.
     */
    private NodeService nodeService;
    /**
     * One per service instance; used only to split a callback id into notification and node ids.
     */
    private final ClickatellClientMessageHandler messageHandler = new ClickatellClientMessageHandler();

    /**
     * Decoded once at class load. Indices 0 and 2 are fragments of the failure detail text and 1
     * is that detail's key. Index 3 is the marker that makes a status update count as delivered,
     * and 4 and 5 are the keys for the sender number and reply type.
     */
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    // Reverses the XOR encoding applied to the string constants.
    private static String decode(String encoded) {
        // The key cycles through five values by position, so index 7 uses the case-2 key. XOR is
        // its own inverse, so the same routine would also encode.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
            case 0:
                key = 83;
                break;
            case 1:
                key = 107;
                break;
            case 2:
                key = 76;
                break;
            case 3:
                key = 117;
                break;
            default:
                key = 27;
                break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public void processCallback(String apiMsgId, String callbackId,
            String messageId, String clientReferenceId, Date deliveryDate,
            String errorDescription, ClickatellStatus type) {
        ProcessNotificationResponseMessage mdm;

        logDebug(LogMessages.CLICKATELL_CALLBACK_RECEIVED,
                new Object[]{callbackId});
        // Gateway statuses collapse onto a few NotificationEventStatus values; for example,
        // MESSAGE_QUEUED and MESSAGE_QUEUED_FOR_LATER_DELIVERY both become PROVIDER_QUEUED.
        switch (type) {
        case ERROR_WITH_MESSAGE:
        case ERROR_DELIVERING_MESSAGE:
        case MESSAGE_EXPIRED:
        case OUT_OF_CREDIT:
        case ROUTING_ERROR:
            mdm = createFailureMessage(callbackId, deliveryDate, type);
            break;
        // A user cancellation is reported as a device attempt failure, without the
        // provider-failure flag or status detail added by createFailureMessage.
        case USER_CANCELLED_MESSAGE_DELIVERY:
            mdm = generateProcessNotificationResponseMessage(
                    NotificationEventStatus.DEVICE_ATTEMPT_FAILURE, callbackId,
                    deliveryDate);
            break;
        case MESSAGE_QUEUED:
        case MESSAGE_QUEUED_FOR_LATER_DELIVERY:
            mdm = generateProcessNotificationResponseMessage(
                    NotificationEventStatus.PROVIDER_QUEUED, callbackId,
                    deliveryDate);
            break;
        case DELIVERED_TO_GATEWAY:
        case MESSAGE_RECEIVED_BY_GATEWAY:
            mdm = generateProcessNotificationResponseMessage(
                    NotificationEventStatus.PROVIDER_DELIVERED, callbackId,
                    deliveryDate);
            break;
        case RECEIVED_BY_RECIPIENT:
            mdm = generateProcessNotificationResponseMessage(
                    NotificationEventStatus.DEVICE_DELIVERED, callbackId,
                    deliveryDate);
            break;
        // Any status not listed is treated like the explicit error cases, so it gets
        // DELIVERY_FAILURE with its code and name.
        default:
            mdm = createFailureMessage(callbackId, deliveryDate, type);
            break;
        }

        if (mdm != null) {
            messageDAO.injectMessage(mdm);
        }
    }

    public void processStatusUpdate(Long notificationId, Long nodeId,
            String statusInfo) {
        ProcessNotificationResponseMessage mdm;
        // The node is looked up before branching because both branches dereference it for id and
        // name.
        Node node = nodeService.getNodeById(nodeId);
        // A status counts as delivered only if statusInfo contains the marker anywhere; every
        // other text, including an empty one, is a failure.
        if (statusInfo.indexOf(STRINGS[3]) >= 0) {
            logDebug(LogMessages.CLICKATELL_DELIVERED, new Object[]{notificationId});
            mdm = generateProcessNotificationResponseMessage(
                    NotificationEventStatus.PROVIDER_DELIVERED, notificationId,
                    new Date());
            mdm.setNodeId(node.getId());
            mdm.setNodeName(node.getName());
            messageDAO.injectMessage(mdm);
        } else {
            logDebug(LogMessages.CLICKATELL_ERROR_REPORTED, new Object[]{statusInfo,
                    notificationId});
            mdm = generateProcessNotificationResponseMessage(
                    NotificationEventStatus.DELIVERY_FAILURE, notificationId,
                    new Date());
            // The raw status text is kept as the message so the failure reason reaches downstream
            // handling.
            mdm.setMessage(statusInfo);
            mdm.setProtocolProviderFailure(true);
            mdm.setNodeId(node.getId());
            mdm.setNodeName(node.getName());
            messageDAO.injectMessage(mdm);
        }
    }

    public void processTwoWayMessage(String apiMsgId, Long notificationId,
            String fromNumber, String toNumber, Date receivedDate,
            String messageId, String text, String type) {
        logDebug(LogMessages.CLICKATELL_TWO_WAY_MSG_RECEIVED, new Object[]{notificationId,
                type});
        ProcessNotificationResponseMessage mdm = generateProcessNotificationResponseMessage(
                NotificationEventStatus.RECEIVED_RESPONSE, notificationId,
                receivedDate);
        // The type is trimmed only when StringUtility reports it non-empty; otherwise it is stored
        // as received.
        if (!StringUtility.isEmptyString(type)) {
            type = type.trim();
        }
        mdm.setStringValue(STRINGS[5], type);
        mdm.setStringValue(STRINGS[4], fromNumber);
        messageDAO.injectMessage(mdm);
    }

    /**
     * Used when the notification id is already known as a Long; unlike the String overload, it
     * sets no node.
     */
    private ProcessNotificationResponseMessage generateProcessNotificationResponseMessage(
            NotificationEventStatus responseType, Long notificationId,
            Date responseTime) {

        ProcessNotificationResponseMessage mdm = createMessage(responseType, responseTime);
        mdm.setTargetNotificationId(notificationId);
        return mdm;
    }

    private ProcessNotificationResponseMessage generateProcessNotificationResponseMessage(
            NotificationEventStatus responseType, String callbackId,
            Date responseTime) {

        // Both ids are parsed from callbackId, and the node name comes from a NodeService lookup
        // of the parsed node id, so that node must exist.
        ProcessNotificationResponseMessage mdm = createMessage(responseType, responseTime);
        mdm.setTargetNotificationId(messageHandler.parseNotificationId(callbackId));

        Long nodeId = messageHandler.parseNodeId(callbackId);
        mdm.setNodeId(nodeId);
        mdm.setNodeName(nodeService.getNodeById(nodeId).getName());
        return mdm;
    }

    private ProcessNotificationResponseMessage createMessage(
            NotificationEventStatus responseType, Date responseTime) {
        ProcessNotificationResponseMessage mdm = new ProcessNotificationResponseMessage();
        mdm.setStatus(responseType);
        // Stored as epoch milliseconds, so the supplied date must be non-null.
        mdm.setResponseTime(responseTime.getTime());
        mdm.setComponentType(ComponentType.HTTP_CLIENT_DEVICE_ENGINE);
        return mdm;
    }

    private ProcessNotificationResponseMessage createFailureMessage(
            String callbackId, Date date, ClickatellStatus type) {
        ProcessNotificationResponseMessage mdm = generateProcessNotificationResponseMessage(
                NotificationEventStatus.DELIVERY_FAILURE, callbackId,
                date);
        // The detail text is built as STRINGS[2] + status code + STRINGS[0] + type.toString(); for
        // ROUTING_ERROR it ends with that constant's code, the separator and its toString text.
        mdm.setStringValue(
                STRINGS[1],
                STRINGS[2]
                        + type.getStatusCode() + STRINGS[0] + type.toString());
        mdm.setProtocolProviderFailure(true);
        return mdm;
    }

    /**
     * Must be called before any process method.
     */
    public void setMessageDAO(MessageDAO messageDAO) {
        this.messageDAO = messageDAO;
    }

    /**
     * Must be called before any process method or callback handling.
     */
    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }
}
