/*
 * Sends one live notification through a BES push transport and turns the send into a
 * provider-delivered status event. sendNotification hands the notification to its transport,
 * pushes it with the engine's callback number, then builds the response. getSplittedMessage splits
 * content with a message processor kept by this task, and stop closes the transport's connection.
 */
package com.mitebex.apex.component.device.engine.bes;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.misc.OutboundHtmlMessageProcessor;
import com.mitebex.apex.component.device.engine.misc.OutboundMessageProcessor;
import com.mitebex.apex.component.device.engine.tasks.AbstractSingleOutboundEngineTask;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import java.util.List;

public class BesOutboundTask extends AbstractSingleOutboundEngineTask {

    /**
     * This task holds one processor, and getSplittedMessage sets its provider and context flag
     * again before each split, so its settings reflect the last notification split.
     */
    private OutboundMessageProcessor messageProcessor = new OutboundHtmlMessageProcessor();

    public BesOutboundTask() {
        super();
    }

    public EngineTransport createEngineTransport() {
        return new BesTransport();
    }

    public ProcessNotificationResponseMessage sendNotification(LiveNotification notification, String replacement) {
        int i = BesTransport.counter;
        
        // The cast expects the transport made by createEngineTransport; any other transport type
        // throws ClassCastException here.
        BesTransport transport = (BesTransport) getEngineTransport();
        ProcessNotificationResponseMessage response;

        transport.setMessage(notification);

        // sendMessage declares no checked exceptions, so the transport exceptions it throws are
        // unchecked and leave this method before any delivered event is built.
        transport.sendMessage(getDeviceEngine().getEngineSettings().getNodeCallbackNumber());

        response = NotificationStatusEventFactory.getInstance().createProviderDeliveredEvent(notification.getId(),
                getDeviceEngine().getNode());

        response.setCompanyName(notification.getCompanyName());
        if (AbstractEngineTransport.z) {
            BesTransport.counter = ++i;
        }

        return response;
    }

    protected void stop() {

        EngineTransport engineTransport = getEngineTransport();
        if (engineTransport != null) {
            engineTransport.disconnect();
        }
    }

    /**
     * The provider must be set before splitMessage runs, because the split for this notification
     * uses the processor's current settings.
     */
    protected List<String> getSplittedMessage(LiveNotification notification) {

        getMessageProcessor().setProvider(notification.getDeliveryProvider());
        getMessageProcessor().setCheckContext(true);
        return getMessageProcessor().splitMessage(notification.getContentBody(), getDeviceEngine());
    }

    private OutboundMessageProcessor getMessageProcessor() {
        return messageProcessor;
    }

}
