/*
 * Runs one outbound HTTP notification. The task passes its request creators to the transport it
 * creates, then sets the notification on that transport and sends the message. Before sending, the
 * pager message processor is reconfigured from the engine's current settings, and it assembles and
 * splits the notification text.
 */
package com.mitebex.apex.component.device.engine.httpClient;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.misc.OutboundMessageProcessor;
import com.mitebex.apex.component.device.engine.misc.OutboundPagerMessageProcessor;
import com.mitebex.apex.component.device.engine.tasks.AbstractSingleOutboundEngineTask;
import com.mitebex.apex.model.engines.settings.EngineSetting;
import com.mitebex.apex.model.engines.settings.HttpClientEngineSetting;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import java.util.Collection;
import java.util.List;

public class HttpClientOutboundTask extends AbstractSingleOutboundEngineTask {

	private final OutboundMessageProcessor messageProcessor; 
	private final Collection<HttpClientRequestCreator> httpClientRequestCreators;
	
	{
		messageProcessor = new OutboundPagerMessageProcessor();
	}

	public HttpClientOutboundTask(Collection<HttpClientRequestCreator> httpClientRequestCreators) {
		 this.httpClientRequestCreators = httpClientRequestCreators;
	}
	
	@Override
	public EngineTransport createEngineTransport() {
		return new HttpClientTransport(httpClientRequestCreators);
	}
	
	@Override
	public ProcessNotificationResponseMessage sendNotification(LiveNotification notification, String message) {
		
		// The cast relies on the transport having come from createEngineTransport.
		HttpClientTransport httpClientTransport = (HttpClientTransport)this.getEngineTransport();
		// Set first, because sendMessage receives only the text.
		httpClientTransport.setNotification(notification);
		
		return httpClientTransport.sendMessage(message);
	}

	@Override
	public void stop() {
		
	}

	@Override
	protected List<String> getSplittedMessage(LiveNotification notification) {
		boolean flag = HttpRequestContext.z;
				
		// All processor settings are reapplied on every call, so a change to the engine settings
		// takes effect on the next notification.
		messageProcessor.setCheckContext(true);
		HttpClientEngineSetting cfg = (HttpClientEngineSetting)this.getDeviceEngine().getEngineSettings();
		messageProcessor.setChoiceMessage(cfg.getChoiceMessge());
		// One-way delivery is forced whenever simple SMS is disabled.
		messageProcessor.setForceToBeOneWay(!cfg.isSimpleSMSEnabled());
		messageProcessor.setNotificationMessage(cfg.getNotificationKey());
		messageProcessor.setResponseKey(cfg.getResponseKey());
		messageProcessor.setResponseMessage(cfg.getResponseMessage());
		messageProcessor.setProvider(notification.getDeliveryProvider());
		List<String> assembledMessages = messageProcessor.getAssembledAndSplitMessages(notification, this.getDeviceEngine());
		if (EngineSetting.z) {
			HttpRequestContext.z = !flag;
		}
		
		return assembledMessages;
	}

}
