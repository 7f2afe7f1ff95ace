package com.mitebex.apex.component.device.engine.snpp;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.misc.OutboundMessageProcessor;
import com.mitebex.apex.component.device.engine.misc.OutboundPagerMessageProcessor;
import com.mitebex.apex.component.device.engine.tasks.AbstractBunchOutboundEngineTask;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import java.io.IOException;
import java.util.List;

/**
 * class SnppMultipleMsgOutboundTask.
 */
public class SnppMultipleMsgOutboundTask extends AbstractBunchOutboundEngineTask
{
    /**
     * The outbound message processor.
     */
    private OutboundMessageProcessor messageProcessor;

    /**
     * Construct an instance of the <tt>SnppMultipleMsgOutboundTask</tt> class.
     */
    public SnppMultipleMsgOutboundTask()
    {
        messageProcessor = new OutboundPagerMessageProcessor();
    }

    /**
     * Create an instance of the SnppTransport for this task.
     * @return A <tt>SnppTransport</tt> object.
     */
    public EngineTransport createEngineTransport()
    {
        return new SnppTransport();
    }

    /**
     * Sending the notification message to the SNPP provider.
     * @param liveNotification The notification object.
     * @param destinationNumber The destination number.
     * @return Process notification response message.
     * @throws IOException Exception occurred in case of sending the notification message.
     */
    public ProcessNotificationResponseMessage sendNotification(LiveNotification liveNotification,
                                                               String destinationNumber) throws IOException
    {
        SnppTransport engineTransport = (SnppTransport) getEngineTransport();
        engineTransport.setMessage(liveNotification);
        engineTransport.setLastMessage(isLastSplittedNotification());
        return engineTransport.sendMessage(destinationNumber);
    }

    /**
     * Stop this task.
     */
    protected void stop()
    {
        EngineTransport engineTransport = getEngineTransport();
        if (engineTransport != null)
        {
            engineTransport.disconnect();
        }
    }

    /**
     * Split the content body and return a list string corresponding to the message pager piece.
     * @param liveNotification The live notification object which data will be split.
     * @return A list of string representing the data chunk.
     */
    protected List<String> splitMessage(LiveNotification liveNotification)
    {
        getMessageProcessor().setProvider(liveNotification.getDeliveryProvider());
        getMessageProcessor().setCheckContext(true);
        return getMessageProcessor().splitMessage(liveNotification.getContentBody(), getDeviceEngine());
    }

    /**
     * Return an instance of the outbound message processor class.
     * @return An instance of the outbound message processor class.
     */
    private OutboundMessageProcessor getMessageProcessor()
    {
        return messageProcessor;
    }
}
