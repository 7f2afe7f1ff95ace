/*
 * Handles one inbound virtual-device connection per run. processMessages gives the socket set by
 * setClient to the transport, reads one reply, turns it into a response event, passes it to the
 * engine through updateEvent, and then closes the connection. setClient must therefore be called
 * before processMessages. stop closes the same transport from outside, which ends a read that is
 * still waiting.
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
 * Virtual device inbound messages task. Handles the messages of one inbound client connection.
 * 
 */
public class VDeviceInboundTask extends AbstractEngineTask {

    /**
     * Shared helper for the notification-key check and for pulling the notification id and
     * response text out of a reply.
     */
    private final InboundMessageProcessor processor = new InboundMessageProcessor();
    /**
     * The socket accepted for this task. It stays null until setClient is called.
     */
    private Socket client;

    // obfuscated string constants
    private static final String[] STRINGS = {decode(""), decode(""), decode("")};

    @Override
    public EngineTransport createEngineTransport() {
        // processMessages casts the transport back to this type, so this must stay a
        // VDeviceInboundTransport.
        return new VDeviceInboundTransport();
    }

    @Override
    @SuppressExceptionLogging
    public void processMessages() {

        // After shutdown the task does nothing, so no further socket I/O is started.
        if (isShutdown()) {
            return;
        }

        VDeviceInboundTransport transport = (VDeviceInboundTransport) getEngineTransport();
        transport.setClientSocket(client);

        try {
            transport.connect();
            VDeviceReply reply = transport.receiveMessage();
            logDebug(LogMessages.LOG_MESSAGE_TRAFIC, STRINGS[2], reply.toPrintString());
            // Only one reply is read for each call. The connection is closed in the finally block
            // right after it.
            processOneMessage(reply);
        } catch (InvalidProtocolException e) {
            logError(LogMessages.VD_INVALID_REPLY);
        } catch (Exception e) {
            // Closing the socket during shutdown can make the pending read fail, so errors are
            // logged only while the task is still running.
            if (!isShutdown()) {

                // should not get here
                logError(LogMessages.UNHANDLED_EXCEPTION, getDeviceEngine().getProtocol().toString(), e);
            }
        } finally {
            // Runs on success and on every exception, so the client socket is released in each
            // case.
            transport.disconnect();
        }
    }

    /**
     * Builds one response event from a reply and sends it to updateEvent. Device types 1 and 3 are
     * checked against the configured notification key, and their response text is looked up. Any
     * other type passes the reply's own id and message through unchanged. Type 1 or 3 replies
     * without a matching key return early, and no event is sent.
     */
    private void processOneMessage(VDeviceReply reply) {

        VDeviceEngineSetting engineSettings = (VDeviceEngineSetting) this.getDeviceEngine().getEngineSettings();
        int deviceType = reply.getDeviceType();
        boolean isPMG = deviceType == 1;
        boolean isVD = deviceType == 3;
        ProcessNotificationResponseMessage responseMessage = null;

        if (isPMG || isVD) {

            // only process messages with our notification key
            char charPadding = isPMG ? '>' : ' ';

            // Type 1 uses '>' as padding and type 3 uses a space. A mismatch ends processing
            // silently.
            if (!getProcessor().isAPEReplyMessag(reply.getMessage(),
                    engineSettings.getNotificationKey(deviceType), charPadding)) {
                return;
            }

            long notificationId = getProcessor().extractNotifiationId(reply.getMessage(),
                    engineSettings.getNotificationKey(deviceType), charPadding);
            String responseKey = engineSettings.getResponseKey(deviceType);
            // The built-in default is used only for type 1. An empty key for type 3 is passed to
            // extraction as is.
            if (StringUtility.isEmptyString(responseKey) && isPMG) {

                // if not set, use the default PMG response key
                responseKey = STRINGS[0];
            }

            // now extract the response
            String response = "";
            // Text found in the subject takes priority over the message body. The body is searched
            // only when the subject yields nothing.
            if (!StringUtility.isEmptyString(reply.getSubject())) {
                response = getProcessor().extractResponseFromSubject(reply.getSubject(), responseKey);
            }

            if (StringUtility.isEmptyString(response)) {
                response = getProcessor().extractResponse(reply.getMessage(), responseKey,
                        engineSettings.getResponseMessage(deviceType));
            }

            // there is no response, use the default response text
            if (StringUtility.isEmptyString(response)) {
                // Last fallback: a user-string default, so the event never carries empty response
                // text.
                response = this.getDeviceEngine().getUserStrings()
                        .getString(STRINGS[1]);
            }

            responseMessage = NotificationStatusEventFactory.getInstance().createResponseEvent(
                    notificationId, this.getDeviceEngine().getNode(), reply.getSubject(), response);
        } else {

            // other reply types are passed on as they are
            responseMessage = NotificationStatusEventFactory.getInstance().createResponseEvent(reply.getId(),
                    this.getDeviceEngine().getNode(), reply.getSubject(), reply.getMessage());
        }

        // Finally, call updateEvent
        getDeviceEngine().updateEvent(responseMessage);
    }

    /**
     * Can be called while processMessages is blocked reading. Disconnecting the transport ends
     * that read.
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

    // decodes an obfuscated string constant
    private static String decode(String encoded) {
        // Each character is XORed with a key chosen by its position modulo 5. A one-character
        // input also gets an extra XOR with 0x37 first. The result is interned.
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x37;
        }
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 33;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 99;
                    break;
                case 3:
                    key = 56;
                    break;
                default:
                    key = 55;
                    break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }
}
