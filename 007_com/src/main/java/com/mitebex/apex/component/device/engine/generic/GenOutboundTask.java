/*
 * Delivers a notification through a GenTransport. getSplittedMessage splits the body with a pager
 * message processor, and sendNotification gives the transport the notification before handing it a
 * message. When GenTransport.flag is non-zero, each split also flips the shared
 * AbstractEngineTransport.z switch, which sendMessage reads to decide whether to raise flag.
 */
package com.mitebex.apex.component.device.engine.generic;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.misc.OutboundMessageProcessor;
import com.mitebex.apex.component.device.engine.misc.OutboundPagerMessageProcessor;
import com.mitebex.apex.component.device.engine.tasks.AbstractSingleOutboundEngineTask;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import java.util.List;

/**
 * Task that delivers a notification through the generic transport, which runs the provider's
 * external program.
 */
public class GenOutboundTask extends AbstractSingleOutboundEngineTask {

    /**
     * One processor per task; getSplittedMessage reconfigures it on each call.
     */
    private OutboundMessageProcessor messageProcessor = new OutboundPagerMessageProcessor();

    public GenOutboundTask(){
        super();
    }

    @Override
    public EngineTransport createEngineTransport(){
        return new GenTransport();
    }

    @Override
    public ProcessNotificationResponseMessage sendNotification(LiveNotification notification, String message){
        GenTransport transport = (GenTransport) getEngineTransport();
        // Must precede sendMessage: the transport reads the notification for PIN and variable
        // arguments, event ids and company name.
        transport.setNotification(notification);
        return transport.sendMessage(message);
    }

    @Override
    public void stop(){
        // GenTransport.disconnect is empty, so the null check only covers a task stopped before
        // its transport exists.
        EngineTransport transport = getEngineTransport();
        if (transport != null){
            transport.disconnect();
        }
    }

    @Override
    protected List<String> getSplittedMessage(LiveNotification notification){
        boolean flagRegistry = GenTransport.flag == 0;
        // Set right before splitting, because one processor serves every notification this task
        // handles.
        getMessageProcessor().setCheckContext(true);
        getMessageProcessor().setProvider(notification.getDeliveryProvider());
        List<String> list = getMessageProcessor()
                .splitMessage(notification.getNotificationCommodity().getBody(), getDeviceEngine());
        if(!flagRegistry){
            AbstractEngineTransport.z = !AbstractEngineTransport.z;
        }
        return list;
    }

    private OutboundMessageProcessor getMessageProcessor(){
        return this.messageProcessor;
    }
}
