/*
 * Builds the status messages the device engine sends back: ProcessNotificationResponseMessage for
 * notification events and ContactSessionStatusMessage for contact sessions. Every notification
 * builder goes through createNotificationEvent, which sets status, target id, current time and
 * node details, then adds its own fields. String parameter keys come from the STRINGS array, built
 * once when the class loads. One shared instance is handed out by getInstance.
 */
package com.mitebex.apex.component.device.engine;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.broker.process.scriptObjects.UserSessionStatus;
import com.mitebex.apex.component.communication.messages.ContactSessionStatusMessage;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.model.engines.providers.ProtocolServiceProvider;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.foundation.utility.NonNullElementArrayList;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Date;

public class NotificationStatusEventFactory extends TelviRoObject {
    // message parameter names, stored encoded
    private static final String[] STRINGS = {decode(""), decode(""), decode(""), decode("")};

    private static NotificationStatusEventFactory instance =null;

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized NotificationStatusEventFactory getInstance(){
        if(instance==null){
            instance = new NotificationStatusEventFactory();
        }
        return instance;
    }

    public ProcessNotificationResponseMessage createQueryRequestEvent(long notificationId, NonNullElementArrayList<String> ids, Node node) {
        // A query request carries PROVIDER_DELIVERED status, and its ids use the same key as the
        // call ids in createProviderDeliveredEvent.
        ProcessNotificationResponseMessage message = createNotificationEvent(notificationId, NotificationEventStatus.PROVIDER_DELIVERED, node);
        message.setStringListValue(STRINGS[3], ids);
        return message;
    }

    public ProcessNotificationResponseMessage createResponseEvent(long notificationId, Node node, String response, String responseString) {
        ProcessNotificationResponseMessage message = createNotificationEvent(notificationId, NotificationEventStatus.RECEIVED_RESPONSE, node);

        // Trimmed only when StringUtility reports it non-empty; otherwise it is stored as given.
        if (!StringUtility.isEmptyString(responseString)) {
            responseString = responseString.trim();
        }

        message.setStringValue(STRINGS[1], response);
        message.setStringValue(STRINGS[0], responseString);
        return message;
    }

    /**
     * Same as the four-argument form but also stores callId under the call id key.
     */
    public ProcessNotificationResponseMessage createResponseEvent(long notificationId, Node node, String response, String responseString, String callId) {
        ProcessNotificationResponseMessage message = createNotificationEvent(notificationId, NotificationEventStatus.RECEIVED_RESPONSE, node);

        if (!StringUtility.isEmptyString(responseString)) {
            responseString = responseString.trim();
        }

        message.setStringValue(STRINGS[1], response);
        message.setStringValue(STRINGS[0], responseString);
        message.setStringValue(STRINGS[2], callId);
        return message;
    }

    public ProcessNotificationResponseMessage createProviderDeliveredEvent(long notificationId, Node node, String[] callIds) {
        ProcessNotificationResponseMessage message = createProviderDeliveredEvent(notificationId, node);
        // The list is added only when the first element is non-empty. Example: {"a", "", "b"}
        // gives [a, b], while {"", "a"} adds no list.
        if (callIds != null && callIds.length > 0 && !StringUtility.isEmptyString(callIds[0])) {
            NonNullElementArrayList<String> callIdList = new NonNullElementArrayList<String>();
            for (int index = 0; index < callIds.length; index++) {
                if (!StringUtility.isEmptyString(callIds[index])) {
                    callIdList.add(callIds[index]);
                }
            }
            message.setStringListValue(STRINGS[3], callIdList);
        }
        return message;
    }

    public ProcessNotificationResponseMessage createProviderDeliveredEvent(long notificationId, Node node) {
        return createNotificationEvent(notificationId, NotificationEventStatus.PROVIDER_DELIVERED, node);
    }

    public ProcessNotificationResponseMessage createDeviceDeliveredEvent(long notificationId, Node node) {
        return createNotificationEvent(notificationId, NotificationEventStatus.DEVICE_DELIVERED, node);
    }

    public ProcessNotificationResponseMessage createConnectionFailureNotificationEvent(long notificationId,
        String failureMessage,Node node, boolean providerFailure) {
        ProcessNotificationResponseMessage message = createNotificationEvent(notificationId,
            NotificationEventStatus.CONNECTION_FAILURE, node);
        // The failure text goes into the message body rather than a keyed string value, with a
        // flag telling whether the provider failed.
        message.setMessage(failureMessage);
        message.setProtocolProviderFailure(providerFailure);
        return message;
    }

    public ProcessNotificationResponseMessage createDeliveryFailureNotificationEvent(long notificationId,
        String failureMessage, Node node, boolean providerFailure) {
        ProcessNotificationResponseMessage message = createNotificationEvent(notificationId,
            NotificationEventStatus.DELIVERY_FAILURE, node);
        message.setMessage(failureMessage);
        message.setProtocolProviderFailure(providerFailure);
        return message;
    }

    /**
     * node is dereferenced with no null check, so a null node throws NullPointerException here,
     * unlike createNotificationEvent.
     */
    public ContactSessionStatusMessage createContactEvent(long contactSessionId, UserSessionStatus userSessionStatus,
                                                          Node node, Integer lineNumber,
                                                          ProtocolServiceProvider protocolServiceProvider, Long liveNotificationId) {
        ContactSessionStatusMessage message = new ContactSessionStatusMessage();
        message.setContactSessionId(contactSessionId);
        message.setStatus(userSessionStatus);
        message.setNodeId(node.getId());
        message.setLineNumber(lineNumber);
        // Provider id and live notification id are set only when given, leaving the message
        // defaults otherwise.
        if (protocolServiceProvider != null) {
            message.setProtocolProviderId(protocolServiceProvider.getId());
        }
        if (liveNotificationId != null) {
            message.setLiveNotificationId(liveNotificationId);
        }
        return message;
    }

    public ProcessNotificationResponseMessage createNotificationEvent(long notificationId, NotificationEventStatus status, Node node) {
        ProcessNotificationResponseMessage message = new ProcessNotificationResponseMessage();
        message.setStatus(status);
        message.setTargetNotificationId(notificationId);
        // Response time is milliseconds since the epoch, taken when the message is built.
        message.setResponseTime((new java.util.Date()).getTime());
        // A null node is allowed; the message then simply has no node id or name.
        if (node != null) {
            message.setNodeId(node.getId());
            message.setNodeName(node.getName());
        }
        return message;
    }

    // XOR-decodes an encoded string, cycling through five key values
    private static String decode(String encoded) {
        // Each char is XORed with a key picked by its index modulo 5, so the key repeats every
        // five chars. Applying the same XOR again gives back the input, and the result is interned
        // so equal keys share one String.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int keyValue;
            switch (index % 5) {
                case 0:
                    keyValue = 99;
                    break;
                case 1:
                    keyValue = 46;
                    break;
                case 2:
                    keyValue = 87;
                    break;
                case 3:
                    keyValue = 85;
                    break;
                default:
                    keyValue = 62;
                    break;
            }
            chars[index] = (char) (chars[index] ^ keyValue);
        }
        return new String(chars).intern();
    }

}
