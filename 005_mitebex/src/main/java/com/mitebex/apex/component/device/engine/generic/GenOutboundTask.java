/*
 * Outbound task that delivers each notification through a GenTransport, which runs an external
 * program. Before sending, the notification body is split into parts by a pager message processor
 * that is configured with the notification's delivery provider. The transport needs the
 * notification set before each send, because it reads the notification to fill in arguments and to
 * build the response. Stopping the task disconnects the transport if one exists.
 */
package com.mitebex.apex.component.device.engine.generic;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.misc.OutboundMessageProcessor;
import com.mitebex.apex.component.device.engine.misc.OutboundPagerMessageProcessor;
import com.mitebex.apex.component.device.engine.tasks.AbstractSingleOutboundEngineTask;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import java.util.List;

public class GenOutboundTask extends AbstractSingleOutboundEngineTask {
    
    /**
     * Created once per task and reused for every notification, so the settings applied in
     * getSplittedMessage carry over between calls.
     */
    private OutboundMessageProcessor messageProcessor;

    public GenOutboundTask() {
    	messageProcessor = new OutboundPagerMessageProcessor();
    }

    
    @Override
    public EngineTransport createEngineTransport() {
        return new GenTransport();
    }

    @Override
    public ProcessNotificationResponseMessage sendNotification(LiveNotification liveNotification, String message) {
        GenTransport transport = (GenTransport) getEngineTransport();
        // This must happen before sendMessage: the transport takes the notification id, PIN, field
        // values and company name from it.
        transport.setNotification(liveNotification);
        
        return transport.sendMessage(message);
    }

    @Override
	public void stop() {

        EngineTransport transport = getEngineTransport();
        // The transport may not exist yet when stop is called, so null is checked before
        // disconnecting.
        if (transport != null) {
            transport.disconnect();
        }
    }

    @Override
    protected List<String> getSplittedMessage(LiveNotification liveNotification) {
        
        // Context checking and the provider are reset on every call, so each notification is split
        // using its own delivery provider.
        getMessageProcessor().setCheckContext(true);
        getMessageProcessor().setProvider(liveNotification.getDeliveryProvider());
        
        return getMessageProcessor().splitMessage(liveNotification.getContentBody(), getDeviceEngine());
    }

    
    private OutboundMessageProcessor getMessageProcessor() {
    	return messageProcessor;
    }
    
    
}
