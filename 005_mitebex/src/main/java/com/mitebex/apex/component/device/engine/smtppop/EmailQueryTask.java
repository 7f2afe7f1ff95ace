package com.mitebex.apex.component.device.engine.smtppop;

import com.mitebex.apex.component.device.engine.AbstractEmailQueryTask;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.component.device.engine.misc.EmailMessageData;
import com.mitebex.apex.model.engines.settings.EmailEngineSettingElement;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.mail.MessagingException;

/**
 * Description: This class is intended to load all available messages from
 * POP/IMAP servers through the EmailQueryTransport, and process the loaded
 * messages.
 */

final class EmailQueryTask extends AbstractEmailQueryTask {
    /**
     * The environment key of the server settings, stored encoded.
     */
    private static final String ENVIRONMENT_KEY = decode("");

    /**
     * Create transport for EmailQueryTask.
     */
    @Override
    public EngineTransport createEngineTransport() {
        return new EmailQueryTransport();
    }

    /**
     * Connects to the server given in the environment and processes all
     * queried messages from the server.
     */
    @Override
    @SuppressExceptionLogging
    public void processMessages() {
        EmailEngineSettingElement pop3oc4ServerDO =
                (EmailEngineSettingElement) getEnvironment().get(ENVIRONMENT_KEY);

        // Get the query transport.
        EmailQueryTransport transport = (EmailQueryTransport) getEngineTransport();
        transport.setEngineSettings(getDeviceEngine().getEngineSettings());
        transport.setServer(pop3oc4ServerDO);

        // Attempt to connect to the server.
        transport.connect();

        try {
            // A connection was established to the POP3/IMAP4 server, continue operation.
            doQuery(pop3oc4ServerDO);
        } catch (MessagingException m) {
            throw new TransportUnrecoverableException(m);
        } catch (IOException i) {
            throw new TransportUnrecoverableException(i);
        } finally {
            try {
                if (transport != null) {
                    transport.disconnect();
                }
            } catch (Exception f) {
                // Ignore failures while disconnecting.
            }
        }
    }

    /**
     * Loads the messages from EmailQueryTransport and processes each one of
     * the loaded messages with the server's response details.
     * 
     * @param pop3oc4ServerDO
     *            server data object
     * @throws MessagingException
     *             if any mail errors occur
     * @throws IOException
     *             if an I/O error occurs
     */
    private void doQuery(final EmailEngineSettingElement pop3oc4ServerDO) 
            throws MessagingException, IOException {
        // Get the query transport.
        EmailQueryTransport emqtp = (EmailQueryTransport) 
                getEngineTransport();

        // Read the available messages.
        Vector campaign = new Vector();
        EmailMessageData message = null;
        emqtp.read(campaign);

        // Process the campaign of messages.
        if (campaign != null && !campaign.isEmpty()) {
            Iterator incoming = campaign.iterator();
            while (incoming.hasNext()) {
                message = (EmailMessageData) incoming.next();
                // Process the message with the server's response details.
                processOneMessage(pop3oc4ServerDO.getNotificationKey(),
                        pop3oc4ServerDO.getResponseKey(),
                        pop3oc4ServerDO.getResponseMessage(),
                        message);
            }
        }
    }

    /**
     * Stops this task by disconnecting its transport.
     */
    @Override
    public void stop() {
        // Stop the device, if running.
        EngineTransport et = getEngineTransport();
        if (et != null) {
            et.disconnect();
        }
    }

    /**
     * Decodes an encoded string constant.
     * 
     * @param s
     *            the encoded string
     * @return the decoded, interned string
     */
    private static String decode(final String s) {
        char[] chars = s.toCharArray();
        // A single character is masked once more.
        if (chars.length == 1) {
            chars[0] ^= 0x7e;
        }
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 71;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 84;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 126;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
