/*
 * Delivers live notifications over Jabber. getSplittedMessage breaks a notification's content into
 * message bodies with a pager message processor. sendNotification pushes one body through the
 * Jabber transport and returns a provider-delivered status event for that notification.
 * createEngineTransport builds the Jabber transport, and stop disconnects whatever transport the
 * task holds.
 */
package com.mitebex.apex.component.device.engine.jabber;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.misc.OutboundMessageProcessor;
import com.mitebex.apex.component.device.engine.misc.OutboundPagerMessageProcessor;
import com.mitebex.apex.component.device.engine.tasks.AbstractBunchOutboundEngineTask;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import java.util.List;

/**
 * Outbound task that delivers live notifications over a Jabber transport.
 */
public class JabberOutboundTask extends AbstractBunchOutboundEngineTask {
    /**
     * One processor per task instance. Its provider and check-context flag are set again on every
     * split, so settings from an earlier notification are overwritten before use.
     */
    private OutboundMessageProcessor messageProcessor =
        new OutboundPagerMessageProcessor();

    @Override
    public EngineTransport createEngineTransport() {
        return new JabberTransport();
    }

    @Override
    public ProcessNotificationResponseMessage sendNotification(
            LiveNotification liveNotification, String messageBody) {
        // The cast relies on the engine transport being the JabberTransport that
        // createEngineTransport builds.
        JabberTransport jabberTransport =
            (JabberTransport)getEngineTransport();
        // Must come before sendMessage, which reads the notification's device PIN as the chat
        // recipient.
        jabberTransport.setMessage(liveNotification);
        jabberTransport.sendMessage(messageBody);

        // Built only after sendMessage returns. A failed send throws
        // TransportRecoverableException, so no delivered event is produced for it.
        ProcessNotificationResponseMessage response =
            NotificationStatusEventFactory.getInstance()
            .createProviderDeliveredEvent(
                    liveNotification.getId(),
                    getDeviceEngine().getNode());
        // Carries the company name over to the response.
        response.setCompanyName(liveNotification.getCompanyName());

        return response;
    }

    @Override
    protected void stop() {
        // Null when no transport has been created yet; stop then does nothing.
        EngineTransport transport = this.getEngineTransport();
        if (transport != null) {
            transport.disconnect();
        }
    }

    /**
     * Split the content of the live notification into the messages to send.
     *
     * @param liveNotification   The live notification that needs to get split
     *
     * @return A list of split messages
     */
    @Override
    protected List<String> getSplittedMessage(
            LiveNotification liveNotification) {
        // Set on every call because the same processor serves each notification this task handles.
        getMessageProcessor()
            .setProvider(liveNotification.getDeliveryProvider());

        getMessageProcessor().setCheckContext(true);
        return getMessageProcessor().splitMessage(
                liveNotification.getContentBody(),
                getDeviceEngine());
    }

    private OutboundMessageProcessor getMessageProcessor() {
        return messageProcessor;
    }
}
