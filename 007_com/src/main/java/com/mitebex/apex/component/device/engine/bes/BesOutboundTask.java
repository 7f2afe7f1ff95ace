/*
 * Sends one live notification over a BES transport and reports it as delivered by the provider.
 * Outgoing bodies are split into parts by an HTML-aware message processor owned by this task. The
 * transport comes from createEngineTransport through the base task, and stop disconnects it when
 * present.
 */
package com.mitebex.apex.component.device.engine.bes;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.misc.OutboundHtmlMessageProcessor;
import com.mitebex.apex.component.device.engine.misc.OutboundMessageProcessor;
import com.mitebex.apex.component.device.engine.tasks.AbstractSingleOutboundEngineTask;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import java.util.List;

public class BesOutboundTask extends AbstractSingleOutboundEngineTask {
    
    //_____ Message processor
    private OutboundMessageProcessor messageProcessor = new OutboundHtmlMessageProcessor();
        
    public EngineTransport createEngineTransport() {
        return new BesTransport();
    }
    
    public ProcessNotificationResponseMessage sendNotification(       LiveNotification liveNotification, String seqNum ) {
        // The cast assumes the transport was built by createEngineTransport.
        BesTransport besTransport = (BesTransport) getEngineTransport();
        
        besTransport.setMessage( liveNotification );
        // The target address is the node callback number from the engine settings, read fresh on
        // every send.
        besTransport.sendMessage( getDeviceEngine().getEngineSettings().getNodeCallbackNumber() );
        
        // Once sendMessage returns without an exception, a provider-delivered event is built for
        // the notification id and this node. The company name is then copied so the response
        // carries it.
        ProcessNotificationResponseMessage response = NotificationStatusEventFactory.getInstance().createProviderDeliveredEvent(liveNotification.getId(), getDeviceEngine().getNode());
        response.setCompanyName(liveNotification.getCompanyName());
        
        return response;
    }
    
    protected void stop() {
        
        EngineTransport engineTransport = getEngineTransport();
        // A task stopped before it got a transport has nothing to disconnect.
        if(engineTransport != null) {
            engineTransport.disconnect();
        }        
    }
    
    protected List<String> getSplittedMessage(LiveNotification liveNotification )
    {
        //_ make sure the message processor knows where this is coming from
        getMessageProcessor().setProvider(liveNotification.getDeliveryProvider());
        
        //_ ask the message processor to check and divide the message
        //_ if necessary
        //_ allow it to check the context(length) of entire message
        getMessageProcessor().setCheckContext( true );
        // Splitting depends on the device engine passed here as well as on the body text.
        return getMessageProcessor().splitMessage(
            liveNotification.getNotificationCommodity().getBody(), getDeviceEngine()
        );
    }
    
    /** Gets the messageProcessor */
    private OutboundMessageProcessor getMessageProcessor() {
        return messageProcessor;
    }
}
