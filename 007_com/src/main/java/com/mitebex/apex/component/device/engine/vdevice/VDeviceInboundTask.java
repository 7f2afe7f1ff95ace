/*
 * Receives one reply from a VDevice over an already accepted client socket and turns it into a
 * notification response event for the device engine. processMessages gives the socket from
 * setClient to the transport, reads a single reply, passes it to processOneMessage, and
 * disconnects in a finally block so the socket is closed even when reading fails. For device types
 * 1 and 3 the notification id and response text are parsed out with the configured keys; any other
 * type forwards the raw message. setClient must be called before processMessages.
 */
package com.mitebex.apex.component.device.engine.vdevice;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.exceptions.InvalidProtocolException;
import com.mitebex.apex.component.device.engine.misc.InboundMessageProcessor;
import com.mitebex.apex.component.device.engine.tasks.AbstractEngineTask;
import com.mitebex.apex.model.engines.settings.VDeviceEngineSetting;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.net.Socket;

/**
 * The service task for receiving ack/response messages from VDevice.
 */
public class VDeviceInboundTask extends AbstractEngineTask {
    /**
     * Accepted connection set through setClient and handed to the transport at the start of each
     * processMessages call.
     */
    private Socket client;

    /**
     * One processor per task instance, used only through getProcessor.
     */
    private final InboundMessageProcessor processor = new InboundMessageProcessor();

    // encoded strings, decoded once at class load
    private static final String[] STRINGS = {
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars(""))
    };

    @Override
    public EngineTransport createEngineTransport() {
        return new VDeviceInboundTransport();
    }

    @Override
    @SuppressExceptionLogging
    public void processMessages() {
        // Once shut down, it returns before touching the transport, so no streams are opened over
        // the socket.
        if (isShutdown()) {
            return;
        }
        VDeviceInboundTransport transport = (VDeviceInboundTransport) getEngineTransport();
        transport.setClientSocket(client);
        try {
            transport.connect();
            VDeviceReply rmsg = transport.receiveMessage();
            logDebug(LogMessages.LOG_MESSAGE_TRAFIC, STRINGS[0], rmsg.toPrintString());
            processOneMessage(rmsg);

        } catch (InvalidProtocolException e) {
            logError(LogMessages.VD_INVALID_REPLY);
        } catch (Exception e) {
            // stop closes the socket, which makes a blocked read fail, so exceptions raised after
            // shutdown are expected and not logged.
            if (!isShutdown()) {
                logError(LogMessages.UNHANDLED_EXCEPTION, getDeviceEngine().getProtocol().toString(), e);
            }
        } finally {
            // Runs after success and after either catch, so the accepted socket is not left open.
            transport.disconnect();
        }
    }

    /**
     * Emits at most one response event: types 1 and 3 only when the message is recognised as a
     * reply to a notification, any other type always, using the reply's own id and raw message.
     */
    private void processOneMessage(VDeviceReply rmsg) {
        final VDeviceEngineSetting apexSettings = (VDeviceEngineSetting) getDeviceEngine().getEngineSettings();
        final int devType = rmsg.getDeviceType();
        boolean useDefaultMessage = false;
        if (devType == 1 || devType == 3) {
            // The end marker depends on the type: '>' for type 1, a space for type 3.
            final char defaultEndNotificationKey = (devType == 1) ? '>' : ' ';
            String response = "";
            // For types 1 and 3, a message that is not recognised is dropped without an event.
            if (getProcessor().isAPEReplyMessag(rmsg.getMessage(), apexSettings.getNotificationKey(devType), defaultEndNotificationKey)) {
                final long notifId = getProcessor().extractNotifiationId(rmsg.getMessage(), apexSettings.getNotificationKey(devType),
                        defaultEndNotificationKey);
                String endResponseKey = apexSettings.getResponseKey(devType);
                // Only type 1 gets the fallback end key; type 3 keeps an empty configured key.
                if (StringUtility.isEmptyString(endResponseKey) && devType == 1) {
                    endResponseKey = STRINGS[2]; // default end key when none is configured
                }
                // The response is looked up in order: subject, then message body, then a user
                // string, and each later step runs only when the earlier one gave an empty result.
                if (!StringUtility.isEmptyString(rmsg.getSubject())) {
                    response = getProcessor().extractResponseFromSubject(rmsg.getSubject(), endResponseKey);
                }
                if (StringUtility.isEmptyString(response)) {
                    response = getProcessor().extractResponse(rmsg.getMessage(), endResponseKey, apexSettings.getResponseMessage(devType));
                }
                if (StringUtility.isEmptyString(response)) {
                    response = getDeviceEngine().getUserStrings().getString(STRINGS[1]);
                }
                final ProcessNotificationResponseMessage respMsg = NotificationStatusEventFactory.getInstance().createResponseEvent(notifId,
                        getDeviceEngine().getNode(), rmsg.getSubject(), response);
                getDeviceEngine().updateEvent(respMsg);
            }
        } else {
            useDefaultMessage = true;
        }
        // True only for device types other than 1 and 3.
        if (useDefaultMessage) {
            // pass whatever VDevice sends
            final ProcessNotificationResponseMessage respMsg = NotificationStatusEventFactory.getInstance().createResponseEvent(rmsg.getId(),
                    getDeviceEngine().getNode(), rmsg.getSubject(), rmsg.getMessage());
            getDeviceEngine().updateEvent(respMsg);
        }
    }

    /**
     * Closing the transport here unblocks a pending receiveMessage in processMessages.
     */
    @Override
    protected void stop() {
        EngineTransport transport = getEngineTransport();
        if (transport != null) {
            transport.disconnect();
        }
    }

    public void setClient(Socket client) {
        this.client = client;
    }

    private InboundMessageProcessor getProcessor() {
        return processor;
    }

    /**
     * Only a one-character array is changed here, by XORing its single char with 0x15; longer
     * arrays pass through unchanged.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x15;
        }
        return chars;
    }

    /**
     * XORs each char in place with a key picked by its position mod 5, for example position 7
     * gives 7 % 5 = 2 and key 45, then builds an interned string.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 51;
                    break;
                case 2:
                    key = 45;
                    break;
                case 3:
                    key = 10;
                    break;
                default:
                    key = 21;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
