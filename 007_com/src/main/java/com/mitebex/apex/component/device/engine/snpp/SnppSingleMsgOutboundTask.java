package com.mitebex.apex.component.device.engine.snpp;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.misc.OutboundMessageProcessor;
import com.mitebex.apex.component.device.engine.misc.OutboundPagerMessageProcessor;
import com.mitebex.apex.component.device.engine.tasks.AbstractSingleOutboundEngineTask;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import java.io.IOException;
import java.util.List;

/**
 * The task for sending the notification through SNPP protocol. 
 *
 */
public class SnppSingleMsgOutboundTask extends AbstractSingleOutboundEngineTask {
	private OutboundMessageProcessor messageProcessor = 
		new OutboundPagerMessageProcessor();
	public static boolean flag;
	

	/**
	 * 
	 * @return the message processor for this task. 
	 */
	private OutboundMessageProcessor getMessageProcessor() {
		return messageProcessor;
	}


	/**
	 * 
	 * @return the engine transport for this task.
	 */
	public EngineTransport createEngineTransport(){
	     return new SnppTransport();
	}
	


	/**
	 * 
	 * @param note the notification to be sent.
	 * @param message the message to be sent. 
	 * @return the response for the sendNotification request. 
	 * @throws IOException if there were errors performing the send. 
	 */
    public ProcessNotificationResponseMessage sendNotification(LiveNotification note, String message) throws IOException{     
                
        SnppTransport snppTransport = (SnppTransport)getEngineTransport();
        snppTransport.setMessage(note);

		snppTransport.setLastMessage(isLastSplittedNotification());

        return snppTransport.sendMessage(message);
    }
    
    /**
     * Stop the task.
     */
    protected void stop(){
        EngineTransport snppTransport = getEngineTransport();

        if(snppTransport != null)  
        	snppTransport.disconnect();                      
    }

	protected List<String> getSplittedMessage(LiveNotification note){		   
		getMessageProcessor().setProvider(note.getDeliveryProvider());
		// have the processor check for validity of the characters
		getMessageProcessor().setCheckContext(true);
		return getMessageProcessor().splitMessage(
				note.getContentBody(), getDeviceEngine());        
	}
}
