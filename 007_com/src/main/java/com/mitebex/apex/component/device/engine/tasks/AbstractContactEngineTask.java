package com.mitebex.apex.component.device.engine.tasks;

import com.mitebex.apex.component.ContactJob;
import com.mitebex.apex.component.communication.messages.ContactSessionStatusMessage;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.phone.AbstractPhoneTransport;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.notifications.ContactResponseEventStatus;
import com.mitebex.apex.model.notifications.ContactSession;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.io.IOException;

/**
 * Abstract task for 2-way contact sessions.
 * Retrieve param from environment.
 * Open and close connection to the phone.
 */
public abstract class AbstractContactEngineTask extends AbstractEngineTask {

    /**
     * Environment key of the {@link ContactJob}.
     */
    private static final String CONTACT_JOB_KEY = decode(unmask(""));

    /**
     * Get the {@link ContactJob}
     *
     * @return The {@link ContactJob} to process
     */
    protected ContactJob getContactJob() {
        return (ContactJob) getEnvironment().get(CONTACT_JOB_KEY);
    }

    /**
     * Send out notifications.
     */
    public abstract void sendNotification();

    /**
     * Process the {@link ContactJob}
     */
    @Override
    @SuppressExceptionLogging
    public void processMessages() {
        final ContactJob contactJob = getContactJob();
        // Make sure the contact job is valid
        contactJob.checkData();

        setEngineTransportEnvironment();

        ContactSession contactSession = null;
        try {
            contactSession = contactJob.getContactSession();
            processJob(contactSession);
        } catch (final TelviRoInvalidDataException e) {
            final ContactSessionStatusMessage message = NotificationStatusEventFactory.getInstance()
                    .createContactEvent(contactSession.getId(), ContactResponseEventStatus.FAILED, getDeviceEngine().getNode(),
                            null, getEngineTransport().getServiceProvider(), contactJob.getNotificationId());
            message.setMessage(e.getMessage());
            getDeviceEngine().sendMessage(message);
            logError(LogMessages.INVALID_NOTIFICATION_DATA_ERROR);
            logStackTrace(e);
        } catch (final Exception e) {
            final ContactSessionStatusMessage message = NotificationStatusEventFactory.getInstance()
                    .createContactEvent(contactSession.getId(), ContactResponseEventStatus.FAILED, getDeviceEngine().getNode(),
                            null, getEngineTransport().getServiceProvider(), contactJob.getNotificationId());
            message.setMessage(e.getMessage());
            getDeviceEngine().sendMessage(message);
            logError(LogMessages.UNHANDLED_EXCEPTION,
                    getDeviceEngine().getProtocol(), e);
            logStackTrace(e);
        }
    }

    /**
     * Open the connection, then send the out going message
     * Then close the connection once messages are sent.
     *
     * @param session
     *            The {@link ContactSession} to update
     */
    @SuppressWarnings("unchecked")
    private void processJob(final ContactSession session) {
        ProcessNotificationResponseMessage processNotificationResponseMessage = null;
        final AbstractPhoneTransport transport = (AbstractPhoneTransport) getEngineTransport();

        try {
            transport.setContactSession(session);
            transport.connect();
            sendNotification();
            logDebug(LogMessages.FINISHED_PROCESSING_CONTACT_SESSION, session.getId());
        } catch (final IOException ioe) {
            throw new TransportRecoverableException(ioe);
        } finally {
            try {
                transport.disconnect();
            } catch (final Exception e) {
                logWarn(LogMessages.SERIAL_PORT_DISCONNECT_FAILED, e);
            }
            if (processNotificationResponseMessage != null) {
                getDeviceEngine().updateEvent(processNotificationResponseMessage);
            }
        }
    }

    /**
     * First step of the string decoding: a single character value has its
     * character masked on its own.
     */
    private static char[] unmask(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x18;
        }
        return chars;
    }

    /**
     * Second step of the string decoding: every character is masked with a
     * five-value rolling key.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 88;
                    break;
                case 2:
                    key = 95;
                    break;
                case 3:
                    key = 64;
                    break;
                default:
                    key = 24;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
