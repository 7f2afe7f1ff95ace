/*
 * Builds status messages that report notification progress and contact session state. Every method
 * returning a ProcessNotificationResponseMessage starts from createNotificationEvent, which stamps
 * the status, the target notification ID, the current time and optional node details. Each caller
 * then adds its own fields: a string list of device or variable IDs, response variable and
 * evaluation strings, a failure message, or a provider-failure flag. The keys for those fields
 * come from four strings decoded once when the class loads, and callers share them through one
 * lazily created instance. Contact session events take a separate path and are built as
 * ContactSessionStatusMessage.
 */
package com.mitebex.apex.component.device.engine;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.communication.messages.ContactSessionStatusMessage;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.model.engines.providers.ProtocolServiceProvider;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.notifications.ContactResponseEventStatus;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.foundation.utility.NonNullElementArrayList;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Date;

public class NotificationStatusEventFactory extends TelviRoObject {
    /**
     * Stays null until the first getInstance call creates the instance.
     */
    private static NotificationStatusEventFactory instance;
    /**
     * Holds the field keys in a fixed order that the create methods use by index. Index 3 keys the
     * string list, indexes 1 and 2 key the variable ID and the evaluation, and index 0 keys the
     * full response.
     */
    private static final String[] strings;

    static {
        // Runs once at class load, so every message built later uses the same interned key
        // instances.
        String[] decoded = new String[4];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        strings = decoded;
        instance = null;
    }

    /**
     * Reverses the XOR obfuscation of a string constant, using a key that cycles every five characters.
     */
    private static String decode(String encoded) {
        // Works on a copy of the characters, so the input string is left unchanged.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The position modulo 5 picks the key, so characters 0, 5, 10 and so on share the
            // first key.
            switch (i % 5) {
            case 0:
                key = 62;
                break;
            case 1:
                key = 27;
                break;
            case 2:
                key = 42;
                break;
            case 3:
                key = 73;
                break;
            default:
                key = 88;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal keys resolve to one shared String instance.
        return new String(chars).intern();
    }

    /**
     * Synchronization keeps two threads that call this at the same time from each creating their
     * own instance.
     */
    public static synchronized NotificationStatusEventFactory getInstance() {
        if(instance == null) {
            instance = new NotificationStatusEventFactory();
        }
        return instance;
    }

    /**
     * create query request event
     */
    public ProcessNotificationResponseMessage createQueryRequestEvent(long notificationID, NonNullElementArrayList<String> devices, Node node) {
        ProcessNotificationResponseMessage queryRequestEvent = createNotificationEvent(notificationID, NotificationEventStatus.PROVIDER_DELIVERED, node);
        // Uses the same list key as the variable ID list in createProviderDeliveredEvent, so a
        // receiver reads both lists from one field.
        queryRequestEvent.setStringListValue(strings[3], devices);
        return queryRequestEvent;
    }

    /**
     * create response event
     */
    public ProcessNotificationResponseMessage createResponseEvent(long notificationID, Node node, String variableID, String evaluation) {

        ProcessNotificationResponseMessage response = createNotificationEvent(notificationID, NotificationEventStatus.RECEIVED_RESPONSE, node);

        // The evaluation is trimmed only when StringUtility does not report it empty. Otherwise it
        // is stored as received.
        if (!StringUtility.isEmptyString(evaluation)) {
            evaluation = evaluation.trim();
        }
        // The variable ID is stored as passed, without trimming.
        response.setStringValue(strings[1], variableID);
        response.setStringValue(strings[2], evaluation);

        return response;
    }

    /**
     * create response event
     */
    public ProcessNotificationResponseMessage createResponseEvent(long notificationID, Node node, String variableID, String evaluation, String fullResponse) {

        ProcessNotificationResponseMessage response = createNotificationEvent(notificationID, NotificationEventStatus.RECEIVED_RESPONSE, node);

        if (!StringUtility.isEmptyString(evaluation)) {
            evaluation = evaluation.trim();
        }
        response.setStringValue(strings[1], variableID);
        response.setStringValue(strings[2], evaluation);
        // Differs from the four-argument overload only by also storing the full response under its
        // own key.
        response.setStringValue(strings[0], fullResponse);

        return response;
    }

    /**
     * create provider delivered event
     */
    public ProcessNotificationResponseMessage createProviderDeliveredEvent(long notificationID, Node node, String[] variableIDs) {
        ProcessNotificationResponseMessage providerNotificationEvent = createProviderDeliveredEvent(notificationID, node);
        // The list is attached only when the array is present and its first element is not empty.
        // For example, {"a", "", "b"} stores ["a", "b"], while {"", "b"} stores no list.
        if ((variableIDs != null) && !StringUtility.isEmptyString(variableIDs[0])) {
            NonNullElementArrayList<String> vars = new NonNullElementArrayList<String>();
            for(int i  = 0; i < variableIDs.length; i++) {
                // Empty entries after the first are skipped, not stored.
                if (!StringUtility.isEmptyString(variableIDs[i])) {
                    vars.add(variableIDs[i]);
                }
            }
            providerNotificationEvent.setStringListValue(strings[3], vars);
        }
        return providerNotificationEvent;
    }

    /**
     * create provider delivered event
     */
    public ProcessNotificationResponseMessage createProviderDeliveredEvent(long notificationID, Node node) {
        // A provider-delivered event built here carries no variable list.
        return createNotificationEvent(notificationID, NotificationEventStatus.PROVIDER_DELIVERED, node);
    }

    /**
     * create device delivered event
     */
    public ProcessNotificationResponseMessage createDeviceDeliveredEvent(long notificationID, Node node) {
        return createNotificationEvent(notificationID, NotificationEventStatus.DEVICE_DELIVERED, node);
    }

    /**
     * create a notification failure request event connection failure
     */
    public ProcessNotificationResponseMessage createConnectionFailureNotificationEvent(long notificationID, String message, Node node) {
        ProcessNotificationResponseMessage response = createNotificationEvent(notificationID, NotificationEventStatus.CONNECTION_FAILURE, node);
        // Sets the free-text failure reason on the message itself, not under a decoded key.
        response.setMessage(message);
        return response;
    }

    /**
     * create a notification failure request event for delivery failure
     */
    public ProcessNotificationResponseMessage createDeliveryFailureNotificationEvent(long notificationID, String message, Node node) {
        ProcessNotificationResponseMessage response = createNotificationEvent(notificationID, NotificationEventStatus.DELIVERY_FAILURE, node);
        response.setMessage(message);
        return response;
    }

    /**
     * create a notification failure request event for connection failure, telling whether the
     * protocol provider caused it
     */
    public ProcessNotificationResponseMessage createConnectionFailureNotificationEvent(long notificationID, String message, Node node, boolean providerFailure) {
        // Builds the plain connection failure first, then adds the flag, so both overloads produce
        // the same base message.
        ProcessNotificationResponseMessage response = createConnectionFailureNotificationEvent(notificationID, message, node);
        response.setProtocolProviderFailure(providerFailure);
        return response;
    }

    /**
     * create a notification failure request event for delivery failure, telling whether the
     * protocol provider caused it
     */
    public ProcessNotificationResponseMessage createDeliveryFailureNotificationEvent(long notificationID, String message, Node node, boolean providerFailure) {
        ProcessNotificationResponseMessage response = createDeliveryFailureNotificationEvent(notificationID, message, node);
        response.setProtocolProviderFailure(providerFailure);
        return response;
    }

    /**
     * create contact session event
     */
    public ContactSessionStatusMessage createContactEvent(long contactSessionID, ContactResponseEventStatus status, Node node, Integer lineNo, ProtocolServiceProvider protocol, Long sessionID) {
        // Does not go through createNotificationEvent, so this message gets no response time and
        // no node name.
        ContactSessionStatusMessage responseEvent = new ContactSessionStatusMessage();
        responseEvent.setContactSessionId(contactSessionID);
        responseEvent.setStatus(status);
        // The node is read without a null check, so callers must pass a non-null node.
        responseEvent.setNodeId(node.getId());
        responseEvent.setLineNumber(lineNo);
        // The provider ID and the live notification ID are set only when given, so a null leaves
        // them at whatever the new message holds by default.
        if (protocol != null) {
            responseEvent.setProtocolProviderId(protocol.getId());
        }
        if (sessionID != null) {
            responseEvent.setLiveNotificationId(sessionID);
        }
        return responseEvent;
    }

    /**
     * create a generic notification event
     */
    public ProcessNotificationResponseMessage createNotificationEvent(long notificationID, NotificationEventStatus status, Node node) {
        ProcessNotificationResponseMessage message = new ProcessNotificationResponseMessage();
        message.setStatus(status);
        message.setTargetNotificationId(notificationID);
        // The response time is the creation time in epoch milliseconds, not the time the
        // underlying event happened.
        message.setResponseTime((new Date()).getTime());
        // A null node is allowed here, and the message is then sent without a node ID or node
        // name.
        if (node != null) {
            message.setNodeId(node.getId());
            message.setNodeName(node.getName());
        }
        return message;
    }
}
