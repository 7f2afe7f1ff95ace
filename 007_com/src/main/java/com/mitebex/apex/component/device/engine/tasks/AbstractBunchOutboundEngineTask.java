package com.mitebex.apex.component.device.engine.tasks;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.datavalidation.AbstractDEDataValidation;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import java.io.IOException;
import java.util.List;

/**
 * Generic task for bunch modems. Handle connection to the modem, sending
 * messages and disconnect modem
 */
public abstract class AbstractBunchOutboundEngineTask extends AbstractOutboundEngineTask {

    /**
     * Open the serial port + sending messages + closing the port
     *
     * {@inheritDoc}
     */
    @Override
    public void processMessages() {
        final List<LiveNotification> notificationsToSend = getOutboundJob();

        try {
            setEngineTransportEnvironment();
            getEngineTransport().connect();
            processNotifications(notificationsToSend);
            logDebug(LogMessages.FINISHED_PROCESSING_JOB);
        } catch (IOException ioe){
            throw new TransportRecoverableException(ioe);
        } finally {
            try {
                getEngineTransport().disconnect();
            } catch (Exception e) {
                logWarn(LogMessages.SERIAL_PORT_DISCONNECT_FAILED, e);
            }
        }
    }

    /**
     * Send each {@link LiveNotification} through the engine transport,
     * reconnecting whenever the delivery provider's session size is reached.
     * Processing of the remaining notifications stops once the engine is
     * shut down.
     *
     * @param notificationsToSend
     *            {@link LiveNotification} in a limited number
     */
    private void processNotifications(
            final List<LiveNotification> notificationsToSend) {
        ProcessNotificationResponseMessage processNotificationResponseMessage = null;
        int sessionNotificationCount = 0;
        onBeginProcessJob(notificationsToSend);

        for (final LiveNotification notification : notificationsToSend) {
            try {
                List<String> messageToSend = getSplittedMessage(notification);

                onBeginProcessNotification(notification);

                for (String message : messageToSend) {
                    if(sessionNotificationCount >= notification
                            .getDeliveryProvider().getSessionMaxSize()){
                        //Close current connection to modem.
                        getEngineTransport().disconnect();
                        //Open a new connection to modem.
                        getEngineTransport().connect();
                        //Reset session notification count to 0.
                        sessionNotificationCount = 0;
                    }
                    AbstractDEDataValidation.checkNotificationData(
                            getDeviceEngine().getProtocol(), notification);
                    processNotificationResponseMessage = sendNotification(
                            notification, message);
                    sessionNotificationCount++;
                    // If the response message is a delivery or connection
                    // failure then we jump out of the for loop for this
                    // message's parts
                    if(processNotificationResponseMessage != null && (
                       (processNotificationResponseMessage.getStatus()
                       == NotificationEventStatus.DELIVERY_FAILURE) || (
                        processNotificationResponseMessage.getStatus() ==
                        NotificationEventStatus.CONNECTION_FAILURE))) {
                        break;
                    }
                }
                onSuccessEndProcessNotification(notification);

            } catch (final TransportUnrecoverableException tue) {
                processNotificationResponseMessage = NotificationStatusEventFactory
                        .getInstance().createDeliveryFailureNotificationEvent(
                                notification.getId(), tue.getRawMessage(),
                                getDeviceEngine().getNode());
                logError(LogMessages.UNRECOVERABLE_FAILED, getDeviceEngine()
                        .getProtocol().toString(), tue);
            } catch (final Exception e) {
                processNotificationResponseMessage = NotificationStatusEventFactory
                        .getInstance().createConnectionFailureNotificationEvent(
                                notification.getId(), getErrorMessage(e),
                                getDeviceEngine().getNode());
                logWarn(LogMessages.RECOVERABLE_FAILED,
                        getDeviceEngine().getProtocol().toString(), e);
            } finally {
                if (isShutdown()) {
                    onEndProcessJob(notificationsToSend);
                    return;
                }
            }
            if (processNotificationResponseMessage != null) {
                processNotificationResponseMessage.setSerialNumber(0);
                processNotificationResponseMessage.setCompanyName(notification.getCompanyName());
                getDeviceEngine().updateEvent(processNotificationResponseMessage);
            }
        }
        onEndProcessJob(notificationsToSend);

    }

    /**
     * Callback triggered before processing any notifications from engine
     * queue
     *
     * @param notifications
     *            List of {@link LiveNotification} that the engine is about
     *            to process
     */
    protected void onBeginProcessJob(List<LiveNotification> notifications) {
        //Default is empty for bunch modem engines.
    }

    /**
     * Callback to make sure some code is executed after processing is complete
     * either a failure or a success
     *
     * @param notifications
     *            List of {@link LiveNotification} that the engine is about
     *            to process
     */
    protected void onEndProcessJob(List<LiveNotification> notifications) {
        // Default is empty for bunch modem engines.
    }

    /**
     * Use this to override intermediate actions that may be required but
     * don't fit into the send notification override methods
     *
     * @param notification
     *            current notification to process
     */
    @Override
    protected void onBeginProcessNotification(
            LiveNotification notification) {
    }

    /**
     * Use this callback to add in any special logic to run after notification
     * has been sent successfully
     *
     * @param notification
     *            notification sent successfully
     * @return if true transition notification status else won't
     */
    @Override
    protected boolean onSuccessEndProcessNotification(
            LiveNotification notification) {
        return true;
    }
}
