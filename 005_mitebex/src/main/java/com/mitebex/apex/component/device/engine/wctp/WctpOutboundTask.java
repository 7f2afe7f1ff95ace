/*
 * Sends one live notification over a WCTP transport, split into pager-sized parts by a reused
 * OutboundPagerMessageProcessor. Before each send, the task hands the transport the notification
 * and whether the current part is the last one. Stopping disconnects the transport if one was
 * created.
 */
package com.mitebex.apex.component.device.engine.wctp;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.misc.OutboundMessageProcessor;
import com.mitebex.apex.component.device.engine.misc.OutboundPagerMessageProcessor;
import com.mitebex.apex.component.device.engine.tasks.AbstractSingleOutboundEngineTask;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import java.util.List;

final class WctpOutboundTask extends AbstractSingleOutboundEngineTask {

    /**
     * One processor per task, reconfigured for each notification in getSplittedMessage.
     */
    private OutboundMessageProcessor messageProcessor;

    WctpOutboundTask() {
        messageProcessor = new OutboundPagerMessageProcessor();
    }

    @Override
    public AbstractEngineTransport createEngineTransport() {
        return new WctpTransport();
    }

    @Override
    public ProcessNotificationResponseMessage sendNotification(LiveNotification liveNotification, String message) {
        // The cast relies on the transport coming from createEngineTransport, which always creates
        // a WctpTransport.
        WctpTransport wctpTransport = (WctpTransport)getEngineTransport();
        wctpTransport.setMessage(liveNotification);
        // Both the notification and the last-part state are set before every sendMessage call, so
        // each part carries current values.
        wctpTransport.setLastMessage(isLastSplittedNotification());
        return wctpTransport.sendMessage(message);
    }

    @Override
    protected void stop() {
        EngineTransport engineTransport = getEngineTransport();
        // The transport may not exist yet, so disconnect is skipped when it is null.
        if(engineTransport != null)
            engineTransport.disconnect();
    }

    private OutboundMessageProcessor getMessageProcessor()
    {
        return messageProcessor;
    }

    @Override
    protected List<String> getSplittedMessage(LiveNotification liveNotification) {
        // Provider and context checking are reset on each call, overwriting any values left from
        // the previous notification.
        getMessageProcessor().setProvider(liveNotification.getDeliveryProvider());
        getMessageProcessor().setCheckContext(true);
        return getMessageProcessor().splitMessage(liveNotification.getContentBody(), getDeviceEngine());
    }

}
