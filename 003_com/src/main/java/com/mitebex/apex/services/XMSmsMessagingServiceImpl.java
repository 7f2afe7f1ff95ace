/*
 * Turns SMS provider events (delivery callbacks, send responses and recipient replies) into
 * message-bus messages and hands each to MessageDAO.injectMessage. Every builder goes through
 * createMessage for the status and response time. The String-ID overload also uses
 * XMSmsClientMessageHandler to split a client message ID into notification and node IDs, and looks
 * up the node name through NodeService. messageDAO and nodeService arrive by setter after
 * construction, so both must be set before any process method is called.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.communication.messages.DelinkNotificationsMessage;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.dao.MessageDAO;
import com.mitebex.apex.model.XMSmsStatus;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.services.clickatell.XMSmsClientMessageHandler;
import com.mitebex.apex.services.view.NodeService;
import com.mitebex.apex.services.view.XMSmsMessagingService;
import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.component.communication.MessageBusMessage;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Arrays;
import java.util.Date;

public class XMSmsMessagingServiceImpl extends FoundationObject implements
    XMSmsMessagingService {

  /**
   * Built once in the constructor and used only to parse notification and node IDs out of a client
   * message ID.
   */
  private final XMSmsClientMessageHandler messageHandler;
  private MessageDAO messageDAO;
  private NodeService nodeService;

  public XMSmsMessagingServiceImpl() {
    messageHandler = new XMSmsClientMessageHandler();
  }

  /**
   * Handles a delivery status callback and injects the matching message into the message bus.
   *
   * @param callbackAPIId callback API ID
   * @param messageId     client message ID, carrying the notification and node IDs
   * @param from          Message sent from address
   * @param to            Message sent to address
   * @param timestamp     Message delivery timestamp
   * @param charge        charge reported for the message
   * @param status        reported status of the message
   */
  @Override
  public void processCallback(String callbackAPIId, String messageId, String from, String to,
      Date timestamp, String charge, XMSmsStatus status) {

    logDebug(LogMessages.CLICKATELL_CALLBACK_RECEIVED, new Object[] {messageId});

    MessageBusMessage message;
    // Groups the provider status codes into notification event statuses: recipient receipt,
    // gateway acceptance, queueing, user cancellation, routing failure, and everything else as a
    // delivery failure; a null status throws NullPointerException at the switch.
    switch (status) {
      case RECEIVED_BY_RECIPIENT:
        message = generateProcessNotificationResponseMessage(NotificationEventStatus.DEVICE_DELIVERED,
            messageId, timestamp);
        break;
      case MESSAGE_RECEIVED_BY_GATEWAY:
      case DELIVERED_TO_GATEWAY:
        message = generateProcessNotificationResponseMessage(NotificationEventStatus.PROVIDER_DELIVERED,
            messageId, timestamp);
        break;
      case MESSAGE_QUEUED:
      case MESSAGE_QUEUED_FOR_LATER_DELIVERY:
        message = generateProcessNotificationResponseMessage(NotificationEventStatus.PROVIDER_QUEUED, messageId, timestamp);
        break;
      case USER_CANCELLED_MESSAGE_DELIVERY:
        message = generateProcessNotificationResponseMessage(NotificationEventStatus.DEVICE_ATTEMPT_FAILURE, messageId, timestamp);
        break;
      // Routing failures get no response event; a delink message detaches the notification instead
      // and records an audit entry with the unroutable-device text.
      case ROUTING_ERROR:
      case CANNOT_ROUTE:
        DelinkNotificationsMessage delink = new DelinkNotificationsMessage();
        // Wraps the single parsed notification ID as a one-element list.
        delink.setNotificationIds(Arrays.asList(messageHandler.parseNotificationId(messageId)));
        delink.setShouldAddAudit(true);
        delink.setAuditMessage(logString(LogMessages.UNROUTABLE_DEVICE, new Object[0]));
        message = delink;
        break;
      // Any status not listed above becomes a DELIVERY_FAILURE event whose text names the status
      // code and constant.
      default:
        message = createFailureMessage(messageId, timestamp, status);
        break;
    }

    if (message != null) {
      messageDAO.injectMessage(message);
    }

  }

  /**
   * Handles the provider's response to a send request.
   *
   * @param notificationId      The ID of the notification being sent
   * @param clientMessageNodeId The ID of the node
   * @param body                The body of the provider's response
   */
  @Override
  public void processStatusUpdate(Long notificationId, Long clientMessageNodeId, String body) {

    // The node is fetched before the branch because both outcomes stamp its ID and name onto the
    // message; a null node throws NullPointerException.
    Node node = nodeService.getNodeById(clientMessageNodeId);

    ProcessNotificationResponseMessage message;
    // Success is judged only by whether the response body contains "ID: "; any other body,
    // including an empty one, is a failure, and a null body throws NullPointerException.
    if (body.contains("ID: ")) {
      logDebug(LogMessages.CLICKATELL_DELIVERED, new Object[] {notificationId});
      message = generateProcessNotificationResponseMessage(
          NotificationEventStatus.PROVIDER_DELIVERED, notificationId, new Date());
    } else {
      logError(LogMessages.CLICKATELL_ERROR_REPORTED, new Object[] {body, notificationId});
      message = generateProcessNotificationResponseMessage(NotificationEventStatus.DELIVERY_FAILURE, notificationId, new Date());
      // The provider's raw body becomes the failure text and the failure is marked as a provider
      // failure.
      message.setMessage(body);
      message.setProtocolProviderFailure(true);
    }

    message.setNodeId(node.getId());
    message.setNodeName(node.getName());

    messageDAO.injectMessage(message);

  }

  /**
   * Handles a reply sent back by a recipient.
   *
   * @param msgNodeId         callback API ID
   * @param notificationId    The ID of the notification being replied to
   * @param fromAddr          Message sent from address
   * @param toAddr            Message sent to address
   * @param timestamp         Message delivery timestamp
   * @param charset           Charset used in the message
   * @param udh               User Data Header of message
   * @param incomingReplyText Text sent back by the recipient
   */
  @Override
  public void processTwoWayMessage(String msgNodeId, Long notificationId, String fromAddr, String toAddr,
                                   Date timestamp, String charset, String udh, String incomingReplyText) {

    logDebug(LogMessages.CLICKATELL_TWO_WAY_MSG_RECEIVED, new Object[]{notificationId, incomingReplyText});

    // The Long overload is used here, so this message carries the notification ID but no node ID
    // or node name.
    ProcessNotificationResponseMessage message =
        generateProcessNotificationResponseMessage(NotificationEventStatus.RECEIVED_RESPONSE,
            notificationId, timestamp);

    // Trims only text that StringUtility reports as non-empty; other values are stored as they
    // arrived.
    if (!StringUtility.isEmptyString(incomingReplyText)) {
      incomingReplyText = incomingReplyText.trim();
    }

    // The reply and the sender's address travel as named string values on the message.
    message.setStringValue("reply", incomingReplyText);
    message.setStringValue("replier_address", fromAddr);
    messageDAO.injectMessage(message);
  }

  /**
   * Sets only the target notification ID; the caller supplies any node details.
   */
  private ProcessNotificationResponseMessage generateProcessNotificationResponseMessage(
      NotificationEventStatus status, Long notifactionId, Date timeStamp) {

    ProcessNotificationResponseMessage notificationEvent = createMessage(status, timeStamp);

    notificationEvent.setTargetNotificationId(notifactionId);

    return notificationEvent;
  }

  /**
   * Gets both IDs from the one client message ID string, then resolves the node through
   * NodeService so the event carries the node's name as well as its ID.
   */
  private ProcessNotificationResponseMessage generateProcessNotificationResponseMessage(
      NotificationEventStatus status, String messageId, Date timeStamp) {

    ProcessNotificationResponseMessage notificationEvent = createMessage(status, timeStamp);

    notificationEvent.setTargetNotificationId(messageHandler.parseNotificationId(messageId));

    Long nodeId = messageHandler.parseNodeId(messageId);
    notificationEvent.setNodeId(nodeId);
    Node node = nodeService.getNodeById(nodeId);

    notificationEvent.setNodeName(node.getName());

    return notificationEvent;
  }

  /**
   * Shared base for every response event: status, response time and a fixed
   * HTTP_CLIENT_DEVICE_ENGINE component type.
   */
  private ProcessNotificationResponseMessage createMessage(NotificationEventStatus status, Date timeStamp) {
    ProcessNotificationResponseMessage notificationEvent =
        new ProcessNotificationResponseMessage();
    notificationEvent.setStatus(status);
    // Stores epoch milliseconds, so a null timestamp throws NullPointerException here.
    notificationEvent.setResponseTime(timeStamp.getTime());

    notificationEvent.setComponentType(ComponentType.HTTP_CLIENT_DEVICE_ENGINE);
    return notificationEvent;
  }

  private ProcessNotificationResponseMessage createFailureMessage(String messageId, Date timestamp, XMSmsStatus status) {
    // Gives "Delivery Error: " then the status code, then the enum constant name in square
    // brackets.
    String errorMessage = "Delivery Error: " + status.getStatusCode() + " [" + status.toString() + "]";
    ProcessNotificationResponseMessage message =
        generateProcessNotificationResponseMessage(NotificationEventStatus.DELIVERY_FAILURE,
            messageId, timestamp);
    // The same error text is stored both as the "message" string value and as the message text.
    message.setStringValue("message", errorMessage);
    message.setProtocolProviderFailure(true);
    message.setMessage(errorMessage);
    return message;
  }

  /**
   * Injected after construction; processCallback, processStatusUpdate and processTwoWayMessage
   * need it set.
   */
  public void setMessageDAO(MessageDAO messageDAO) {
    this.messageDAO = messageDAO;
  }

  public void setNodeService(NodeService nodeService) {
    this.nodeService = nodeService;
  }
}
