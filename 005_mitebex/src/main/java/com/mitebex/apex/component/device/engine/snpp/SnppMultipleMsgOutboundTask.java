/*
 * Sends notifications over an SnppTransport and splits long content into parts through a pager
 * message processor. For each part it tells the transport whether that part is the last one. The
 * overridden hooks give the base bunch task the transport, the splitting and the disconnect on
 * stop.
 */
package com.mitebex.apex.component.device.engine.snpp;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.misc.OutboundMessageProcessor;
import com.mitebex.apex.component.device.engine.misc.OutboundPagerMessageProcessor;
import com.mitebex.apex.component.device.engine.tasks.AbstractBunchOutboundEngineTask;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import java.io.IOException;
import java.util.List;

public class SnppMultipleMsgOutboundTask extends AbstractBunchOutboundEngineTask {

    /**
     * Created once per task, so one processor instance serves every notification that this task
     * handles.
     */
    private OutboundMessageProcessor messageProcessor;
    
    public SnppMultipleMsgOutboundTask() {
        super();
        this.messageProcessor = new OutboundPagerMessageProcessor();
    }
    
    @Override
    public EngineTransport createEngineTransport() {
        return new SnppTransport();
    }
    
    
    @Override
    public ProcessNotificationResponseMessage sendNotification(LiveNotification notification, String destination) throws IOException {
        SnppTransport snppTransport = (SnppTransport) getEngineTransport();
        snppTransport.setMessage(notification);
        snppTransport.setLastMessage(this.isLastSplittedNotification());
        return snppTransport.sendMessage(destination);
    }
    
   
    @Override
    protected void stop() {
        // A task that never created a transport has nothing to disconnect, so null is skipped.
        EngineTransport engineTransport = getEngineTransport();
        if (engineTransport != null) {
            engineTransport.disconnect();
        }
    }
    
    @Override
    protected List<String> getSplittedMessage(LiveNotification notification) {
        // Provider and context check are set again before each split, so one notification's
        // provider never carries over to the next on the shared processor.
        getMessageProcessor().setProvider(notification.getDeliveryProvider());
        getMessageProcessor().setCheckContext(true);
        return getMessageProcessor().splitMessage(notification.getContentBody(), getDeviceEngine());
    }

    private OutboundMessageProcessor getMessageProcessor() {
        return messageProcessor;
    }

}
